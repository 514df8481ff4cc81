package jeus.servlet.engine;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.Supplier;
import java.util.logging.Level;

import javax.security.auth.message.AuthException;
import javax.security.auth.message.AuthStatus;
import javax.security.auth.message.MessageInfo;
import javax.security.auth.message.config.ServerAuthContext;
import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.cookie.CookieHeader;
import jeus.servlet.engine.dispatch.RequestDispatcherImpl;
import jeus.servlet.engine.io.ServletOutputStreamWriter;
import jeus.servlet.engine.io.ServletPrintWriter;
import jeus.servlet.engine.io.WebServerOutputStream;
import jeus.servlet.engine.request.RequestParameterMap;
import jeus.servlet.http.CaseInsensitiveHeaderNameMap;
import jeus.servlet.http.StatusLine;
import jeus.servlet.http.util.ContentType;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.servlet.security.RedirectStrategy;
import jeus.servlet.util.CharsetMap;
import jeus.servlet.util.JeusStackTraceWriter;
import jeus.servlet.util.LocaleUtil;
import jeus.servlet.util.RequestUtil;
import jeus.servlet.util.TimeUtil;
import jeus.util.ExecutionContext;
import jeus.util.HostInfo;
import jeus.util.JeusRuntimeException;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

import org.apache.jasper.JasperException;

/**
 * Serializable, but the stream, writers, socket and security objects are transient, so a
 * deserialized instance has null output state and cannot write a body.
 */
public class HttpServletResponseImpl implements HttpServletResponse, Serializable {
	private static final long serialVersionUID = 70L;

	public static final String CONTENT_TYPE_STRING = "Content-Type";
	public static final String CONTENT_LENGTH_STRING = "Content-Length";
	public static final String DEFAULT_HTTP_CHARSET = "ISO-8859-1";
	public static final String CHAR_CONVERSION_THRESHOLD_ATTR_NAME = "jeus.servlet.response.characterConversionSizeThreshold";
	protected static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.response");
	/**
	 * When the current ExecutionContext holds Boolean.TRUE under this name, getOutputStream
	 * refuses the stream after getWriter even if the context property allows both.
	 */
	static final String CHECK_OUTPUT_STREAM_AND_WRITER_CONTEXT_NAME = "jeus.servlet.response.checkWriterAndOutputStream";
	private static final JeusLogger encodingLogger = ServletLoggers.getLogger("jeus.servlet.encoding");

	/**
	 * Defaults to 10 * 1024 * 1024 = 10485760 bytes and can be overridden by the system property
	 * of the same name; setBufferSize only logs a warning at or above it and still applies the
	 * size.
	 */
	private static final int SET_BUFFER_SIZE_WANRING_THRESHOLD = Integer
			.getInteger("jeus.servlet.engine.SET_BUFFER_SIZE_WANRING_THRESHOLD", 10 * 1024 * 1024);

	// the locale of JVM for default behavior and performance optimization
	private static final Locale jvmDefaultLocale = Locale.getDefault();

	private static final String CHARSET_STRING = "charset=";
	private static final char PARAMETER_IN_HEADER_VALUE_SEPARATOR = ';';
	/**
	 * Appended to a bare media type to declare the encoding, e.g. "text/html" + ";charset=" +
	 * "UTF-8" gives "text/html;charset=UTF-8".
	 */
	private static final String CHARSET_STRING_WITH_SEPARATOR = ";" + CHARSET_STRING;
	private static final String SET_COOKIE_STRING = "Set-Cookie";

	/**
	 * Single byte sink shared by the stream API, both encoding writers and the generated error and
	 * redirect bodies, so its commit state is what isCommitted reports.
	 */
	protected final transient WebServerOutputStream out;
	/**
	 * Attached to out with setCharWriter when the byte stream is handed out;
	 * setCharacterEncodingInternal keeps its encoding equal to swriter's.
	 */
	protected final transient ServletOutputStreamWriter cwriter; // ByteWriter with Charset encoding
	/**
	 * Backs the ServletPrintWriter returned by getWriter and the stack-trace error page written by
	 * sendErrorText.
	 */
	protected final transient ServletOutputStreamWriter swriter; // StringWriter and convert Charset

	private final transient WebContainerManager webContainerMngr;

	/**
	 * Maps a header name to its list of values; setHeaderInternal replaces the whole list with a
	 * one-element list, while addHeaderInternal uses the map's single-value put.
	 */
	private final CaseInsensitiveHeaderNameMap<String> headers;

	protected HttpServletRequestImpl request;
	protected StatusLine statusLine;
	/**
	 * Set by internalSendError before any dispatch and reported by errorSent(); reset does not
	 * clear it.
	 */
	protected boolean errorSent;
	/**
	 * Set just before forwarding to a configured error page, so a sendError raised while that page
	 * runs skips the error-page lookup and produces the generated HTML page instead of dispatching
	 * again.
	 */
	protected boolean isErrorPage;
	protected transient ServletSocket socket;
	/**
	 * Set as the last step of sendRedirectInternal; from then on needToIgnore is true, so status,
	 * header, cookie and locale changes are dropped and flushBuffer does nothing.
	 */
	protected boolean sendRedirected;
	private Supplier<Map<String, String>> trailerFieldsSupplier = null;

	private String contentType;
	/**
	 * Encoding that overrides application choices unless canIgnoreForcedResponseEncoding allows
	 * them; comes from the container first and from the Context once configuration is loaded.
	 */
	private String forcedResponseEncoding;
	private String defaultResponseEncoding;
	/**
	 * Current effective encoding; may be null, in which case getCharacterEncoding reports
	 * ISO-8859-1 without storing it.
	 */
	private String characterEncoding;
	/**
	 * -1 means no length was set; cleanUpOutputStream then records the number of bytes actually
	 * written so getResponseInfo can report it.
	 */
	private long contentLength = -1;
	private Locale locale;
	// used for both getOutputStream and getWriter method
	private boolean usingStream;
	private transient ServletPrintWriter writer;
	private boolean usingWriter;
	// Indicates when all writing on this response have completed
	private boolean finished;
	private transient MessageInfo messageInfo;
	private transient ServerAuthContext authContext;
	/**
	 * True when a setContentType call by the application changed the encoding through its charset
	 * parameter; setLocale then leaves the encoding alone.
	 */
	private boolean hasSetContentTypeChangedCharacterEncoding;
	// setCharacterEncoding called ?
	private boolean isSetCharacterEncodingCalled;
	/**
	 * Set by flushBuffer; afterwards the encoding is frozen (setCharacterEncoding and
	 * setCharacterEncodingInternal return early) and reset throws.
	 */
	private boolean flushedBuffer;
	/**
	 * Becomes true only once a request is attached, so configuration is retried on each call until
	 * then; reset clears it to force a reload.
	 */
	private boolean characterEncodingConfigLoaded;
	/**
	 * While processing a request, handles cookie operations of this Response instance.
	 */
	private List<Cookie> cookies;

	/**
	 * Both encoding writers wrap the same out. The starting encoding is the forced one when
	 * configured, otherwise the default one, and may be null; status starts at 200 with the
	 * container's default HTTP version.
	 */
	public HttpServletResponseImpl(WebContainerManager webContainerMngr, WebServerOutputStream out) {
		headers = new CaseInsensitiveHeaderNameMap<>();
		this.webContainerMngr = webContainerMngr;
		this.out = out;
		this.cwriter = new ServletOutputStreamWriter(out);
		this.swriter = new ServletOutputStreamWriter(out);
		this.forcedResponseEncoding = webContainerMngr.getForcedResponseEncoding();
		this.defaultResponseEncoding = webContainerMngr.getDefaultResponseEncoding();

		if (forcedResponseEncoding != null) {
			this.characterEncoding = forcedResponseEncoding;
		} else {
			this.characterEncoding = defaultResponseEncoding;
		}

		this.locale = jvmDefaultLocale;
		this.cookies = new ArrayList<>();
		this.statusLine = new StatusLine(HttpServletResponse.SC_OK, webContainerMngr.getDefaultHttpVersion());
	}

	/**
	 * Closes the table, body and document opened by getPartialHtmlBody, giving a complete error
	 * page with no stack-trace rows.
	 */
	protected static StringBuilder getHtmlBody(int sc, String msg) {
		StringBuilder htmlBody = getPartialHtmlBody(sc, msg);
		htmlBody.append("\t\t</TABLE>" + "\r\n");
		htmlBody.append("\t</BODY>" + "\r\n</HTML>");
		return htmlBody;
	}

	/**
	 * Builds the error page head and first table, leaving the second table open so callers can
	 * append stack-trace rows or close it. The title is the code plus its standard reason, e.g.
	 * 404 gives "404 " followed by StatusLine.statusMessage(404). msg is inserted as given, so
	 * callers must escape markup first, as sendHtmlErrorPage does with replaceScriptStart.
	 */
	private static StringBuilder getPartialHtmlBody(int sc, String msg) {
		String statusStr = StatusLine.statusMessage(sc);
		String title = sc + " " + statusStr;
		StringBuilder buf = new StringBuilder();
		buf.append("<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML 2.0//EN\">" + "\r\n");
		buf.append("<HTML>" + "\r\n" + "\t<HEAD>" + "\r\n" + "\t\t<TITLE>").append(title).append("</TITLE>" + "\r\n");
		buf.append(
				"<!--style> <H1 {font-family:Courier,Tahoma,Arial,sans-serif;color:white;background-color:#525D76;font-size:22px;} H2 {font-family:Courier,Tahoma,Arial,sans-serif;color:white;background-color:#525D76;font-size:16px;} H3 {font-family:Courier,Tahoma,Arial,sans-serif;color:white;background-color:#525D76;font-size:14px;} BODY {font-family:Courier,Tahoma,Arial,sans-serif;color:black;background-color:white;} B {font-family:Courier,Tahoma,Arial,sans-serif;color:white;background-color:#525D76;} P {font-family:Courier,Tahoma,Arial,sans-serif;background:white;color:black;font-size:12px;}A {color : black;}A.name {color : black;}HR {color : #525D76;}></style-->"
						+ "\r\n");
		buf.append("\t</HEAD>" + "\r\n");
		buf.append("\t<BODY>" + "\r\n" + "\t\t<hr align=\"center\" noShade>" + "\r\n" + "\t\t<br>" + "\r\n");
		buf.append("\t\t<TABLE cellSpacing=\"5\" cellPadding=\"5\" width=\"100%\" bgColor=\"#ffffff\" border=\"0\">"
				+ "\r\n" + "\t\t\t<TR>" + "\r\n" + "\t\t\t\t<TD bgColor=\"#b2b2b2\">" + "\r\n");
		buf.append("\t\t\t\t\t<STRONG><FONT size=\"5\"><FONT face=\"Courier\">&nbsp; </FONT><FONT face=\"Arial\">HTTP Status&nbsp;<FONT color=\"#6600cc\">:&nbsp;")
				.append(sc).append(" - ").append(title).append("</FONT></FONT></FONT></STRONG>" + "\r\n");
		buf.append("\t\t\t\t</TD>" + "\r\n" + "\t\t\t</TR>" + "\r\n" + "\t\t</TABLE>" + "\r\n");
		buf.append("\t\t<br>" + "\r\n" + "\t\t<hr align=\"center\" noShade>" + "\r\n" + "\t\t<br>" + "\r\n");
		buf.append("\t\t<TABLE cellSpacing=\"5\" cellPadding=\"5\" width=\"100%\" bgColor=\"#ffffff\" border=\"0\">"
				+ "\r\n");
		// The Description row appears only for a non-null message; with null the open table is
		// left empty.
		if (msg != null) {
			buf.append("\t\t\t<TR>" + "\r\n" + "\t\t\t\t<TD vAlign=\"top\" align=\"right\" width=\"140\" bgColor=\"#e0e0e0\">"
					+ "\r\n" + "\t\t\t\t\t<P align=\"center\"><FONT face=\"Courier\" color=\"#0a246a\" size=\"4\"><STRONG>Description</STRONG></FONT></P>"
					+ "\r\n" + "\t\t\t\t</TD>" + "\r\n" + "\t\t\t\t<TD bgColor=\"#f0e0e0\">" + "\r\n");
			buf.append(
					"\t\t\t\t\t<DIV align=\"left\"><PRE><FONT face=Courier size=4>").append(msg).append("</FONT></PRE></DIV>" + "\r\n" + "\t\t\t\t</TD>" + "\r\n" + "\t\t\t</TR>" + "\r\n");
		}
		return buf;
	}

	public ServletSocket getSocket() {
		return this.socket;
	}

	public void setSocket(ServletSocket soc) throws IOException {
		this.socket = soc;
	}

	public HttpServletRequestImpl getRequest() {
		return this.request;
	}

	public void setRequest(HttpServletRequestImpl request) {
		this.request = request;
	}

	@Override
	public int getStatus() {
		return statusLine.status();
	}

	@Override
	public void setStatus(int status) {
		// Ignored without error after a commit or redirect, unlike setBufferSize, which throws
		// once committed.
		if (needToIgnore()) {
			return;
		}
		statusLine.status(status);
	}

	/**
	 * Central guard for mutators: true after sendRedirectInternal completed or once the stream
	 * reports that the status and headers have gone out.
	 */
	private boolean needToIgnore() {
		return sendRedirected || isCommitted();
	}

	/**
	 * Gets first value of the response header with the specified name.
	 * @param name header name (not case sensitive)
	 * @return null if header does not exist or there are no values
	 */
	@Override
	public String getHeader(String name) {
		// Null or empty names short-circuit to null instead of reaching the map.
		if (name == null || name.isEmpty()) {
			return null;
		}

		List<String> values = headers.get(name);
		if (values == null || values.isEmpty()) {
			return null;
		}

		return values.get(0);
	}

	/**
	 * Get response headers with contents
	 * @return the response headers
	 */
	public Collection<String> getHeaderNames() {
		return headers.keySet();
	}

	/**
	 * Gets all values of the response header with the specifed name.
	 * @param name header name (not case sensitive)
	 * @return empty collection if header does not exist or there are no values
	 */
	@Override
	public Collection<String> getHeaders(String name) {
		// A missing header yields a new empty list rather than null, so callers can iterate
		// without a null check.
		if (name == null || name.isEmpty()) {
			return new ArrayList<>();
		}
		Collection<String> list = headers.get(name);
		if (list == null) {
			list = new ArrayList<>();
		}

		return list;
	}

	/**
	 * Skips the name/value and commit checks of setHeader so container code can still set headers
	 * such as Content-Type or Content-Length after the body started; only a finished response
	 * throws.
	 */
	public void setHeaderInternal(String name, String value) {
		// Do not check if it has been committed
		// because adds HTTP headers after writing the content
		checkIfFinished();
		ArrayList<String> values = new ArrayList<>();
		values.add(value);
		headers.put(name, values);
	}

	@Override
	public void setHeader(String name, String value) {
		// Null or empty names, null values and calls after commit or redirect are dropped silently
		// rather than raising an exception.
		if (name == null || name.isEmpty()) {
			return;
		}

		if (value == null) {
			return;
		}

		if (needToIgnore()) {
			return;
		}

		// A cheap first-letter filter: only names starting with C or c pay for the
		// case-insensitive compares in setContentHeaders, and names such as Cache-Control fall
		// through to the generic path.
		char cc = name.charAt(0);
		if (cc == 'C' || cc == 'c') {
			if (setContentHeaders(name, value)) {
				return;
			}
		}

		setHeaderInternal(name, value);
	}

	@Override
	public void setDateHeader(String name, long date) {
		if (name == null || name.isEmpty()) {
			return;
		}

		if (needToIgnore()) {
			return;
		}

		// The date is milliseconds since the epoch, formatted with the header date format supplied
		// by TimeUtil.
		SimpleDateFormat sdf = TimeUtil.HEADERFORMAT.get();
		setHeaderInternal(name, sdf.format(new Date(date)));
	}

	@Override
	public void setIntHeader(String name, int value) {
		if (name == null || name.isEmpty()) {
			return;
		}

		if (needToIgnore()) {
			return;
		}

		setHeaderInternal(name, String.valueOf(value));
	}

	/**
	 * Routes Content-Length and Content-Type to their typed setters so the contentLength and
	 * contentType fields stay consistent with the header; returns false for any other name. An
	 * unparseable length, e.g. "abc", is logged and still reported as handled, so no raw header is
	 * stored; "-5" parses but setContentLengthLong rejects it.
	 */
	private boolean setContentHeaders(String name, String value) {
		checkIfFinished();
		if (name.equalsIgnoreCase(CONTENT_LENGTH_STRING)) {
			try {
				setContentLengthLong(Long.parseLong(value));
			} catch (NumberFormatException nfe) {
				if (logger.isLoggable(JeusMessage_WebContainer2._3615_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3615_LEVEL, JeusMessage_WebContainer2._3615, value);
				}
			}
		} else if (name.equalsIgnoreCase(CONTENT_TYPE_STRING)) {
			setContentType(value);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Like setHeaderInternal, bypasses the commit check; only a finished response throws.
	 */
	public void addHeaderInternal(String name, String value) {
		checkIfFinished();
		headers.put(name, value);
	}

	@Override
	public void addHeader(String name, String value) {
		if (name == null || name.isEmpty()) {
			return;
		}

		if (value == null) {
			return;
		}

		if (needToIgnore()) {
			return;
		}

		char cc = name.charAt(0);
		if (cc == 'C' || cc == 'c') {
			if (setContentHeaders(name, value)) {
				return;
			}
		}

		addHeaderInternal(name, value);
	}

	@Override
	public void addDateHeader(String name, long date) {
		if (name == null || name.isEmpty()) {
			return;
		}

		if (needToIgnore()) {
			return;
		}

		SimpleDateFormat sdf = TimeUtil.HEADERFORMAT.get();
		String dateValue = sdf.format(new Date(date));
		addHeaderInternal(name, dateValue);
	}

	@Override
	public void addIntHeader(String name, int value) {
		if (name == null || name.isEmpty()) {
			return;
		}

		if (needToIgnore()) {
			return;
		}

		addHeaderInternal(name, String.valueOf(value));
	}

	/**
	 * Null or empty names return false without a map lookup.
	 */
	public boolean containsHeader(String name) {
		if (name == null || name.isEmpty()) {
			return false;
		}
		return headers.containsKey(name);
	}

	/**
	 * No finish, commit or redirect check is made, so this works at any time.
	 */
	public List<String> removeHeader(String name) {
		return headers.remove(name);
	}

	@Override
	@Deprecated
	public void setStatus(int sc, String msg) {
		// checkIfFinished runs before needToIgnore, so a finished response throws even when it is
		// also committed.
		checkIfFinished();

		if (needToIgnore()) {
			return;
		}

		statusLine.status(sc);
		statusLine.statusMessage(msg);
	}

	@Override
	public void addCookie(Cookie cookie) {
		checkIfFinished();

		if (needToIgnore()) {
			return;
		}

		if (cookie == null) {
			return;
		}

		Context context = request.getContext();
		CookieHeader ch = context.getCookieHeader();
		String name = ch.getHeaderName(cookie);

		boolean noSameSite = false;
		if (request.getAttribute("jeus.servlet.cookie.noSameSite") != null) {
			noSameSite = (Boolean) request.getAttribute("jeus.servlet.cookie.noSameSite");
		}

		String value = ch.generate(cookie, noSameSite);
		addHeaderInternal(name, value);

		cookies.add(cookie);
	}

	public List<Cookie> getCookies() {
		return cookies;
	}

	// returns the url with the session id appended if URL rewriting is needed
	@Override
	public String encodeURL(String url) {
		checkIfFinished();

		if (isEncodeable(makeAbsolute(url))) {
			String path = url;
			String query = "";
			int question = url.indexOf('?');
			if (question >= 0) {
				path = url.substring(0, question);
				query = url.substring(question);
			}

			StringBuilder sb = new StringBuilder(path);
			HttpSession session = request.getSession(false);
			if (session != null) {
				String cookieName = request.getContext().getSessionCookieDescriptor().getUrlCookieName();
				sb.append(";").append(cookieName).append("=").append(session.getId());
			}
			sb.append(query);
			return sb.toString();
		}
		return url;
	}

	@Override
	@Deprecated
	public String encodeUrl(String url) {
		return encodeURL(url);
	}

	@Override
	public String encodeRedirectURL(String url) {
		return encodeURL(url);
	}

	@Deprecated
	@Override
	public String encodeRedirectUrl(String location) {
		return encodeRedirectURL(location);
	}

	/**
	 * Gets the character encoding of the response.
	 * If no character encoding has been set, the default character encoding, which is
	 * ISO-8859-1 (in this case, DEFAULT_HTTP_CHARSET) is returned.
	 */
	@Override
	public String getCharacterEncoding() {
		checkIfFinished();
		loadCharacterEncodingConfiguration();

		String characterEncoding = this.characterEncoding;
		String encoding = characterEncoding;
		if (encoding == null) {
			encoding = DEFAULT_HTTP_CHARSET;
		}

		if (encodingLogger.isLoggable(JeusMessage_WebContainer2._3404_LEVEL)) {
			encodingLogger.log(JeusMessage_WebContainer2._3404_LEVEL, JeusMessage_WebContainer2._3404, encoding);
		}

		return encoding;
	}

	/**
	 * Sets the character encoding of the response.
	 * Ignored once the writer is in use or the buffer has been flushed. The forced-response-encoding setting
	 * is only overridden when no forced encoding is configured or a compatibility property allows it.
	 * @param charset the character set
	 * @jeus.log 3405 ET "[JWS-3405] This response's encoding was set to [{0}]. See Exception StackTrace for more detail:"
	 */
	@Override
	public void setCharacterEncoding(String charset) {
		checkIfFinished();

		if (usingWriter || flushedBuffer) {
			return;
		}

		loadCharacterEncodingConfiguration();

		WebProperties props = getContextProperties();
		if (props.V6_COMPATIABLE_RESPONSE_SET_CHARACTER_ENCODING.value || canIgnoreForcedResponseEncoding()) {
			setCharacterEncodingInternal(charset, true);

			if (contentType != null) {
				String prevContentType = contentType;
				int pos;
				// Everything after "charset=" is replaced by the new name, e.g.
				// "text/html;charset=EUC-KR" with "UTF-8" becomes "text/html;charset=UTF-8"; the
				// header is rewritten only when the value really differs, ignoring case.
				if ((pos = contentType.indexOf(CHARSET_STRING)) >= 0) {
					contentType = contentType.substring(0,
							pos + CHARSET_STRING.length()) + charset;
					if (!prevContentType.equalsIgnoreCase(contentType)) {
						setHeaderInternal(CONTENT_TYPE_STRING, contentType);
					}
				} else {
					// A content type without charset is re-emitted through getContentType, which
					// appends the charset only when the context property enables it.
					setHeaderInternal(CONTENT_TYPE_STRING, getContentType());
				}
			} else if (props.DEFAULT_CONTENT_TYPE.value != null) {
				contentType = props.DEFAULT_CONTENT_TYPE.value + CHARSET_STRING_WITH_SEPARATOR + charset;
				setHeaderInternal(CONTENT_TYPE_STRING, contentType);
			}
		}

		isSetCharacterEncodingCalled = true;

	}

	/**
	 * Gets the content type of the response
	 * @return null if the content type is not defined
	 */
	@Override
	public String getContentType() {
		checkIfFinished();
		loadCharacterEncodingConfiguration();

		String newContentType = contentType;
		WebProperties props = getContextProperties();
		if (props.RESPONSE_HEADER_INCLUDE_CONTENT_TYPE_CHARSET.value) {
			String characterEncoding = this.characterEncoding;
			if (characterEncoding != null && newContentType != null) {
				// "charset" statement parse...
				String charsetName = CHARSET_STRING;
				if (!newContentType.contains(charsetName)) {
					StringBuilder builder = new StringBuilder(newContentType.length() + 16); // 16 is default charset string length
					builder.append(newContentType);
					builder.append(CHARSET_STRING_WITH_SEPARATOR);
					builder.append(characterEncoding);
					newContentType = builder.toString();
				}
			}
		}

		return newContentType;
	}

	/**
	 * Sets the content type. Do not include character encoding.
	 * Call setCharacterEncoding if you want to set character encoding.
	 * If the content type string has charset directive, it will be parsed and used as the character encoding of ServletResponse,
	 * so that setCharacterEncodingInternal method will be called.
	 * Character encoding of contentType will be overridden following servlet specification.
	 * @param contentType content type (including string) without character encoding. If you set this argument to null, Content-Type attribute values will be removed.
	 */
	@Override
	public void setContentType(String contentType) {
		checkIfFinished();

		if (contentType == null) {
			this.contentType = null;
			removeHeader(CONTENT_TYPE_STRING);
			return;
		}
		setContentType(contentType, true);
	}

	/**
	 * calledByAPI separates application calls, which force the encoding and may set
	 * hasSetContentTypeChangedCharacterEncoding, from setLocale's call, which yields to an
	 * explicit setCharacterEncoding. The charset parameter is honoured only before getWriter and
	 * only when forced encoding may be overridden.
	 */
	private void setContentType(String contentType, boolean calledByAPI) {
		assert (contentType != null);

		if (needToIgnore()) {
			return;
		}

		loadCharacterEncodingConfiguration();

		String encoding = null;
		if (!usingWriter) {
			encoding = ContentType.getCharset(contentType);
		}

		if (encoding != null && canIgnoreForcedResponseEncoding()) {
			if (calledByAPI) {
				String prevCharEncoding = this.characterEncoding;
				setCharacterEncodingInternal(encoding, true);
				// The change test ignores case, so "utf-8" to "UTF-8" does not count. If
				// setCharacterEncodingInternal returned early because the buffer was flushed, the
				// encoding is unchanged and the flag stays false.
				if ((prevCharEncoding != null && !prevCharEncoding.equalsIgnoreCase(characterEncoding))
						|| (prevCharEncoding == null && characterEncoding != null)) {
					hasSetContentTypeChangedCharacterEncoding = true;
				}
			} else {
				setCharacterEncodingInternal(encoding, false);
			}
		}

		// Any charset value in the type is rewritten to the effective encoding, keeping later
		// parameters. Example with forced UTF-8 that may not be overridden:
		// "text/html;charset=EUC-KR;x=1" becomes "text/html;charset=UTF-8;x=1".
		int targetIndex = contentType.indexOf(CHARSET_STRING);
		if (targetIndex >= 0 && characterEncoding != null) {
			targetIndex += CHARSET_STRING.length();
			String beforeCharset = contentType.substring(0, targetIndex);
			String afterCharset = contentType.substring(targetIndex);
			int end = afterCharset.indexOf(PARAMETER_IN_HEADER_VALUE_SEPARATOR);
			String otherParameters;
			if (end >= 0) {
				otherParameters = afterCharset.substring(end);
			} else {
				otherParameters = null;
			}

			StringBuilder builder = new StringBuilder(32);
			builder.append(beforeCharset);
			builder.append(characterEncoding);
			if (otherParameters != null) {
				builder.append(otherParameters);
			}
			contentType = builder.toString();
		}

		this.contentType = contentType;
		// The header value comes from getContentType, so it may carry an appended charset that the
		// stored field lacks.
		setHeaderInternal(CONTENT_TYPE_STRING, getContentType());
	}

	/**
	 * Runs at most once per response cycle and only once a request is attached. A Context replaces
	 * both the forced and default encodings even with null; the default falls back to the
	 * context's response character encoding. With no Context the constructor values stay, but the
	 * effective encoding is recomputed unless setCharacterEncoding was already called.
	 */
	private void loadCharacterEncodingConfiguration() {
		if (characterEncodingConfigLoaded) {
			return;
		}

		if (request != null) {
			Context context = request.getContext();
			if (context != null) {
				if (context.getForcedResponseEncoding() != null) {
					this.forcedResponseEncoding = context.getForcedResponseEncoding();
				} else {
					this.forcedResponseEncoding = null;
				}
				if (context.getDefaultResponseEncoding() != null) {
					this.defaultResponseEncoding = context.getDefaultResponseEncoding();
				} else if (context.getResponseCharacterEncoding() != null) {
					this.defaultResponseEncoding = context.getResponseCharacterEncoding();
				} else {
					this.defaultResponseEncoding = null;
				}
			}
			if (!this.isSetCharacterEncodingCalled) {
				if (forcedResponseEncoding != null) {
					this.characterEncoding = forcedResponseEncoding;
				} else {
					this.characterEncoding = defaultResponseEncoding;
				}
			}
			characterEncodingConfigLoaded = true;
		}
	}

	/**
	 * Does nothing after flushBuffer, since bytes already sent used the old encoding. With enforce
	 * false it also defers to an earlier setCharacterEncoding. Both writers and the field are
	 * updated together so stream and writer output agree; FINEST logging records the calling
	 * code's stack.
	 */
	private void setCharacterEncodingInternal(String encoding, boolean enforce) {
		if (flushedBuffer) {
			return;
		}

		if ((!enforce) && isSetCharacterEncodingCalled) {
			return;
		}

		if (encodingLogger.isLoggable(Level.FINEST)) {
			encodingLogger.log(Level.FINEST, JeusMessage_WebContainer2._3405, encoding, new ApplicationCallTrace());
		} else if (encodingLogger.isLoggable(JeusMessage_WebContainer2._3405_LEVEL)) {
			encodingLogger.log(JeusMessage_WebContainer2._3405_LEVEL, JeusMessage_WebContainer2._3405, encoding);
		}

		swriter.setEncoding(encoding);
		cwriter.setEncoding(encoding);
		this.characterEncoding = encoding;
	}

	/**
	 * Checks if the Charset may be overriden through setCharacterEncoding/setContentType/setLocale method
	 */
	private boolean canIgnoreForcedResponseEncoding() {
		if (forcedResponseEncoding == null) {
			// if forced-response-encoding is not set
			return true;
		}

		WebProperties contextProperties = getContextProperties();
		return contextProperties.V6_COMPATIABLE_RESPONSE_FORCED_ENCODING.value;
	}

	@Override
	public void setContentLength(int len) {
		setContentLengthLong(len);
	}

	public long getContentLengthLong() {
		return this.contentLength;
	}

	@Override
	public void setContentLengthLong(long len) {
		checkIfFinished();

		if (len < 0) {
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, JeusMessage_WebContainer2._3610, len,
						new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3660)));
			} else if (logger.isLoggable(JeusMessage_WebContainer2._3610_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3610_LEVEL, JeusMessage_WebContainer2._3610, len);
			}
			return;
		}

		if (needToIgnore()) {
			return;
		}

		contentLength = len;
		setHeaderInternal(CONTENT_LENGTH_STRING, String.valueOf(len));
	}

	public Locale getLocale() {
		return this.locale;
	}

	@Override
	public void setLocale(Locale loc) {
		checkIfFinished();

		if (loc == null) {
			return;
		}

		if (needToIgnore()) {
			return;
		}

		locale = loc;

		WebProperties props = getContextProperties();
		if(props.APPLY_CONTENT_LANGUAGE_HEADER_PROPERLY_WITH_SET_LOCALE.value) {
			String contentLanguage = LocaleUtil.getLanguageCountry(loc);
			setHeaderInternal("Content-Language", contentLanguage);
		}

		if (usingWriter) {
			return;
		}

		loadCharacterEncodingConfiguration();

		// Any explicit choice (a charset in setContentType, setCharacterEncoding, or a forced
		// encoding) wins over the locale mapping.
		if (hasSetContentTypeChangedCharacterEncoding || isSetCharacterEncodingCalled
				|| (forcedResponseEncoding != null)) {
			// we don't change charset property of response,
			// because we don't want to override previous setting
		} else {
			// With a content type (or configured default) the locale rewrites the whole type,
			// which also updates the header; without one only the encoding is changed, and only
			// when the locale maps to a charset.
			String localized_type = getLocalizedContentType(contentType, loc);

			if (localized_type == null) {
				String charset = getMappedCharsetEncoding(loc);
				if (charset != null) {
					setCharacterEncodingInternal(charset, false);
				}
			} else {
				setContentType(localized_type, false);
			}
		}

		if(!props.APPLY_CONTENT_LANGUAGE_HEADER_PROPERLY_WITH_SET_LOCALE.value) {
			String contentLanguage = LocaleUtil.getLanguageCountry(loc);
			setHeaderInternal("Content-Language", contentLanguage);
		}
	}

	/**
	 * Strips all parameters from the type and appends the locale's charset. If the locale mapped
	 * to UTF-8, "text/html;charset=ISO-8859-1" becomes "text/html;charset=UTF-8". With no mapping
	 * the bare type is returned; null only when there is neither a type nor a default.
	 */
	private String getLocalizedContentType(String type, Locale loc) {
		if (type == null) {
			WebProperties props = getContextProperties();
			if (props.DEFAULT_CONTENT_TYPE.value == null) {
				return null;
			} else {
				type = props.DEFAULT_CONTENT_TYPE.value;
			}
		}

		int semi = type.indexOf(PARAMETER_IN_HEADER_VALUE_SEPARATOR);
		if (semi != -1) {
			type = type.substring(0, semi);
		}

		String mappedCharset = getMappedCharsetEncoding(loc);
		if (mappedCharset != null) {
			type += CHARSET_STRING_WITH_SEPARATOR + mappedCharset;
		}

		return type;
	}

	/**
	 * The context mapping is searched by language and by full locale string, e.g. "ko" and
	 * "ko_KR"; CharsetMap is used only when the context gives nothing. The request must be set.
	 */
	private String getMappedCharsetEncoding(Locale loc) {
		String mappedCharset = null;

		Context context = request.getContext();
		if (context != null) {
			mappedCharset = context.getEncoding(loc.getLanguage(), loc.toString());
		}

		if (mappedCharset == null) {
			mappedCharset = CharsetMap.getCharset(loc);
		}

		return mappedCharset;
	}

	/**
	 * Adds the writer's character count to the stream's byte count, so the sum mixes characters
	 * and bytes when both were used.
	 */
	public long getCurrentContentCount() {
		long count = 0;

		if (writer != null) {
			count = writer.getCharCount();
		}

		count += out.getContentCount();
		return count;
	}

	public int getBufferSize() {
		return out.getBufferSize();
	}

	/**
	 * Throws once committed; sizes at or above the warning threshold are logged but applied.
	 */
	@Override
	public void setBufferSize(int size) throws IllegalStateException {
		if (isCommitted()) {
			throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3472));
		}

		if (size >= SET_BUFFER_SIZE_WANRING_THRESHOLD) {
			if (logger.isLoggable(JeusMessage_WebContainer2._3474_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3474_LEVEL, JeusMessage_WebContainer2._3474, size);
			}
		}

		out.setBufferSize(size);
	}

	@Override
	public void flushBuffer() throws IOException {
		checkIfFinished();

		if (sendRedirected) {
			return;
		}
		out.forceFlush();
		flushedBuffer = true;
	}

	@Override
	public boolean isCommitted() {
		return out.isCommitted();
	}

	@Override
	public void reset() throws IllegalStateException {
		checkIfFinished();

		if (isCommitted() || flushedBuffer) {
			throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3473));
		}

		contentLength = -1;
		statusLine.status(HttpServletResponse.SC_OK);
		statusLine.statusMessage(null);
		headers.clear();
		cookies.clear();
		out.reset();
		resetWriters();
		contentType = null;
		locale = jvmDefaultLocale;

		if (forcedResponseEncoding != null) {
			characterEncoding = forcedResponseEncoding;
		} else {
			characterEncoding = defaultResponseEncoding;
		}

		usingWriter = false;
		usingStream = false;
		isSetCharacterEncodingCalled = false;
		hasSetContentTypeChangedCharacterEncoding = false;
		characterEncodingConfigLoaded = false;
	}

	/**
	 * Drops characters held by both encoding writers, keeping writer content in line with the
	 * cleared byte buffer.
	 */
	private void resetWriters() {
		swriter.clear();
		cwriter.clear();
	}

	/**
	 * Keeps status, headers and cookies; unlike reset it is allowed after flushBuffer as long as
	 * the stream has not committed.
	 */
	public void resetBuffer() throws IllegalStateException {
		checkIfFinished();

		if (isCommitted()) {
			throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3452));
		}
		resetWriters();
		out.resetContent();
	}

	/**
	 * Container path: no finish check and no writer/stream exclusivity check, and usingStream is
	 * not set; only the char writer's encoding is synchronised.
	 */
	public WebServerOutputStream getOutputStreamInternal() {
		if (usingStream) {
			return out;
		}

		String encoding = getCharacterEncoding();
		assert (encoding != null);
		cwriter.setEncoding(encoding);
		out.setCharWriter(cwriter);
		return out;
	}

	@Override
	public WebServerOutputStream getOutputStream() {
		checkIfFinished();

		final WebProperties properties = PropertyUtil.getContextPropertiesFromCurrentThread();

		if (usingStream) {
			return out;
		}

		Object threadLocal = ExecutionContext.getExecutionContext().get(CHECK_OUTPUT_STREAM_AND_WRITER_CONTEXT_NAME);
		Boolean checkingBypass = (Boolean) threadLocal;
		if (((checkingBypass != null && checkingBypass) || !properties.ALLOW_GETWRITER_AND_GETOUTPUTSTREAM.value) && usingWriter) {
			throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3426));
		}

		String encoding = getCharacterEncoding();
		assert (encoding != null);
		cwriter.setEncoding(encoding);
		out.setCharWriter(cwriter);
		usingStream = true;

		if (logger.isLoggable(JeusMessage_WebContainer2._3609_LEVEL)) {
			logger.log(JeusMessage_WebContainer2._3609_LEVEL, JeusMessage_WebContainer2._3609, encoding, cwriter.getEncoding());
		}

		return out;
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		checkIfFinished();

		final WebProperties properties = PropertyUtil.getContextPropertiesFromCurrentThread();

		if (writer != null) {
			return writer;
		}

		// nio and servlet async does not support getOutputStream and getWriter together
		if (!(!out.isNonblockingMode() && properties.ALLOW_GETWRITER_AND_GETOUTPUTSTREAM.value)) {
			if (usingStream) {
				throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3427));
			}
		}

		writer = new ServletPrintWriter(swriter);

		String encoding = getCharacterEncoding();
		assert (encoding != null);
		swriter.setEncoding(encoding);

		// Must run before usingWriter is set, or setCharacterEncoding would return early. It pins
		// ISO-8859-1 and marks the encoding as explicitly set, so later locale changes cannot
		// alter it.
		if (characterEncoding == null) {
			setCharacterEncoding(DEFAULT_HTTP_CHARSET);
		}
		usingWriter = true;

		if (logger.isLoggable(JeusMessage_WebContainer2._3609_LEVEL)) {
			logger.log(JeusMessage_WebContainer2._3609_LEVEL, JeusMessage_WebContainer2._3609, encoding, swriter.getEncoding());
		}

		return writer;
	}

	@Override
	public void sendError(int sc) throws IOException {
		sendError(sc, null);
	}

	@Override
	public void sendError(int sc, String msg) throws IOException {
		checkIfFinished();
		internalSendError(sc, msg, null);
	}

	/**
	 * Unlike the two-argument form, this one does not call checkIfFinished.
	 */
	public void sendError(int sc, String msg, Throwable t) throws IOException {
		internalSendError(sc, msg, t);
	}

	/**
	 * Throws once committed. With no Context the generated page is written at once; a 500 with the
	 * force-flush property flushes what is buffered and closes. Otherwise a configured error page
	 * is looked up, except while already on one, and every remaining path ends by flushing and
	 * closing.
	 */
	private void internalSendError(int sc, String msg, Throwable t) throws IOException {
		if (isCommitted()) {
			throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3470));
		}

		errorSent = true;

		statusLine.status(sc);

		// change the flow to display the error message immediately
		// if context = null
		Context context = request.getContext();
		if (context == null) {
			sendHtmlErrorPage(sc, msg, t);
			flushBuffer();
			close();
			return;
		}

		WebProperties properties = PropertyUtil.getContextPropertiesFromCurrentThread();
		if (sc == HttpServletResponse.SC_INTERNAL_SERVER_ERROR && properties.FORCE_FLUSH_BUFFER_WHEN_INTERNAL_SERVER_ERROR.value) {
			setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			getOutputStream().forceFlush();
			close();
			return;
		}

		String path = null;
		if (!isErrorPage) {
			path = context.getErrorPage(String.valueOf(sc), t);
		}
		if (path != null) {
			isErrorPage = true;
			RequestDispatcherImpl rd = context.getRequestDispatcher(path);
			// set attributes in error handling
			request.setAttribute("jeus.servlet.filter.DISPATCHER_TYPE", DispatcherType.ERROR);
			// for filter dispatching
			request.setAttribute("jeus.servlet.filter.DISPATCHER_REQUEST_PATH", rd.getPath());

			request.setAttribute("javax.servlet.error.status_code", sc);
			if (t != null) {
				Class<?> typeAttr;
				Throwable throwableAttr;
				String msgAttr;
				// A ServletException with a root cause reports the cause instead. E.g. one
				// wrapping a NullPointerException sets the exception_type to the
				// NullPointerException class and the message to that exception's message, not msg.
				if (t instanceof ServletException) {
					Throwable t2 = ((ServletException) t).getRootCause();
					if (t2 != null) {
						typeAttr = t2.getClass();
						throwableAttr = t2;
						msgAttr = t2.getMessage();
					} else {
						typeAttr = t.getClass();
						throwableAttr = t;
						msgAttr = msg;
					}
				} else {
					typeAttr = t.getClass();
					throwableAttr = t;
					msgAttr = msg;
				}
				request.setAttribute("javax.servlet.error.exception_type", typeAttr);
				request.setAttribute("javax.servlet.error.exception", throwableAttr);
				request.setAttribute("javax.servlet.error.message", msgAttr);
			} else {
				request.setAttribute("javax.servlet.error.message", msg);
			}
			request.setAttribute("javax.servlet.error.request_uri", request.getRequestURI());

			String servletName = null;
			ExecutionWrapper wrapper = request.getExecutionWrapper();
			if (wrapper != null) {
				servletName = wrapper.getName();
				if (servletName != null) {
					request.setAttribute("javax.servlet.error.servlet_name", servletName);
				}
			}
			// reset clears headers and the cookie list and restores 200, so the Set-Cookie values
			// are saved first and put back, and the status is set again. If reset or the forward
			// throws IllegalStateException, e.g. after flushBuffer, the error page is included
			// into the current response instead.
			try {
				// When forwarding, keep the Set-Cookie headers added before the reset.
				List<String> setCookieValues = headers.get(SET_COOKIE_STRING);
				reset();
				statusLine.status(sc);
				if(setCookieValues != null) {
					headers.put(SET_COOKIE_STRING, setCookieValues);
				}
				rd.forward(request, this);
			} catch (IllegalStateException ise) {
				try {
					rd.include(request, this);
				} catch (ServletException se) {
					sendHtmlErrorPage(sc, msg, t);
				}
			} catch (ServletException se) {
				sendHtmlErrorPage(sc, msg, t);
			}
		} else {
			sendHtmlErrorPage(sc, msg, t);
		}

		// After a redirect flushBuffer does nothing, but close still runs.
		flushBuffer(); // out to the client
		close();
	}

	/**
	 * resetBuffer discards the previous body and throws once committed. A container-wide default
	 * error page is sent as raw bytes; otherwise the generated page is encoded and declared in the
	 * current encoding. Stack traces are added only when enabled (by the Context, or by the
	 * container when there is none) and a throwable exists.
	 */
	protected void sendHtmlErrorPage(int sc, String msg, Throwable t) throws IOException {
		resetBuffer();

		byte[] defaultErrorPage = webContainerMngr.getWebContainerDescriptor().getDefaultErrorPage();
		if (defaultErrorPage != null) {
			setContentType("text/html");
			sendBodyText(defaultErrorPage);
			return;
		}

		setContentType("text/html" + CHARSET_STRING_WITH_SEPARATOR + getCharacterEncoding());

		boolean attachStacktraceOnError;
		if (request.getContext() != null) {
			attachStacktraceOnError = request.getContext().isAttachStacktrace();
		} else {
			attachStacktraceOnError = webContainerMngr.isAttachStacktraceOnError();
		}

		msg = replaceScriptStart(msg);
		StringBuilder buf = getPartialHtmlBody(sc, msg);

		if (!attachStacktraceOnError || t == null) {
			buf.append("\t\t</TABLE>" + "\r\n");
			buf.append("\t</BODY>" + "\r\n</HTML>");
			sendBodyText(buf.toString());
			return;
		}

		sendErrorText(buf.toString(), t);
	}

	/**
	 * A second redirect is ignored, a committed response throws, and a null location does nothing.
	 * The Context's redirect strategy takes precedence, with any failure wrapped in
	 * IllegalStateException; otherwise the location is made absolute unless relative Location
	 * headers are enabled.
	 */
	public void sendRedirectInternal(String location, int statusCode) throws IOException {
		if (sendRedirected) {
			return;
		}

		if (isCommitted()) {
			throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3469));
		}

		if (location == null) {
			return;
		}

		if (request.getContext() != null) {
			RedirectStrategy redirectStrategy = request.getContext().getRedirectStrategy();
			if (redirectStrategy != null) {
				try {
					location = redirectStrategy.makeRedirectURL(request, location);
				} catch (Exception e) {
					throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3149), e);
				}
			} else {
				if (!getContextProperties().USE_RELATIVE_URI_LOCATION_HEADER.value) {
					location = makeAbsolute(location);
				}
			}
		} else {
			if (!getContextProperties().USE_RELATIVE_URI_LOCATION_HEADER.value) {
				location = makeAbsolute(location);
			}
		}

		// if user sets this handling to true, raw string value of query string shall be URLEncode
		WebProperties prop = getContextProperties();
		if (prop.SET_PERCENT_ENCODING_IN_LOCATION_HEADER_WHEN_REDIRECT_RESPONSE.value) {
			location = convertLocationHeaderQueryStringToURLEncodedString(location);
		}

		// reset the response
		out.reset();
		swriter.clear();
		cwriter.clear();

		request.postProcessSession();
		// Status and content type are set before sendRedirected becomes true, because needToIgnore
		// would drop them afterwards.
		setStatus(statusCode);
		setContentType("text/html");
		setHeaderInternal("Location", location);

		StringBuilder buf = new StringBuilder();
		buf.append("<head><title>");
		String message = JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3661);
		buf.append(message);
		buf.append("</title>");
		buf.append(
				"<!--style> <H1 {font-family:Courier,Tahoma,Arial,sans-serif;color:white;background-color:#525D76;font-size:22px;} H2 {font-family:Courier,Tahoma,Arial,sans-serif;color:white;background-color:#525D76;font-size:16px;} H3 {font-family:Courier,Tahoma,Arial,sans-serif;color:white;background-color:#525D76;font-size:14px;} BODY {font-family:Courier,Tahoma,Arial,sans-serif;color:black;background-color:white;} B {font-family:Courier,Tahoma,Arial,sans-serif;color:white;background-color:#525D76;} P {font-family:Courier,Tahoma,Arial,sans-serif;background:white;color:black;font-size:12px;}A {color : black;}A.name {color : black;}HR {color : #525D76;}></style-->"
						+ "\r\n");
		buf.append("</head>" + "\r\n");
		buf.append("<body><h1>").append(message).append("</h1>" + "\r\n");
		buf.append(message);
		// The link is HTML-escaped so quotes or angle brackets in the location cannot end the href
		// attribute.
		buf.append(" <a href=\"").append(htmlEscape(location));
		buf.append("\">here</a>.<p>" + "\r\n");
		buf.append("</body>" + "\r\n");
		sendBodyText(buf.toString());
		close();
		sendRedirected = true;
	}

	/**
	 * Runs only when there is a '?' and any '#' follows it; otherwise the location is returned as
	 * is. Each value is turned back into bytes in the request's query encoding and percent-encoded
	 * byte for byte, e.g. with UTF-8 "é" becomes "%C3%A9" and a space becomes "+". Keys are not
	 * encoded, "%00" is dropped, and every occurrence of the raw query text is replaced.
	 */
	private String convertLocationHeaderQueryStringToURLEncodedString(String location) {
		int question = location.indexOf("?");
		int fragment = location.indexOf("#");
		String queryFromLocation = null;
		try {
			if (question == -1) {
				return location;
			} else if (fragment != -1 && fragment > question) {
				queryFromLocation = location.substring(question + 1, fragment);
			} else if (fragment != -1) {
				return location;
			} else {
				queryFromLocation = location.substring(question + 1);
			}

			byte[] target = queryFromLocation.getBytes(request.getRequestEncodingPolicy().getQueryEncoding());
			RequestParameterMap rMap = new RequestParameterMap(request.getRequestEncodingPolicy());
			RequestUtil.processQueryString(target, rMap);
			Set<String> k = rMap.keySet();
			Iterator<String> iter = k.iterator();
			StringBuilder queryBuilder = new StringBuilder();
			while (iter.hasNext()) {
				String key = iter.next();
				String[] values = rMap.getValues(key);
				for (int i = 0; i < values.length; i++) {
					String value = values[i];
					String realVaule = new String(value.getBytes(request.getRequestEncodingPolicy().getQueryEncoding()), DEFAULT_HTTP_CHARSET);
					String encodedValue = URLEncoder.encode(realVaule, DEFAULT_HTTP_CHARSET);
					queryBuilder.append(key);
					queryBuilder.append("=");
					queryBuilder.append(encodedValue);
					queryBuilder.append("&");
				}
				// Trims the '&' left after the final key's last value, so "a=1&b=2&" becomes
				// "a=1&b=2".
				if (!iter.hasNext()) {
					// if there is no next left, remove last "&'
					queryBuilder.setLength(queryBuilder.length() - 1);
				}
			}
			String str = new String(queryBuilder);
			String encodedQuery = str.replace("%00", "");
			location = location.replace(queryFromLocation, encodedQuery);
		} catch (UnsupportedEncodingException e) {
		}

		return location;
	}

	/**
	 * @see HttpServletResponse#sendRedirect
	 */
	@Override
	public void sendRedirect(String location) throws IOException {
		checkIfFinished();
		sendRedirectInternal(location, HttpServletResponse.SC_FOUND);
	}

	/**
	 * Sets Content-Length to the byte count and writes directly to out; on IllegalStateException
	 * it writes through getOutputStream instead.
	 */
	private void sendBodyText(byte[] text) throws IOException {
		try {
			setContentLength(text.length);
			out.write(text);
		} catch (IllegalStateException ise) {
			// if response has been commited, can not call setContentLength
			ServletOutputStream out = getOutputStream();
			out.write(text);
		}
	}

	/**
	 * Encodes with the current encoding, or the platform default if the name is unsupported, and
	 * sets Content-Length to the byte count; e.g. three Korean characters in UTF-8 give 9 bytes.
	 */
	private void sendBodyText(String s) throws IOException {
		byte[] b;
		try {
			b = s.getBytes(getCharacterEncoding());
		} catch (UnsupportedEncodingException uee) {
			b = s.getBytes();
		}
		setContentLength(b.length);
		out.write(b);
	}

	/**
	 * The page is assembled in sw and printed once through a new print writer. tempsw captures
	 * each stack trace, both '<' and '>' are escaped, and it is cleared for reuse. Sections are
	 * the error itself, a ServletException's root cause, and that root cause's own cause when it
	 * is a JasperException; the IllegalStateException path rebuilds it through a second writer
	 * without the Jasper section.
	 */
	private void sendErrorText(String s, Throwable t) throws IOException {
		ServletPrintWriter pw = new ServletPrintWriter(swriter);
		JeusStackTraceWriter sw = new JeusStackTraceWriter(swriter);
		JeusStackTraceWriter tempsw = new JeusStackTraceWriter(swriter);
		String msg;

		swriter.setEncoding(getCharacterEncoding());
		try {
			sw.write(s);
			sw.write("<TR><TD ALIGN=RIGHT VALIGN=TOP BGCOLOR=#F0F0F0><B>error dump</B></TD><TD><PRE>\n");
			t.printStackTrace(tempsw);
			msg = tempsw.getString();
			msg = replaceScriptStart(msg);
			msg = replaceScriptEnd(msg);
			sw.write(msg);
			tempsw.clear();
			sw.write("</PRE></TD></TR>\n");
			if (t instanceof ServletException) {
				// cause of the error
				Throwable root = ((ServletException) t).getRootCause();
				if (root != null) {
					sw.write("<TR><TD ALIGN=RIGHT VALIGN=TOP BGCOLOR=#F0F0F0><B>root cause</B></TD><TD><PRE>\n");
					root.printStackTrace(tempsw);
					msg = tempsw.getString();
					msg = replaceScriptStart(msg);
					msg = replaceScriptEnd(msg);
					sw.write(msg);
					tempsw.clear();
					sw.write("</PRE></TD></TR>\n");
				}
				// if the root cause is a JasperException, dump its cause too
				if (root instanceof JasperException) {
					Throwable cause = ((JasperException) root).getRootCause();
					if (cause != null) {
						sw.write("<TR><TD ALIGN=RIGHT VALIGN=TOP BGCOLOR=#F0F0F0><B>cause</B></TD><TD><PRE>\n");
						cause.printStackTrace(tempsw);
						msg = tempsw.getString();
						msg = replaceScriptStart(msg);
						msg = replaceScriptEnd(msg);
						sw.write(msg);
						tempsw.clear();
						sw.write("</PRE></TD></TR>\n");
					}
				}
			}
			sw.write("</TABLE>\n");
			sw.write("</BODY></HTML>\n");
			msg = sw.getString();
			pw.println(msg);
			pw.flush();
		} catch (IllegalStateException ise) {
			PrintWriter pw2 = new ServletPrintWriter(swriter);
			sw.write(s);
			sw.write("<TR><TD ALIGN=RIGHT VALIGN=TOP BGCOLOR=#F0F0F0><B>error dump</B></TD><TD><PRE>\n");
			t.printStackTrace(tempsw);
			msg = tempsw.getString();
			msg = replaceScriptStart(msg);
			msg = replaceScriptEnd(msg);
			sw.write(msg);
			tempsw.clear();
			sw.write("</PRE></TD></TR>\n");
			if (t instanceof ServletException) {
				Throwable root = ((ServletException) t).getRootCause();
				if (root != null) {
					sw.write("<TR><TD ALIGN=RIGHT VALIGN=TOP BGCOLOR=#F0F0F0><B>root cause</B></TD><TD><PRE>\n");
					root.printStackTrace(tempsw);
					msg = tempsw.getString();
					msg = replaceScriptStart(msg);
					msg = replaceScriptEnd(msg);
					sw.write(msg);
					tempsw.clear();
					sw.write("</PRE></TD></TR>\n");
				}
			}
			sw.write("</TABLE>\n");
			sw.write("</BODY></HTML>\n");
			msg = sw.getString();
			pw2.println(msg);
			pw2.flush();
		}
	}

	/**
	 * The stream is closed first, then the print writer if getWriter created one.
	 */
	protected void close() throws IOException {
		if (out != null) {
			out.close();
		}

		if (writer != null) {
			writer.close();
		}
	}

	/**
	 * Only the first non-null target in the order writer, swriter, cwriter, out is reopened.
	 * swriter is assigned in the constructor, so when no print writer exists it is the one
	 * reopened.
	 */
	public final void unclose() {
		if (writer != null) {
			writer.unclose();
		} else if (swriter != null) {
			swriter.unclose();
		} else if (cwriter != null) {
			cwriter.unclose();
		} else if (out != null) {
			out.unclose();
		}
	}

	/**
	 * Same object as getSocket, typed as Object.
	 */
	public Object getConnection() {
		return socket;
	}

	/**
	 * Escapes only '<', e.g. "a<b>" becomes "a&lt;b>"; null and strings without '<' are returned
	 * unchanged.
	 */
	private String replaceScriptStart(String msg) {
		if (msg != null && msg.contains("<")) {
			StringTokenizer tok = new StringTokenizer(msg, "<", true);
			StringBuilder buf = new StringBuilder();
			while (tok.hasMoreTokens()) {
				String token = tok.nextToken();
				if (token.equals("<")) {
					buf.append("&lt;");
				} else {
					buf.append(token);
				}
			}
			return buf.toString();
		} else {
			return msg;
		}
	}

	/**
	 * Escapes the five HTML-significant characters for use inside a quoted attribute; value must
	 * not be null.
	 */
	private static String htmlEscape(String value) {
		StringBuilder buf = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				buf.append("&amp;");
				break;
			case '<':
				buf.append("&lt;");
				break;
			case '>':
				buf.append("&gt;");
				break;
			case '"':
				buf.append("&quot;");
				break;
			case '\'':
				buf.append("&#39;");
				break;
			default:
				buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * Counterpart of replaceScriptStart for '>'; stack traces pass through both so no tag
	 * survives.
	 */
	private String replaceScriptEnd(String msg) {
		if (msg == null || !msg.contains(">")) {
			return msg;
		}
		StringTokenizer tok = new StringTokenizer(msg, ">", true);
		StringBuilder buf = new StringBuilder();
		while (tok.hasMoreTokens()) {
			String token = tok.nextToken();
			if (token.equals(">")) {
				buf.append("&gt;");
			} else {
				buf.append(token);
			}
		}
		return buf.toString();
	}

	/**
	 * With the property on, the request's protocol is written into the stored status line, so the
	 * change remains for later calls.
	 */
	public StatusLine getStatusLine() {
		WebProperties props = PropertyUtil.getContextPropertiesFromCurrentThread();
		if (props.USE_HTTP_REQUEST_VERSION_FOR_RESPONSE.value) {
			String requestProtocol = request.getProtocol();
			if (requestProtocol != null) {
				statusLine.protocol(requestProtocol);
			}
		}
		return statusLine;
	}

	/**
	 * Returns without action unless both the auth context and the message info were set. An
	 * AuthException becomes a JeusRuntimeException, as does any result other than SUCCESS or
	 * SEND_SUCCESS.
	 */
	public void secureResponse() {
		if (authContext == null || messageInfo == null) {
			return;
		}

		AuthStatus status;
		try {
			status = authContext.secureResponse(messageInfo, null);
		} catch (AuthException e) {
			throw new JeusRuntimeException(e);
		}

		if (status == AuthStatus.SUCCESS || status == AuthStatus.SEND_SUCCESS) {
			return;
		}

		throw new JeusRuntimeException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3108));
	}

	/**
	 * A SocketException is rethrown only when the stream target is an intermediary; otherwise it
	 * is swallowed and finished stays true. Cleanup runs in every case, with the flush result
	 * deciding whether the stream is finished.
	 */
	public boolean finish() throws IOException {
		boolean finished = true;
		try {
			if (out != null) {
				finished = out.finalFlush();
			}
		} catch (SocketException se) {
			if (out.isTargetIntermediary()) {
				throw se;
			}
		} finally {
			cleanUpOutputStream(finished);
		}
		return finished;
	}

	/**
	 * When no length was set, the bytes actually written are recorded for getResponseInfo;
	 * out.finish is called only for a completed final flush.
	 */
	void cleanUpOutputStream(boolean finished) {
		if (out != null) {
			if (contentLength == -1) {
				contentLength = out.getContentCount();
			}
			if (finished) {
				out.finish();
			}
		}
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * Builds a log description from the remote address, port, servlet class ("unknown" without an
	 * execution wrapper) and contentLength, which may still be -1.
	 */
	protected String getResponseInfo() {
		ExecutionWrapper wrapper = request.getExecutionWrapper();
		String servletName = "unknown";
		if (wrapper != null) {
			servletName = wrapper.getClassName();
		}
		StringBuilder builder = new StringBuilder();
		builder.append("response to ").append(request.getRemoteAddr()).append(":").append(request.getRemotePort())
				.append(". servlet = ").append(servletName).append(", contentLength = ").append(contentLength);
		return builder.toString();
	}

	/**
	 * Exposes the header map itself, so changes made through it bypass every check above.
	 */
	public Map<String, List<String>> getHeaders() {
		return headers;
	}

	public boolean errorSent() {
		return errorSent;
	}

	/**
	 * Uses the Context's properties when the request has a Context, otherwise the container's; the
	 * request must be set.
	 */
	private WebProperties getContextProperties() {
		Context context = request.getContext();
		if (context != null) {
			return context.getContextProperties();
		} else {
			return webContainerMngr.getContainerProperties();
		}
	}

	/**
	 * Rewriting is refused for null or fragment-only locations, without a session, when the
	 * session id came from a cookie, or when the request does not force URL rewriting; only then
	 * are the URL parts compared.
	 */
	private boolean isEncodeable(String location) {

		if (location == null) {
			return false;
		}

		if (location.startsWith("#")) {
			return false;
		}

		HttpSession session = request.getSession(false);
		if (session == null) {
			return false;
		}

		if (request.isRequestedSessionIdFromCookie()) {
			return false;
		}

		if (!request.forceURLRewriting()) {
			return false;
		}

		return doIsEncodeable(session, location);
	}

	private boolean doIsEncodeable(HttpSession session, String location) {

		Context context = request.getContext();
		// Check if this is a sharedsession context
		if (context != null && context.isSessionShared()) {
			return true;
		}

		URL url;
		try {
			url = new URL(location);
		} catch (MalformedURLException e) {
			return false;
		}

		if (!request.getScheme().equalsIgnoreCase(url.getProtocol())) {
			return false;
		}

		if (!request.getServerName().equalsIgnoreCase(url.getHost())) {
			return false;
		}

		int serverPort = request.getServerPort();
		int urlPort = url.getPort();
		if (urlPort == -1) {
			if ("https".equals(url.getProtocol())) {
				urlPort = 443;
			} else {
				urlPort = 80;
			}
		}

		if (serverPort != urlPort) {
			return false;
		}

		String contextPath = null;
		if (context != null) {
			contextPath = context.getContextPath();
		}

		if (contextPath != null) {
			String file = url.getFile();
			if (file == null || !file.startsWith(contextPath)) {
				return false;
			}

			String tok = request.getContext().getSessionCookieDescriptor().getUrlCookieName();
			if (file.contains(";" + tok + "=" + session.getId())) {
				return false;
			}
		}

		return true;
	}

	public String makeAbsolute(String location) {
		if (location == null) {
			return location;
		}
		boolean leadingSlash = location.startsWith("/");
		if (location.startsWith("//")) {
			StringBuilder redirectURL = new StringBuilder();
			String scheme = request.getScheme();
			redirectURL.append(scheme); // scheme
			redirectURL.append(':');
			redirectURL.append(location);
			return redirectURL.toString();
		} else if (leadingSlash || !hasScheme(location)) {
			StringBuilder redirectURL = new StringBuilder();

			String scheme = request.getScheme();
			String hostName = request.getServerName();
			int portInt = request.getServerPort();

			HostInfo hostInfo = new HostInfo(hostName, portInt);

			try {
				redirectURL.append(scheme).append("://");
				// use composeServerAddress for a non-default port of http/https,
				// otherwise the host name only
				if ((scheme.equals("http") && portInt != 80) || (scheme.equals("https") && portInt != 443)) {
					redirectURL.append(hostInfo.composeServerAddress());
				} else {
					redirectURL.append(hostName);
				}
				if (!leadingSlash) {
					String relativePath = request.getDecodedRequestURI();

					// Without a decoded URI the base directory becomes "", so "next.jsp" resolves
					// to "/next.jsp" on the host.
					if (relativePath == null) {
						relativePath = "/";
					}

					int pos = relativePath.lastIndexOf('/');
					relativePath = relativePath.substring(0, pos);

					redirectURL.append(relativePath).append('/');
				}
				redirectURL.append(location);
			} catch (Exception e) {
				throw new IllegalArgumentException(location);
			}
			return redirectURL.toString();
		} else {
			return location;
		}
	}

	/**
	 * Scans leading scheme characters up to the first ':'; true only when the ':' has at least one
	 * character before it, so "mailto:x" is true, ":x" false and "page.jsp" false.
	 */
	private boolean hasScheme(String uri) {
		int len = uri.length();
		for (int i = 0; i < len; i++) {
			char c = uri.charAt(i);
			if (c == ':') {
				return i > 0;
			} else if (!RequestUtil.isSchemeChar(c)) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Read by secureResponse together with the auth context; either being null disables it.
	 */
	public void setMessageInfo(MessageInfo messageInfo) {
		this.messageInfo = messageInfo;
	}

	public void setAuthContext(ServerAuthContext authContext) {
		this.authContext = authContext;
	}

	/**
	 * Reads the context properties of the current thread, so the check can be disabled per
	 * context; otherwise any call after clearing throws IllegalStateException.
	 */
	protected final void checkIfFinished() {
		final WebProperties webProperties = PropertyUtil.getContextPropertiesFromCurrentThread();
		if(!webProperties.DISABLE_REQUEST_FINISH_CHECK.value) {
			if (finished) {
				throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3071));
			}
		}
	}

	/**
	 * The socketReused argument is not used; the call only marks the response finished.
	 */
	public void clearing(boolean socketReused) {
		finished = true;
	}

	public boolean isUsingWriter() {
		return usingWriter;
	}

	public Supplier<Map<String, String>> getTrailerFields() {
		return trailerFieldsSupplier;
	}

	/**
	 * Rejected once committed or when the request's protocol version value is below 11; the
	 * supplier is stored as given.
	 */
	public void setTrailerFields(Supplier<Map<String, String>> supplier) {
		if (isCommitted() || this.request.getProtocolVersion().getValue() < 11) {
			throw new IllegalStateException("committed : " + isCommitted() + "protocol version : " + this.request.getProtocolVersion());
		}
		this.trailerFieldsSupplier = supplier;
	}

	/**
	 * Before commit any protocol version value of 11 or more is accepted. After commit trailers
	 * need a chunked Transfer-Encoding header, or a version value of 20 with no Transfer-Encoding
	 * header.
	 */
	public boolean isTrailerFieldsSupported() {
		if (request.getProtocolVersion().getValue() < 11) {
			return false;
		}
		if (!isCommitted()) {
			return true;
		}
		String chunked = this.getHeader("Transfer-Encoding");
		if (chunked == null && this.request.getProtocolVersion().getValue() == 20) {
			return true;
		}
		if (chunked == null) {
			return false;
		}
		return chunked.equalsIgnoreCase("chunked");
	}
}
