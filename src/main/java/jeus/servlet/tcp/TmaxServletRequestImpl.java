/*
 * Reads one Tmax or WebtoB message from a socket into the servlet request fields. `setSocket` must
 * run first, because it creates the buffered input `bin` and the output `out` that every later
 * read and reply uses. `readRequest` answers ping messages in a loop and unregisters on a down
 * request. Otherwise `processRequest` builds the paths from the configuration's view of the
 * header, and wraps `bin` into the servlet input stream with the content length as its limit.
 * Connections that come from the HTTP gateway continue in `webtobReadRequest`, which parses a
 * 96-byte header and then a block of length-prefixed fields. `clearPostData` also branches on
 * `isHttpGW`.
 */
package jeus.servlet.tcp;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.RequestHeader;
import jeus.servlet.engine.ServletSocket;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.io.ExtendedBufferedInputStream;
import jeus.servlet.engine.io.ServletInputStreamImpl;
import jeus.servlet.engine.io.TmaxHeader;
import jeus.servlet.engine.io.TmaxHeaderVer3;
import jeus.servlet.engine.io.TmaxUtil;
import jeus.servlet.logger.message.JeusMessage_WebContainer1;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.util.ByteString;
import jeus.servlet.util.IOUtil;
import jeus.servlet.util.LimitedInputStream;
import jeus.util.StringUtil;
import jeus.util.message.JeusMessageBundles;

public class TmaxServletRequestImpl extends TmaxServletRequest {

	// WebToB system message
	public static final int TM_TPROC_UNREG_REPLY = 1105;
	public static final int TM_TPROC_UNREG_EREPLY = 2105;
	public static final int TM_DOWN_REQUEST = 108;
	public static final int TM_CLIENT_CLOSED = 140;
	public static final int TM_SUSPEND_REPLY = 1124;

    private OutputStream out;
    private BufferedInputStream bin;
	/**
	 * Taken once from the header layout in the constructor; in this class it is read only by
	 * `getRequestInfo`.
	 */
	protected int headerLength;

	/**
	 * Set in `parseWebtobHeader` once the 96 header bytes have been read, so only gateway requests
	 * get a value here.
	 */
	public long startTime;
	
	private int webtobMessageType;
	private long webtobBodySize;
	private int webtobSequenceNumber;
	private int webtobClientId;
	private int webtobEtc;
	private int webtobSvciFlags;
	private int webtobSvciCd;
	private TmaxHeader tmaxHeader;
	/**
	 * Starts from the connection descriptor. For version 3 headers it is replaced on each
	 * `processRequest`, based on the transaction sequence number field.
	 */
	public boolean isHttpGW = false;
	public String webServerName;
	public int webServerPort;

    public TmaxServletRequestImpl(WebContainerManager webContainerManager, ConnectionDescriptor cd, TCPDispatcherConfig config, TmaxHeader tmaxHeader, RequestHeader h) {
        // Java requires the superclass call to come first, so a null header is rejected only after
        // it, before anything dereferences it.
        super(webContainerManager, cd, config, h);
		this.tmaxHeader = tmaxHeader;
		if (tmaxHeader == null) {
			throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3109));
		}
		headerLength = tmaxHeader.TMAX_HEADER_SIZE();
		isHttpGW = cd.isHttpGW();
	}

	@Override
	public String getServerGroupName() {
		return connectionDescriptor.getServerGroupName();
	}

	@Override
	public void setSocket(ServletSocket sock) throws IOException {
		socket = sock;
		bin = new ExtendedBufferedInputStream(socket.getInputStream());

		remoteAddr = socket.getInetAddress().getHostAddress();
		remotePort = socket.getPort();
		
		out = socket.getOutputStream();
	}

	@Override
	public int readRequest(int timeout) throws IOException {
		// A negative timeout leaves the socket's current timeout unchanged, and a failure to set
		// it is ignored.
		if (timeout >= 0) {
			try {
				socket.setSoTimeout(timeout);
			} catch (SocketException se) {
				// ignore
			}
		}

		int msgtype;
		while (true) {
			// Ping messages are answered in place, and the loop reads the next header until a
			// non-ping message arrives.
			header = TmaxUtil.recvHeader(tmaxHeader, bin);
			msgtype = TmaxUtil.readInt(header, tmaxHeader.MSGTYPE_OFFSET());
			// 203 is a ping request
			if (msgtype == 203) {
				processPingRequest(header);
			} else
				break;
		}

		// if down request message, unregister and return the message type
		if (msgtype == TM_DOWN_REQUEST) { // TM_DOWN_REQUEST
			try{
				// A failure to unregister is swallowed, so the caller still receives
				// `TM_DOWN_REQUEST` as the result.
				TmaxUtil.unregisterConnection(tmaxHeader, out, servletInputStreamImpl, false, -1);
			}catch(IOException e){
				// ignore
			}
			return msgtype;
		}

		return processRequest();
	}

	private int processRequest() throws IOException {

		// Plain Tmax requests are always treated as GET; for gateway requests the 'M' field can
		// overwrite this.
		requestHeader.getMethodBytes().setString("GET");
		
		// get bodylength from header to validate
        setContentLengthLong(config.getBodyLength(header));
		
		String contextPath = config.getContextPath(header);
		String servletPath = config.getServletPath(header);
		// A servlet path such as "svc" becomes "/svc".
		if(servletPath != null && !servletPath.startsWith("/"))
			servletPath = "/"+servletPath;
		String pathInfo = config.getPathInfo(header);

		// The URI is the context path plus the servlet path plus the path info. For example,
		// "/app", "/svc" and "/x" give "/app/svc/x"; a servlet path of exactly "/" is not
		// appended.
		ByteString origRequestURI = requestHeader.getOriginalRequestURIBytes();
		origRequestURI.setString(contextPath);
		if (servletPath != null && !servletPath.equals("/")) {
			origRequestURI.setString(origRequestURI.getString() + servletPath);
		}
		if(pathInfo != null) {
			origRequestURI.setString(origRequestURI.getString() + pathInfo);
		}

		requestPath.servletPath(servletPath);
		requestPath.pathInfo(pathInfo);

		// http gateway
		if (tmaxHeader instanceof TmaxHeaderVer3) {
			// Only a version 3 header carries this marker; with other header versions the value
			// from the descriptor stays.
			int txtimeoutSeqNo = TmaxUtil.readInt(header, tmaxHeader
					.XID_SEQNO_OFFSET());

			// 100 marks a request from the http gateway
			if (txtimeoutSeqNo == 100)
				isHttpGW = true;
			else
				isHttpGW = false;
		}
		long contentLength = this.getContentLength();
		// This replaces the previous request's stream. It is limited to the content length
		// computed from the configuration before any gateway parsing.
		servletInputStreamImpl = new ServletInputStreamImpl(new LimitedInputStream(bin, contentLength), this);
		if (isHttpGW) {
			return webtobReadRequest();
		}

		if (logger.isLoggable(JeusMessage_WebContainer1._2401_LEVEL)){
			StringBuilder buf = new StringBuilder();

			buf.append("\tcontext-path : ").append(requestPath.contextPath()).append(StringUtil.lineSeparator);
			buf.append("\tservlet-path : ").append(requestPath.servletPath()).append(StringUtil.lineSeparator);
			buf.append("\tpath-info    : ").append(requestPath.pathInfo()).append(StringUtil.lineSeparator);
			buf.append("\trequest-uri  : ").append(origRequestURI)
								.append(StringUtil.lineSeparator);
			buf.append("\tcontent-len  : ").append(this.getContentLengthLong()).append(StringUtil.lineSeparator);

			logger.log(JeusMessage_WebContainer1._2401_LEVEL, JeusMessage_WebContainer1._2401, buf.toString());
		}		
		// Ordinary Tmax requests return 1, whereas down and gateway messages return their message
		// type.
		return 1;
	}

	private void processPingRequest(byte[] header) throws IOException {
		// 1203 is the ping reply
		TmaxUtil.writeInt(header, 1203, tmaxHeader.MSGTYPE_OFFSET());
		out.write(header);
		out.flush();
	}

	/**
	 * These message types arrive from the gateway without a body, so `webtobReadRequest` returns
	 * early for them.
	 */
	private boolean isSystemMessage() {
		// we can get TM_TPROC_UNREG_REPLY, TM_TPROC_UNREG_EREPLY,
		// TM_DOWN_REQUEST, TM_SUSPEND_REPLY, TM_CLIENT_CLOSED from the gateway
		if (webtobMessageType != TM_TPROC_UNREG_EREPLY 
			&& webtobMessageType != TM_TPROC_UNREG_REPLY
			&& webtobMessageType != TM_DOWN_REQUEST
			&& webtobMessageType != TM_SUSPEND_REPLY
			&& webtobMessageType != TM_CLIENT_CLOSED) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Reads the gateway header, then reads `webtobBodySize` minus the content length bytes of HTTP
	 * fields; the rest of the body is left in the stream as content. For example, a body size of
	 * 500 and a content length of 120 means 380 field bytes.
	 */
	public int webtobReadRequest() throws IOException {
		String contextPath = "";

		// These are reset before parsing, so a header read that fails leaves zero instead of the
		// previous message's values.
		webtobMessageType = 0;
		webtobBodySize = 0;

		parseWebtobHeader();

		// There are messages which doesn't have body part
		if (isSystemMessage()) {
			return webtobMessageType;
		}

		if (webtobBodySize <= 0) {
			throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3170, webtobBodySize));
		}

		long headerSize = webtobBodySize - this.getContentLength();
		// A negative value means the content is claimed to be longer than the whole body, and the
		// upper bound keeps the int cast and the array allocation valid.
		if (headerSize < 0 || headerSize > Integer.MAX_VALUE) {
			throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3170, webtobBodySize));
		}
		int httpHeaderSize = (int) headerSize;
		byte[] buf = new byte[httpHeaderSize];
		int size = IOUtil.readFully(bin, buf);
		if (size != httpHeaderSize) {
			throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3165, size, httpHeaderSize));
		}

		String str;
		int mark = 0;
		int fieldSize = 0;

		// Each field is four ASCII digits giving the length, one id byte, then that many data
		// bytes. For example, "0003MGET" gives fieldSize 3, id 'M' and the value "GET".
		while (mark < httpHeaderSize) {
			if (httpHeaderSize - mark < 4) {
				throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3357));
			}
			fieldSize = (buf[mark++] - '0') * 1000 + (buf[mark++] - '0') * 100 + (buf[mark++] - '0') * 10
					+ (buf[mark++] - '0');

			// Bytes that are not digits can give any value; only negative results are rejected
			// here.
			if (fieldSize < 0) {
				throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3166, fieldSize));
			}

			// A zero length ends the field list even if bytes are left in the buffer.
			if (fieldSize == 0)
				break;

			if (httpHeaderSize - mark < fieldSize + 1) {
				throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3357));
			}

			byte id = buf[mark++];
			str = null;
			ByteString mb = new ByteString();
			// Header fields stay raw bytes so they can be split at the tab; all other fields are
			// decoded as ISO-8859-1 strings.
			if (id == 'H' || id == 'X') {
				mb.setBytes(buf, mark, fieldSize);
			} else {
				try {
					str = new String(buf, mark, fieldSize, "ISO-8859-1");
				} catch (UnsupportedEncodingException uee) {
					str = new String(buf, mark, fieldSize);
				}
			}

			mark += fieldSize;

			switch (id) {
			case 'M':
				requestHeader.getMethodBytes().setString(str);
				break;

			case 'R':
				ByteString orgRequestURI = requestHeader.getOriginalRequestURIBytes();
				// Splits at the first '?': "/a/b?x=1" stores "/a/b" as the URI and "x=1" as the
				// query string.
				int indexQ = str.indexOf('?');
				int rLen = str.length();
				if (indexQ > -1 && indexQ < rLen) {
					orgRequestURI.setString(str.substring(0, indexQ));
					requestHeader.getQueryStringBytes().setString(str.substring(indexQ + 1, rLen));
				} else
					orgRequestURI.setString(str);
				break;

			case 'X':
			case 'H':
				// The expected form is "Name\tValue". A field with no tab, or with the tab first,
				// is skipped silently.
				int pos = mb.indexOf('\t');
				if (pos > 0) {
					String name = null;
					int offset = mb.getOffset();
					try {
						name = new String(mb.getBytes(), offset, pos, "ISO-8859-1");
					} catch (UnsupportedEncodingException uee) {
						name = new String(mb.getBytes(), offset, pos);
					}
					ByteString value = new ByteString();
					value.setBytes(mb.getBytes(), offset + pos + 1, mb.getLength() - pos - 1);
					this.addHeader(name, value, true);

				}
				break;

			case 'V':
				try {
					// A port that cannot be parsed is ignored and the earlier value stays. By
					// contrast, SERVER_PORT under 'E' lets the NumberFormatException escape.
					webServerPort = Integer.parseInt(str);
				} catch (Exception e) {
					// ignore
				}
				break;

			case 'C':
				// Drops the last character and trims: "/app/" becomes "/app".
				contextPath = str.substring(0, str.length() - 1);
				contextPath = contextPath.trim();
				break;

			case 'S':
				webServerName = str;
				break;

			case 'P':
				requestHeader.getProtocolBytes().setString(str);
				break;

			case 'E':
				int p = str.indexOf('\t');
				if (p > 0) {
					String name = str.substring(0, p);
					String value = str.substring(p + 1);
					if (name.equals("REMOTE_ADDR")) {
						remoteAddr = value;
					} else if (name.equals("REMOTE_HOST")) {
						remoteHost = value;
					} else if (name.equals("SERVER_PORT")) {
						webServerPort = Integer.parseInt(value);
					} else if (name.equals("REMOTE_USER")) {
						// NYI
					} else if (name.equals("REQUEST_SCHEME")) {
						// Both this and the 'Q' field set the lowercased scheme, so the later
						// field in the block wins.
						scheme = value.toLowerCase();
					} else if (name.equals("AUTH_TYPE")) {
						if (value != null && !value.isEmpty()) {
							// Basic and digest are normalised to upper case whatever their input
							// case; other values are kept as sent, and empty values leave
							// `authType` unchanged.
							if (value.equalsIgnoreCase("basic"))
								authType = "BASIC";
							else if (value.equalsIgnoreCase("digest"))
								authType = "DIGEST";
							else
								authType = value;
						}
					}
				}
				break;

			case 'Q':
				scheme = str.toLowerCase();
				break;

			default:
				// Any unknown field id fails the whole request.
				throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3356, new Byte(id).toString()));
			}
		}

		if (mark > httpHeaderSize) {
			throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3357));
		}

		// context name and request-uri are stored
		ByteString requestUri = requestHeader.getOriginalRequestURIBytes();
		ByteString decodedRequestUri = requestHeader.getDecodedRequestURIBytes();
		// Context lookup and path splitting below use the decoded URI; the original URI is kept as
		// sent.
		decodedRequestUri.setString(decodeRequestURI(requestUri.getString()));

		// With no 'C' field, the context is found from the decoded URI and its path is adopted.
		// Otherwise the given context path is used for the lookup.
		if (contextPath.isEmpty()) {
			context = webContainerManager.getContextByPath(getHostHeaderAsHostInfo(), decodedRequestUri.getString(), null);
			if (context != null) {
				contextPath = context.getContextPath();
			}
		} else {
			context = webContainerManager.getContextByPath(getHostHeaderAsHostInfo(), contextPath, null);
		}
		requestPath.parse(decodedRequestUri.getString(), contextPath);

		// contextPath resolved here
		if (logger.isLoggable(JeusMessage_WebContainer1._2401_LEVEL)) {
			StringBuilder builder = new StringBuilder();

			builder.append("\theader length  : ").append(httpHeaderSize).append(StringUtil.lineSeparator);
			builder.append("\tcontent length : ").append(this.getContentLengthLong()).append(StringUtil.lineSeparator);
			builder.append("\tserver name    : ").append(getServerName()).append(StringUtil.lineSeparator);
			builder.append("\trequest uri    : ").append(decodedRequestUri)
							.append(StringUtil.lineSeparator);
			builder.append("\tquery string   : ").append(requestHeader.getQueryStringBytes())
							.append(StringUtil.lineSeparator);
			builder.append("\tcontext path   : ").append(contextPath)
							.append(StringUtil.lineSeparator);

			builder.append("\tcontext-name : ").append(context == null ? "null" : context.getContextName())
							.append(StringUtil.lineSeparator);

			logger.log(JeusMessage_WebContainer1._2401_LEVEL, JeusMessage_WebContainer1._2401, builder.toString());
		}

		// For a normal gateway request this is the message type from the header, which is not a
		// system message.
		return webtobMessageType;
	}

	/**
	 * The method reads all WebtoB-specific header fields. 
	 *
	 */
	private void parseWebtobHeader() throws IOException {
		byte[] header = new byte[96];
		int size = IOUtil.readFully(bin, header);

		if (size < 96) {
			if (logger.isLoggable(JeusMessage_WebContainer2._3360_LEVEL))
				logger.log(JeusMessage_WebContainer2._3360_LEVEL, JeusMessage_WebContainer2._3171, size);
			throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3171, size));
		}

		startTime = System.currentTimeMillis();

		int magic = byteArrayToInt(header, 0);
		webtobBodySize = byteArrayToInt(header, 84);

		webtobMessageType = byteArrayToInt(header, 16);
		webtobSequenceNumber = byteArrayToInt(header, 4);
		webtobClientId = byteArrayToInt(header, 24);
		webtobEtc = byteArrayToInt(header, 28);
		webtobSvciFlags = byteArrayToInt(header, 88);
		webtobSvciCd = byteArrayToInt(header, 92);
		this.setContentLengthLong(byteArrayToInt(header, 32));

		if (magic != 9999) {
			throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3172, magic));
		}
	}

	private int byteArrayToInt(byte[] b, int off) {
		// Signed bytes are mapped to 0 to 255 before shifting; for example, 00 00 01 F4 gives 500.
		// A first byte of 0x80 or more gives a negative int, which the body size check rejects.
		int ch1 = b[off] >= 0 ? b[off] : 256 + b[off];
		int ch2 = b[off+1] >= 0 ? b[off+1] : 256 + b[off+1];
		int ch3 = b[off+2] >= 0 ? b[off+2] : 256 + b[off+2];
		int ch4 = b[off+3] >= 0 ? b[off+3] : 256 + b[off+3];
		return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + ch4);
	}

	public int getWebtobSequenceNumber() {
		return webtobSequenceNumber;
	}

	public int getWebtobClientId() {
		return webtobClientId;
	}

	public int getWebtobSvciFlags() {
		return webtobSvciFlags;
	}

	public int getWebtobEtc() {
		return webtobEtc;
	}

	public int getWebtobSvciCd() {
		return webtobSvciCd;
	}

	@Override
	final public void clearPostData() throws IOException {
		if (isHttpGW) {
			super.clearPostData();
		} else {
			// RawPostData which read from RawPostStream 라면 별도로 처리할 필요 없음.
			if (body != null)
				return;

			if (servletInputStreamImpl != null)
				IOUtil.skipFully(servletInputStreamImpl);
		}
	}

	@Override
	public void clearing() {
		// Frees the per-request header and body arrays before the superclass resets its own state.
		header = null;
		body = null;

		super.clearing();
	}

	@Override
	public String getRequestInfo() {
		// Uses "unknown" as the servlet name when no wrapper is set.
		String wname = "unknown";
		if (wrapper != null)
			wname = wrapper.getClassName();

		return "request from " + getRemoteAddr() + ":" + getRemotePort() + ". servlet = " + wname + ", hdrlen = "
				+ headerLength + ", bodylen = " + getContentLength();
	}

}
