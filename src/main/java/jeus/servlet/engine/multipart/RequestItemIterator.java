package jeus.servlet.engine.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.NoSuchElementException;

import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.http.CaseInsensitiveHeaderNameMap;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.message.JeusMessageBundles;

/**
 * Streaming multipart/form-data parser (RFC 7578) over the request body. It yields the parts one
 * by one; each part's stream ends at the next boundary. The whole body is held to the maximum
 * request size of the multipart config, and each part body to the maximum file size (a negative
 * maximum means no limit).
 */
final class RequestItemIterator {
	private static final int HEADER_PART_SIZE_MAX = 10240;
	private static final int BUFFER_SIZE = 8192;

	private final InputStream in;
	/** CRLF "--" boundary: the delimiter that ends every part body. */
	private final byte[] delimiter;
	private final byte[] buf;
	private int head;
	private int tail;

	private final long contentLength;
	private final long maxRequestSize;
	private final long maxFileSize;
	private final String headerEncoding;
	private final ProgressListener listener;
	private long bytesRead;
	private int items;

	private ItemStream current;
	private RequestItem nextItem;
	private boolean started;
	private boolean finished;

	RequestItemIterator(Multipart multipart, HttpServletRequestImpl request) throws IOException {
		String boundary = getParameter(request.getContentType(), "boundary");
		if (boundary == null || boundary.isEmpty()) {
			throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3032));
		}
		byte[] boundaryBytes = boundary.getBytes("ISO-8859-1");
		delimiter = new byte[boundaryBytes.length + 4];
		delimiter[0] = '\r';
		delimiter[1] = '\n';
		delimiter[2] = '-';
		delimiter[3] = '-';
		System.arraycopy(boundaryBytes, 0, delimiter, 4, boundaryBytes.length);

		contentLength = request.getContentLengthLong();
		maxRequestSize = multipart.getMaxRequestSize();
		maxFileSize = multipart.getMaxFileSize();
		if (maxRequestSize >= 0 && contentLength > maxRequestSize) {
			throw new SizeException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3807), contentLength, maxRequestSize);
		}
		String encoding = request.getRequestBodyEncoding();
		headerEncoding = encoding != null ? encoding : "UTF-8";
		listener = multipart.getProgressListener();

		in = request.getInputStream();
		buf = new byte[BUFFER_SIZE + delimiter.length * 2];
		// A virtual CRLF before the body lets the first boundary be found like every later one.
		buf[0] = '\r';
		buf[1] = '\n';
		tail = 2;
	}

	boolean hasNext() throws IOException {
		while (nextItem == null && !finished) {
			// The rest of the previous part, or the preamble, is skipped up to the delimiter.
			if (current != null) {
				current.close();
			} else if (!started) {
				started = true;
				new ItemStream(false).close();
			}
			head += delimiter.length;
			int b1 = readByte();
			int b2 = readByte();
			if (b1 == '-' && b2 == '-') {
				finished = true;
				break;
			}
			while (b1 == ' ' || b1 == '\t') {
				b1 = b2;
				b2 = readByte();
			}
			if (b1 != '\r' || b2 != '\n') {
				throw malformed();
			}

			CaseInsensitiveHeaderNameMap<String> headers = readHeaders();
			current = new ItemStream(true);
			String disposition = first(headers, "Content-Disposition");
			String fieldName = getParameter(disposition, "name");
			// Parts that are not form data with a field name are skipped.
			if (disposition == null || !disposition.trim().toLowerCase().startsWith("form-data") || fieldName == null) {
				continue;
			}
			items++;
			notifyListener();
			nextItem = new RequestItem(headers, fieldName, getParameter(disposition, "filename"), current);
		}
		return nextItem != null;
	}

	RequestItem next() throws IOException {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		RequestItem item = nextItem;
		nextItem = null;
		return item;
	}

	private IOException malformed() {
		return new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3032));
	}

	/**
	 * Reads more of the body behind what is buffered. Returns false at the end of the body.
	 */
	private boolean fill() throws IOException {
		if (head > 0) {
			System.arraycopy(buf, head, buf, 0, tail - head);
			tail -= head;
			head = 0;
		}
		int n = in.read(buf, tail, buf.length - tail);
		if (n < 0) {
			return false;
		}
		tail += n;
		bytesRead += n;
		if (maxRequestSize >= 0 && bytesRead > maxRequestSize) {
			throw new SizeException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3807), bytesRead, maxRequestSize);
		}
		notifyListener();
		return true;
	}

	private void notifyListener() {
		if (listener != null) {
			listener.update(bytesRead, contentLength, items);
		}
	}

	private int readByte() throws IOException {
		if (head == tail && !fill()) {
			throw malformed();
		}
		return buf[head++] & 0xff;
	}

	private int findDelimiter() {
		int last = tail - delimiter.length;
		outer:
		for (int i = head; i <= last; i++) {
			for (int j = 0; j < delimiter.length; j++) {
				if (buf[i + j] != delimiter[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private CaseInsensitiveHeaderNameMap<String> readHeaders() throws IOException {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		int matched = 0;
		byte[] end = {'\r', '\n', '\r', '\n'};
		// A part without headers starts its body right after the CRLF that ended the boundary.
		boolean more = true;
		while (tail - head < 2 && more) {
			more = fill();
		}
		if (tail - head >= 2 && buf[head] == '\r' && buf[head + 1] == '\n') {
			head += 2;
			return new CaseInsensitiveHeaderNameMap<String>();
		}
		while (matched < end.length) {
			int b = readByte();
			matched = (b == end[matched]) ? matched + 1 : (b == '\r' ? 1 : 0);
			bytes.write(b);
			if (bytes.size() > HEADER_PART_SIZE_MAX) {
				throw malformed();
			}
		}
		String text;
		try {
			text = bytes.toString(headerEncoding);
		} catch (UnsupportedEncodingException e) {
			text = bytes.toString("ISO-8859-1");
		}
		CaseInsensitiveHeaderNameMap<String> headers = new CaseInsensitiveHeaderNameMap<String>();
		String name = null;
		StringBuilder value = new StringBuilder();
		for (String line : text.split("\r\n")) {
			if (line.isEmpty()) {
				continue;
			}
			if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && name != null) {
				value.append(' ').append(line.trim());
				continue;
			}
			if (name != null) {
				headers.put(name, value.toString());
			}
			int colon = line.indexOf(':');
			if (colon <= 0) {
				name = null;
				continue;
			}
			name = line.substring(0, colon).trim();
			value.setLength(0);
			value.append(line.substring(colon + 1).trim());
		}
		if (name != null) {
			headers.put(name, value.toString());
		}
		return headers;
	}

	private static String first(CaseInsensitiveHeaderNameMap<String> headers, String name) {
		java.util.List<String> values = headers.get(name);
		return (values == null || values.isEmpty()) ? null : values.get(0);
	}

	/**
	 * Returns the value of a ";"-separated parameter of a header value, unquoted, or null when
	 * absent. Names match case-insensitively.
	 */
	static String getParameter(String headerValue, String parameterName) {
		if (headerValue == null) {
			return null;
		}
		int i = headerValue.indexOf(';');
		int length = headerValue.length();
		while (i >= 0 && i < length) {
			i++;
			int eq = headerValue.indexOf('=', i);
			int semi = headerValue.indexOf(';', i);
			if (eq < 0 || (semi >= 0 && semi < eq)) {
				i = semi;
				continue;
			}
			String name = headerValue.substring(i, eq).trim();
			int pos = eq + 1;
			while (pos < length && headerValue.charAt(pos) == ' ') {
				pos++;
			}
			StringBuilder value = new StringBuilder();
			if (pos < length && headerValue.charAt(pos) == '"') {
				pos++;
				while (pos < length && headerValue.charAt(pos) != '"') {
					char c = headerValue.charAt(pos);
					// A backslash escapes a quote or a backslash; before anything else it is kept,
					// so Windows paths in file names survive.
					if (c == '\\' && pos + 1 < length && (headerValue.charAt(pos + 1) == '"' || headerValue.charAt(pos + 1) == '\\')) {
						pos++;
						c = headerValue.charAt(pos);
					}
					value.append(c);
					pos++;
				}
				semi = headerValue.indexOf(';', pos);
			} else {
				int stop = (semi < 0) ? length : semi;
				value.append(headerValue.substring(pos, stop).trim());
			}
			if (name.equalsIgnoreCase(parameterName)) {
				return value.toString();
			}
			i = semi;
		}
		return null;
	}

	/**
	 * The body of one part: everything up to the next delimiter. Closing it skips what is left.
	 */
	private final class ItemStream extends InputStream {
		private final boolean limited;
		private long count;
		private boolean closed;
		private boolean ended;

		ItemStream(boolean limited) {
			this.limited = limited;
		}

		private int available0() {
			int pos = findDelimiter();
			if (pos >= 0) {
				ended = pos == head;
				return pos - head;
			}
			return Math.max(tail - head - (delimiter.length - 1), 0);
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			int n = read(one, 0, 1);
			return n < 0 ? -1 : one[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (closed || ended) {
				return -1;
			}
			if (len == 0) {
				return 0;
			}
			int avail;
			while ((avail = available0()) == 0) {
				if (ended) {
					return -1;
				}
				if (!fill()) {
					throw malformed();
				}
			}
			int n = Math.min(avail, len);
			System.arraycopy(buf, head, b, off, n);
			head += n;
			count += n;
			if (limited && maxFileSize >= 0 && count > maxFileSize) {
				throw new SizeException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3807), count, maxFileSize);
			}
			return n;
		}

		@Override
		public int available() {
			return (closed || ended) ? 0 : available0();
		}

		/**
		 * Skips to the delimiter without applying the file size limit.
		 */
		@Override
		public void close() throws IOException {
			if (closed) {
				return;
			}
			while (!ended) {
				int avail = available0();
				if (avail > 0) {
					head += avail;
				} else if (!ended && !fill()) {
					throw malformed();
				}
			}
			closed = true;
		}
	}
}
