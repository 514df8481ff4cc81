/*
 * Parses an HTTP request line incrementally from one or more buffers into a RequestLine, using a
 * byte-driven state machine. process consumes bytes up to the line terminator and copies the
 * method, URI and version bytes into one shared growable array, where mark records the start of
 * the token being read. The WHITESPACE state sits between tokens and uses prevState to pick which
 * token comes next. After a complete line the reader resets itself, so the same instance can parse
 * the next request.
 */
package jeus.servlet.http;

import jeus.io.buffer.Buffer;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.util.ParseResult;
import jeus.servlet.util.StringUtil;
import jeus.util.message.JeusMessageBundles;

public class RequestLineReader {

	private enum State {
		METHOD, REQUEST_URI, QUERYSTRING, VERSION, CR, LF, WHITESPACE, END;
	}
	
	/**
	 * Starting size of buf; it doubles on demand and is reallocated at this size on each reset.
	 */
	private static final int DEFAULT_REQUESTLINE_BUFFER_SIZE = 1024;
	
	private HttpParsingPolicy policy;
	private State state;
	/**
	 * Last token state left before entering WHITESPACE; VERSION never sets it because no token
	 * follows it.
	 */
	private State prevState;
	private byte[] buf;
	private int pos;
	/**
	 * Start of the current token in buf, or -1 between tokens; pos is not rewound per token, so
	 * "GET /a HTTP/1.1" fills buf with "GET/aHTTP/1.1" and the URI is read from mark 3 with length
	 * 2.
	 */
	private int mark = -1;
	/**
	 * Counts every consumed byte, including spaces, CR and LF, across calls until reset.
	 */
	private int requestLineLength = 0;
	// parsed tokens are kept across calls so a request line split over several buffers is not lost
	private String method;
	private String requestUri;
	private String version;
	
	public RequestLineReader(HttpParsingPolicy policy) {
		this.policy = policy;
		this.state = prevState = State.WHITESPACE;
		this.buf = new byte[DEFAULT_REQUESTLINE_BUFFER_SIZE];
	}
	
	/**
	 * @param buffer : buffer from which to read data
	 * @return ParseResult
	 * 
	 *  Read request line info from the buffer.
	 *  When it was successful to read data. return ParseResult.ok.
	 *  When data is not enough to parse a request line, return ParseResult.underflow.
	 *  Finally, when an invalid data is read, throw RequestLineReaderException.
	 */
	public ParseResult process(Buffer buffer) {
		byte b;
		
		// Stops right after the terminating LF and leaves any later bytes unread in buffer.
		while(buffer.hasRemaining() && state != State.END) {
			b = buffer.get();
			requestLineLength++;
			// The limit is checked before the byte is interpreted, so a line that is still
			// incomplete already fails with 414 once it passes the policy limit.
			if (requestLineLength > policy.maxRequestLineSize()) {
				throw new RequestLineReaderException(JeusMessageBundles.getMessage(
						JeusMessage_WebContainer2._3818, requestLineLength, policy.maxRequestLineSize()), 414);
			}
			switch (state) {
			case METHOD:
				if (b == ' ') {
					method = StringUtil.byteArrayToString(buf, mark, pos - mark);
					mark = -1;
					prevState = state;
					state = State.WHITESPACE;
				} else if (b == '\r' || b == '\n'){
					throw new RequestLineReaderException(null, 400);
				}else {
					put(b);
				}
				break;
			case REQUEST_URI:
				if (b == ' ') {
					 requestUri= StringUtil.byteArrayToString(buf, mark, pos-mark);
					 mark = -1;
					 prevState = state;
					 state = State.WHITESPACE;
				} else if (b == '\r' || b == '\n'){
					throw new RequestLineReaderException(null, 400);
				} else {
					put(b);
				}
				break;
			// A space after the version moves to CR, which skips trailing spaces; a bare LF is
			// accepted as a terminator just like CRLF.
			case VERSION:
				if (b == ' ') {
					version = StringUtil.byteArrayToString(buf, mark, pos-mark);
					mark = -1;
					state = State.CR;
				} else if (b == '\r') {
					version = StringUtil.byteArrayToString(buf, mark, pos-mark);
					mark = -1;
					state = State.LF;
				} else if (b == '\n') {
					version = StringUtil.byteArrayToString(buf, mark, pos-mark);
					mark = -1;
					state = State.END;
				} else {
					put(b);
				}
				break;
			case CR:
				if (b == ' ') {
					// skip trailing whitespace, stay in CR state
				} else if (b == '\r') {
					state = State.LF;
				} else if (b == '\n'){
					state = State.END;
				} else {
					throw new RequestLineReaderException(null, 400);
				}
				break;
			case LF:
				if (b == '\n') {
					state = State.END;
				} else {
					throw new RequestLineReaderException(null, 400);
				}
				break;
			case WHITESPACE:
				// Leading spaces and spaces between tokens are skipped; CR or LF here means an
				// empty line or a missing token and is rejected with 400.
				if (b != ' ' && b != '\r' && b != '\n') {
					mark = pos;
					state = nextState();
					put(b);
				} else if (b == '\r' || b == '\n'){
					throw new RequestLineReaderException(null, 400);
				}
				break;
			}
		}

		if (state == State.END) {
			RequestLine requestLine =  new RequestLine(method, requestUri, version);
			// A limit of zero or less turns off the query string check.
			if (policy.maxQueryStringSize() > 0 ) {
				if (requestLine.getQueryString().length() > policy.maxQueryStringSize()) {
					throw new RequestLineReaderException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3813, 
							requestLine.getQueryString().length(),
							policy.maxQueryStringSize(),
							requestLine.toString()), 414);
				}
			}
			reset();
			return ParseResult.ok(requestLine);
		}
		// Input ran out mid-line; state, buf and the parsed tokens are kept so the next call
		// resumes where this one stopped.
		return ParseResult.underflow(0);
	}
	
	protected void reset() {
		this.state = prevState = State.WHITESPACE;
		this.requestLineLength = 0;
		this.method = null;
		this.requestUri = null;
		this.version = null;
		resetBuffer();
	}
	
	/**
	 * Maps the last finished token to the next one: no token yet gives METHOD, METHOD gives
	 * REQUEST_URI, and REQUEST_URI gives VERSION.
	 */
	private State nextState() {
		if (prevState == State.WHITESPACE) {
			return State.METHOD;
		} else if (prevState == State.METHOD) {
			return State.REQUEST_URI;
		} else if (prevState == State.REQUEST_URI) {
			return State.VERSION;
		}
		throw new RequestLineReaderException(null, 400);
	}
	
	private void put(byte b) {
		if (pos == buf.length) {
			expandBuffer();
		}
		buf[pos++] = b;
	}
	
	private void resetBuffer() {
		this.pos = 0;
		this.mark = -1;
		this.buf = new byte[DEFAULT_REQUESTLINE_BUFFER_SIZE];
	}
	
	private void expandBuffer() {
		int currentBufferSize = buf.length;
		// Doubles the capacity, for example from 1024 to 2048, and copies only the pos bytes
		// written so far.
		byte[] newBuffer = new byte[currentBufferSize * 2];
		System.arraycopy(buf, 0, newBuffer, 0, pos);
		buf = newBuffer;
	}
}
