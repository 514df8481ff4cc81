/*
 * Represents one HTTP request inside the servlet container and implements HttpServletRequest by
 * reading a shared RequestHeader, the connection's ServletSocket and a RequestPath parsed from the
 * decoded URI. processCommonRequest must run first: it rejects or decodes the URI, picks the
 * Context, and builds the RequestEncodingPolicy and RequestParameterMap that the encoding, query
 * and parameter methods dereference without null checks. Most other values, such as the content
 * type, cookies, remote and server host data, query and body parameters and the multipart
 * processor, are computed on first use and cached in fields guarded by done flags. Sessions go
 * through a ServletRequestSession, role and login checks through ServletSecurity and
 * WebModuleSecurityUtil, and async and upgrade state changes are reported to the socket. clearing
 * marks the request finished so guarded calls then throw IllegalStateException, and finish deletes
 * uploaded parts and drains the unread body.
 */
package jeus.servlet.engine;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.security.auth.Subject;
import javax.security.auth.message.AuthException;
import javax.security.jacc.WebRoleRefPermission;
import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.MultipartConfigElement;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestAttributeEvent;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletMapping;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;
import javax.servlet.http.PushBuilder;

import jeus.cdi.context.servlet.async.AsyncServletContextActivator;
import jeus.security.base.SecurityCommonService;
import jeus.security.container.web.ServletSecurity;
import jeus.security.resource.RolePermission;
import jeus.security.spi.SecurityInstaller;
import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connection.ListenerSocket;
import jeus.servlet.connection.SSLSupport;
import jeus.servlet.connection.unified.http2.Http2StreamSocket;
import jeus.servlet.cookie.CookieHeader;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.io.ServletInputStreamImpl;
import jeus.servlet.engine.mapper.HttpServletMappingImpl;
import jeus.servlet.engine.mapper.MapperResult;
import jeus.servlet.engine.multipart.Multipart;
import jeus.servlet.engine.multipart.ProgressListener;
import jeus.servlet.engine.multipart.SizeException;
import jeus.servlet.engine.request.RequestParameterMap;
import jeus.servlet.engine.request.RequestPath;
import jeus.servlet.exception.HttpRuntimeException;
import jeus.servlet.exception.HttpServletException;
import jeus.servlet.filter.LoginInfo;
import jeus.servlet.http.CaseInsensitiveHeaderNameMap;
import jeus.servlet.http.WebConnectionImpl;
import jeus.servlet.http.util.ContentType;
import jeus.servlet.listener.ListenerManager;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.servlet.logger.AccessLogger;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.logger.message.JeusMessage_WebContainer4;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.servlet.security.WebModuleSecurityUtil;
import jeus.servlet.session.ServletRequestSession;
import jeus.servlet.util.ByteString;
import jeus.servlet.util.CookieUtil;
import jeus.servlet.util.FileUtil;
import jeus.servlet.util.IOUtil;
import jeus.servlet.util.LocaleUtil;
import jeus.servlet.util.PathUtil;
import jeus.servlet.util.RequestUtil;
import jeus.servlet.util.TimeUtil;
import jeus.servlet.webtob.WebConnectionWebtoB;
import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.util.ExecutionContext;
import jeus.util.HostInfo;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_Security;
import jeus.util.net.NetworkConstants;
import jeus.util.properties.JeusProperties;

/**
 * Abstract base of the request types; subclasses supply readRequest and may override the protected
 * hooks such as getInnerServerPort and prepareProtocolAction.
 */
@SuppressWarnings("unchecked")
public abstract class HttpServletRequestImpl implements HttpServletRequest, Serializable {
	/** Update serialVersionUID when the serialized form is changed. */
	private static final long serialVersionUID = 70L;

	/**
	 * Used as the byte bridge for re-decoding: text that was decoded one byte per character is
	 * turned back into bytes with this charset and then decoded again with the target encoding. It
	 * is also the last fallback URL encoding.
	 */
	public static final String DEFAULT_HTTP_CHARSET = "ISO-8859-1";

	/**
	 * Compared with equals in modifyServletInputStreamToBufferedInputStream, so a Content-Type
	 * carrying parameters such as a charset does not match this value.
	 */
	public static final String CONTENT_TYPE_FORM_URLENCODED = "application/x-www-form-urlencoded";

	public static final String[] PROTOCOL_ARRAY = {"", "HTTP/0.9", "HTTP/1.0", "HTTP/1.1", "HTTP/2"};

	// for logging
	protected static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.request");
	protected static final JeusLogger multipartLogger = ServletLoggers.getLogger("jeus.servlet.engine.request.multipart");
	protected static final JeusLogger asyncLogger = ServletLoggers.getLogger("jeus.servlet.async");
	private static final JeusLogger encodingLogger = ServletLoggers.getLogger("jeus.servlet.encoding");

	/**
	 * Header read by getHostHeaderAsHostInfo to derive the server name and port.
	 */
	private static final String HOST_HEADER_NAME = "Host";
	/**
	 * processCommonRequest puts the decoded URI under this name directly into the attributes map,
	 * so no attribute listener is notified for it.
	 */
	private static final String DECODED_REQUEST_URI_ATTR_NAME = "jeus.servlet.request.decodedRequestURI";
	/**
	 * Key looked up in the current thread's ExecutionContext by getMultipartProcessor; a missing
	 * value means no multipart configuration applies to the running servlet.
	 */
	static final String MULTIPART_CONFIG_CONTEXT_NAME = "jeus.servlet.request.multipart-config";
	/**
	 * Read only when the multipart processor is first built, so a listener set as a request
	 * attribute after that point is not attached.
	 */
	private static final String MULTIPART_PROGRESS_LISTENER_ATTR_NAME = "jeus.servlet.engine.multipart.ProgressListener";

	/**
	 * Single source for method, protocol, URIs, query string, headers and content length; the
	 * setters in this class write back into its byte strings, so getters always see the latest
	 * value.
	 */
	protected final RequestHeader requestHeader;
	protected final transient WebContainerManager webContainerManager;
	/**
	 * Plain HashMap with no synchronization; clearing empties it without firing removal events.
	 */
	protected final Map<String, Object> attributes = new HashMap<>();

	/**
	 * Read once from the container manager in the constructor; when non-null it takes precedence
	 * over defaultRequestUrlEncoding in getRequestUrlEncoding.
	 */
	private final String forcedRequestUrlEncoding;
	private final String defaultRequestUrlEncoding;

	/**
	 * URI parse results.
	 * <p>
	 * It is created when a request is sent to Container. it is used to find a
	 * {@link Context} combined with host and context-path.
	 * </p>
	 */
	protected RequestPath requestPath;

	/**
	 * Cached Content-Type; isContentTypeHeaderChecked records that the header was already read, so
	 * a missing header is not looked up again.
	 */
	protected String contentType;

	/**
	 * Filled in by decodeRequestURI, so it stays null until processCommonRequest has decoded the
	 * URI; it is handed to the encoding policy as the body charset candidate.
	 */
	protected String charsetResolvedFromContentType;

	protected String userPostdataEncoding;

	protected String authType;

	/**
	 * Starts as the connection descriptor's scheme and is replaced by a non-empty scheme from the
	 * request header when getScheme runs; isSecure reads this field directly and needs it
	 * non-null.
	 */
	protected String scheme;

	protected String remoteUser;

	protected String remoteAddr;

	/**
	 * Zero means not yet fetched; getRemotePort then asks the socket and caches the result.
	 */
	protected int remotePort;

	protected String remoteHost;

	protected String localAddr;

	protected String localHost;

	/**
	 * -1 means not yet fetched; getLocalPort fills it from the socket on first use.
	 */
	protected int localPort = -1;

	protected String serverName;

	/**
	 * -1 means not yet resolved; getServerPort then derives it from the Host header, and
	 * setServerPort(-1) returns it to that lazy state.
	 */
	protected int serverPort = -1;

	/**
	 * HostInfo shared by getServerName and getServerPort so the Host header is parsed only once
	 * for both.
	 */
	protected HostInfo serverHostInfo;
	protected transient HttpServletResponseImpl response;

	// create when request come into container first.
	protected transient Context context;

	protected transient ServletSocket socket;
	protected transient ServletInputStreamImpl servletInputStreamImpl;
	protected transient BufferedReader bufferedReader;
	/**
	 * Only used when JeusProperties.DVT_ENABLED is on, for attribute names that start with the
	 * test prefix; created lazily in setAttribute.
	 */
	protected Map<String, Object> testAttributes;
	/**
	 * Created in processCommonRequest only when a Context was found; the parameter methods
	 * dereference it without a null check.
	 */
	protected RequestParameterMap parameters;
	/**
	 * Set on the first getCookies call so cookie headers are parsed at most once.
	 */
	protected boolean didCookies;
	/**
	 * usingReader and usingStream are mutually exclusive: each of getReader and getInputStream
	 * throws IllegalStateException when the other flag is already set.
	 */
	protected boolean usingReader;
	protected boolean usingStream;
	protected transient ExecutionWrapper wrapper;
	protected DispatcherType dispatcherType;
	/**
	 * Holds the dispatcher path set through the DISPATCHER_REQUEST_PATH attribute; null means the
	 * request path's lookup path is reported instead.
	 */
	protected Object requestDispatcherPath;
	protected ProtocolVersion protocolVersion = ProtocolVersion.UNKNOWN;
	protected transient WebProperties props;
	protected boolean blockingMode;
	protected ConnectionDescriptor connectionDescriptor;

	/**
	 * Set by clearing; checkIfFinished then rejects most API calls.
	 */
	private boolean finished;
	private ServletRequestSession requestSession;
	/**
	 * Distinguishes "header not read yet" from "header read and absent", both of which leave
	 * contentType null.
	 */
	private boolean isContentTypeHeaderChecked;
	private Cookie[] cookieArray;
	/**
	 * Cached result of getHostHeaderAsHostInfo, including its fallback value when the Host header
	 * is missing or unparseable.
	 */
	private HostInfo hostHeaderInfo;
	/**
	 * Set before the body is read, so a failing read is not retried on the next parameter lookup;
	 * clearPostData and setDidReadFormData also set it.
	 */
	private boolean didReadFormData;
	/**
	 * Set once the query string is parsed; it also blocks setCharacterEncoding unless a user
	 * encoding is already in use.
	 */
	private boolean didParameters;
	private Principal userPrincipal;
	private long startTime;
	private transient Subject subject;
	private transient SSLSupport sslSupport;
	private transient Multipart multipartProcessor;
	private transient AsyncContextImpl asyncContext;
	private transient HttpUpgradeHandler associatedHttpUpgradeHandler;
	private transient Context associatedUpgradeContext;
	private RequestEncodingPolicy requestEncodingPolicy;
	private RequestProcessor requestProcessor;
	/**
	 * Raw form body kept by handlePostData so getInputStream or getReader can replay it when the
	 * reuse property is on.
	 */
	private byte[] postBody = null;
	/**
	 * False until getSession first asks requestSession for a session; afterwards the already
	 * checked session is reused.
	 */
	private boolean sessionChecked = false;
	/**
	 * Monitor for trailer updates; setTrailerMap notifies its waiters after replacing the map.
	 */
	private Object lock = new Object();
	private Map<String, String> trailerMap;
	/**
	 * Volatile so a thread in getTrailerFields sees the flag that setTrailerMap sets on another
	 * thread.
	 */
	private volatile boolean isTrailerReady;

	/**
	 * Context, encoding policy and parameter map stay null here; they are filled in later by
	 * processCommonRequest once the URI has been matched to a web application.
	 */
	public HttpServletRequestImpl(WebContainerManager webContainerManager, ConnectionDescriptor connectionDescriptor, RequestHeader requestHeader) {
		this.webContainerManager = webContainerManager;
		this.connectionDescriptor = connectionDescriptor;
		this.requestHeader = requestHeader;

		forcedRequestUrlEncoding = webContainerManager.getForcedRequestUrlEncoding();
		defaultRequestUrlEncoding = webContainerManager.getDefaultRequestUrlEncoding();

		requestSession = new ServletRequestSession(this);
		requestPath = new RequestPath();
		scheme = connectionDescriptor.getScheme();
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context ctx) {
		context = ctx;
	}

	public ExecutionWrapper getExecutionWrapper() {
		return wrapper;
	}

	public void setExecutionWrapper(ExecutionWrapper sw) {
		wrapper = sw;
	}

	/**
	 * Clears the sessions recorded as accessed during this request through the request's session
	 * helper.
	 */
	public void postProcessSession() {
		requestSession.clearAccessedSession();
	}

	public void postProcess() {
		postProcessSession();
	}

	////////////////////////////////////////////////////////////
	//
	//	HTTP request line
	//
	////////////////////////////////////////////////////////////
	@Override
	public String getMethod() {
		// Read from the header on every call rather than cached, so a later setMethod is visible
		// immediately.
		return requestHeader.getMethodBytes().toString();
	}

	public void setMethod(String method) {
		requestHeader.getMethodBytes().setString(method);
	}

	@Override
	public String getProtocol() {
		return requestHeader.getProtocolBytes().toString();
	}

	public void setProtocol(String protocol) {
		requestHeader.getProtocolBytes().setString(protocol);
	}

	@Override
	public String getRequestURI() {
		// The property is read from the context bound to the current thread; the decoded URI only
		// exists after processCommonRequest has stored it in the header.
		WebProperties contextProperties = PropertyUtil.getContextPropertiesFromCurrentThread();
		if (contextProperties.RETURN_DECOED_REQUEST_URI.value) {
			return getDecodedRequestURI();
		}
		return requestHeader.getOriginalRequestURIBytes().toString();
	}

	public String getOriginalRequestURI() {
		return requestHeader.getOriginalRequestURIBytes().toString();
	}

	public String getDecodedRequestURI() {
		return requestHeader.getDecodedRequestURIBytes().toString();
	}

	/**
	 * Reconstructs the URL the client used to make the request. The returned URL
	 * contains a protocol, server name, port number, and server path, but it does
	 * not include query string parameters.
	 */
	@Override
	public StringBuffer getRequestURL() {
		StringBuffer url = new StringBuffer();

		String s = getScheme();
		if (s != null) {
			url.append(s).append("://");
		}

		String str = getServerName();
		if (str != null) {
			url.append(str);
		}

		int port = getServerPort();

		// If show_default_port is true, show default port (80 or 443) even though it is default
		// value.
		WebProperties prop = PropertyUtil.getContextPropertiesFromCurrentThread();
		int defaultPort = getDefaultPort();
		// The default port is 443 when isSecure is true and 80 otherwise, so a secure request on
		// port 80 still shows ":80".
		if ((port != defaultPort) || prop.SHOW_DEFAULT_PORT_IN_REQUEST_URL.value) {
			url.append(":");
			url.append(port);
		}

		url.append(requestPath.toString());

		return url;
	}

	@Override
	public String getQueryString() {
		// When GETQUERY_ENCODING_ENABLED is off the raw query text is returned; otherwise it is
		// turned back into ISO-8859-1 bytes and decoded with the policy's query encoding. Example:
		// a UTF-8 "é" that arrived as two Latin-1 characters comes back as one character when the
		// query encoding is UTF-8.
		WebProperties prop = PropertyUtil.getContextPropertiesFromCurrentThread();
		if (!prop.GETQUERY_ENCODING_ENABLED.value) {
			return requestHeader.getQueryStringBytes().toString();
		}
		//re-encode from default encoding(ISO-8859-1) to forced encoding
		String newQueryString = requestHeader.getQueryStringBytes().toString();

		if (newQueryString == null) {
			return null;
		}

		// requestEncodingPolicy must already have been set by processCommonRequest; an unsupported
		// encoding name returns the query text unchanged.
		String encoding = requestEncodingPolicy.getQueryEncoding();

		if (!encoding.equals(DEFAULT_HTTP_CHARSET)) {
			try {
				return new String(newQueryString.getBytes(DEFAULT_HTTP_CHARSET), encoding);
			} catch (UnsupportedEncodingException uee) {
				return newQueryString;
			}
		}
		return newQueryString;
	}

	/**
	 * True when the connection descriptor marks the listener as the administrative HTTP listener.
	 */
	public boolean isRequestedFromBaseListener() {
		return connectionDescriptor.isAdminHttp();
	}

	@Override
	public String getContextPath() {
		return requestPath.contextPath();
	}

	public void setContextPath(String contextPath) {
		requestPath.contextPath(contextPath);
	}

	@Override
	public String getServletPath() {
		return requestPath.servletPath();
	}

	public void setServletPath(String servletPath) {
		requestPath.servletPath(servletPath);
	}

	@Override
	public String getPathTranslated() {
		// Maps the path info through the Context, so the context must be set before this is
		// called.
		return context.getRealPath(getPathInfo());
	}

	@Override
	public String getPathInfo() {
		return requestPath.pathInfo();
	}

	public void setPathInfo(String pathInfo) {
		requestPath.pathInfo(pathInfo);
	}

	public String getLookupPath() {
		return requestPath.lookupPath();
	}

	public String getExtraParameter() {
		return requestPath.parameter();
	}

	@Deprecated
	public String getRealPath(String name) {
		return context.getRealPath(name);
	}

	////////////////////////////////////////////////////////////
	//
	//	Common request interface
	//
	////////////////////////////////////////////////////////////
	@Override
	public int getContentLength() {
		// Narrows the header's long length to int. Example: 3,000,000,000 exceeds
		// Integer.MAX_VALUE and yields -1, and an unknown length that is already negative also
		// yields -1.
		long contentLengthLong = getContentLengthLong();

		if (contentLengthLong < 0 || contentLengthLong > Integer.MAX_VALUE) {
			return -1;
		}
		return (int) contentLengthLong;
	}

	@Override
	public long getContentLengthLong() {
		return requestHeader.getContentLengthLong();
	}

	public void setContentLengthLong(long contentLength) {
		requestHeader.setContentLengthLong(contentLength);
	}

	@Override
	public String getContentType() {
		// The first call reads the header and caches it even when it is null, so later calls do
		// not reread it; setContentType cannot clear the value because it ignores null.
		if ((contentType == null) && !isContentTypeHeaderChecked) {
			String contentType = getHeader("Content-Type");

			this.contentType = contentType;
			isContentTypeHeaderChecked = true;

			return contentType;
		} else {
			return contentType;
		}
	}

	public void setContentType(String contentType) {
		if (contentType != null) {
			this.contentType = contentType;
		}
	}

	@Override
	public String getCharacterEncoding() {
		// getCharacterEncoding and getCharacterEncodingInternal differ only in the boolean passed
		// to the policy; both throw IllegalStateException once the request is finished.
		checkIfFinished();
		return requestEncodingPolicy.getBodyEncoding(charsetResolvedFromContentType, false);
	}

	public String getCharacterEncodingInternal() {
		checkIfFinished();
		return requestEncodingPolicy.getBodyEncoding(charsetResolvedFromContentType, true);
	}

	@Override
	public void setCharacterEncoding(String enc) throws UnsupportedEncodingException {
		// Once the body has been read or the parameters parsed, the encoding can only be changed
		// when a user encoding is already in use.
		if (!requestEncodingPolicy.useUserEncoding() && (usingReader || didParameters)) {
			return;
		}

		// throws UnsupportedEncodingException if not supported.
		"t".getBytes(enc);
		// Stored only after the trial getBytes call succeeded, so an unsupported name leaves the
		// policy's encoding unchanged.
		requestEncodingPolicy.setUserEncoding(enc);
	}

	private String getRequestUrlEncoding() {
		String encoding;

		// Precedence is forced encoding, then default encoding, then ISO-8859-1; the chosen value
		// is logged when the level allows.
		if (forcedRequestUrlEncoding != null) {
			encoding = forcedRequestUrlEncoding;
		} else if (defaultRequestUrlEncoding != null) {
			encoding = defaultRequestUrlEncoding;
		} else {
			encoding = DEFAULT_HTTP_CHARSET;
		}

		if (encodingLogger.isLoggable(JeusMessage_WebContainer2._3400_LEVEL)) {
			encodingLogger.log(JeusMessage_WebContainer2._3400_LEVEL, JeusMessage_WebContainer2._3400, encoding);
		}
		return encoding;
	}

	public String getRequestQueryEncoding(boolean isCookie) {
		String encoding;
		if (isCookie) {
			// Cookies and query strings can use different encodings, both taken from the
			// per-context policy.
			encoding = requestEncodingPolicy.getCookieEncoding();
		} else {
			encoding = requestEncodingPolicy.getQueryEncoding();
		}

		if (encodingLogger.isLoggable(JeusMessage_WebContainer2._3401_LEVEL)) {
			encodingLogger.log(JeusMessage_WebContainer2._3401_LEVEL, JeusMessage_WebContainer2._3401, isCookie, encoding);
		}
		return encoding;
	}

	public String getRequestBodyEncoding() {
		return requestEncodingPolicy.getBodyEncoding();
	}

	public String getRequestBodyEncoding(String charsetOfPart) {
		return requestEncodingPolicy.getBodyEncoding(charsetOfPart);
	}

	@Override
	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	@Override
	public String getScheme() {
		// A non-empty scheme in the request header overrides the connection scheme and is written
		// back, so isSecure sees it only after this getter has run.
		if (requestHeader.getScheme().length() > 0) {
			scheme = requestHeader.getScheme();
		}
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	@Override
	public Locale getLocale() {
		// Takes the first element of the enumeration LocaleUtil builds from the Accept-Language
		// header.
		return getLocales().nextElement();
	}

	@Override
	public Enumeration<Locale> getLocales() {
		return LocaleUtil.getLocales(getHeader("Accept-Language"));
	}

	/**
	 * Returns the remote address of the socket.
	 */
	@Override
	public String getRemoteAddr() {
		// Returns null without a socket. A non-empty remote address carried in the request header
		// wins over the socket peer address, and either one is cached for later calls.
		if (socket == null) {
			return null;
		}

		String remoteAddr = this.remoteAddr;
		if (remoteAddr == null) {
			if (requestHeader.getRemoteAddr().length() != 0) {
				this.remoteAddr = requestHeader.getRemoteAddr();
				return this.remoteAddr;
			}
			remoteAddr = socket.getInetAddress().getHostAddress();
			this.remoteAddr = remoteAddr;
		}
		return remoteAddr;
	}

	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}

	/**
	 * Returns the remote port of the socket.
	 */
	@Override
	public int getRemotePort() {
		// Returns -1 without a socket; otherwise the socket's peer port is cached, with 0 acting
		// as the unset marker.
		if (socket == null) {
			return -1;
		}

		int remotePort = this.remotePort;
		if (remotePort == 0) {
			remotePort = socket.getPort();
			this.remotePort = remotePort;
		}
		return remotePort;
	}

	/**
	 * Returns the remote host of the socket.
	 */
	@Override
	public String getRemoteHost() {
		// Returns null when the socket is missing or closed. With DNS lookups disabled the remote
		// address is cached and returned as the host name; otherwise a reverse lookup is done on
		// the socket peer, and a loopback name result is replaced by the address.
		if ((socket == null) || socket.isClosed()) {
			return null;
		}

		String remoteHost = this.remoteHost;
		if (remoteHost == null) {
			WebProperties props = PropertyUtil.getContextPropertiesFromCurrentThread();

			String remoteAddr = getRemoteAddr();

			if (!props.REQUEST_GET_REMOTE_HOST_ENABLE_DNS.value) {
				this.remoteHost = remoteAddr;
				return remoteAddr;
			}

			remoteHost = socket.getInetAddress().getHostName();
			if (NetworkConstants.LOCAL_LOOPBACK_ADDRESS.equals(remoteHost)) {
				remoteHost = remoteAddr;
				this.remoteHost = remoteAddr;
			} else {
				this.remoteHost = remoteHost;
			}
		}
		return remoteHost;
	}

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	/**
	 * Unlike getRemoteHost, the reverse lookup runs on the address string, which may come from the
	 * request header, rather than on the socket peer. A lookup failure caches and returns the
	 * address, and a null address returns null without caching.
	 */
	protected final String getRemoteHostOfWebServerClient() {
		String remoteHost = this.remoteHost;
		if (remoteHost == null) {
			WebProperties props = PropertyUtil.getContextPropertiesFromCurrentThread();

			String remoteAddr = getRemoteAddr();

			if (!props.REQUEST_GET_REMOTE_HOST_ENABLE_DNS.value) {
				this.remoteHost = remoteAddr;
				return remoteAddr;
			}

			if (remoteAddr == null) {
				return null;
			}

			InetAddress addr;
			try {
				addr = InetAddress.getByName(remoteAddr);
				remoteHost = addr.getHostName();
				this.remoteHost = remoteHost;
			} catch (Exception e) {
				this.remoteHost = remoteAddr;
				return remoteAddr;
			}

			if (NetworkConstants.LOCAL_LOOPBACK_ADDRESS.equals(remoteHost)) {
				remoteHost = remoteAddr;
				this.remoteHost = remoteHost;
			}
		}
		return remoteHost;
	}

	/**
	 * Returns the local name of the socket.
	 */
	@Override
	public String getLocalName() {
		// Caches the host name of the socket's local address on first use.
		if (localHost == null) {
			localHost = socket.getLocalAddress().getHostName();
		}
		return localHost;
	}

	/**
	 * Returns the local address of the socket.
	 */
	@Override
	public String getLocalAddr() {
		// Caches the textual local address of the socket on first use.
		if (localAddr == null) {
			localAddr = socket.getLocalAddress().getHostAddress();
		}
		return localAddr;
	}

	/**
	 * Returns the local port of the socket.
	 */
	@Override
	public int getLocalPort() {
		// Returns -1 without a socket; setLocalPort can preset the value, which then suppresses
		// the socket lookup.
		if (socket == null) {
			return -1;
		}

		if (localPort < 0) {
			localPort = socket.getLocalPort();
		}
		return localPort;
	}

	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	////////////////////////////////////////////////////////////
	//
	//	HTTP Header
	//
	////////////////////////////////////////////////////////////
	protected final void addHeader(String name, ByteString value, boolean toLowerCase) {
		// The toLowerCase flag is passed unchanged to the request header, which decides how the
		// name is stored.
		requestHeader.addHeader(name, value, toLowerCase);
	}

	@Override
	public Enumeration<String> getHeaders(String name) {
		return Collections.enumeration(requestHeader.getHeaders(name));
	}

	@Override
	public String getHeader(String name) {
		return requestHeader.getHeader(name);
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		return requestHeader.getHeaderNames();
	}

	@Override
	public int getIntHeader(String name) throws NumberFormatException {
		// A missing header gives -1; a non-numeric value throws NumberFormatException from
		// Integer.parseInt.
		String value = getHeader(name);
		if (value == null) {
			return -1;
		}
		return Integer.parseInt(value);
	}

	public long getLongHeader(String name) throws NumberFormatException {
		String value = getHeader(name);
		if (value == null) {
			return -1l;
		}
		return Long.parseLong(value);
	}

	@Override
	public long getDateHeader(String name) {
		// A missing header gives -1, while a present value that TimeUtil cannot parse, which it
		// reports as -1, throws IllegalArgumentException naming the header and value.
		String value = getHeader(name);
		if (value == null) {
			return -1;
		}

		long date = TimeUtil.getDateLong(value);
		if (date == -1) {
			throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3421,
					new Object[]{name, value}));
		}
		return date;
	}

	////////////////////////////////////////////////////////////
	//
	//	Getting Servlet request body
	//
	////////////////////////////////////////////////////////////
	@Override
	public ServletInputStream getInputStream() throws IOException {
		// May be called repeatedly and returns the same stream field each time. With the reuse
		// property on, the first call may swap in a stream over the saved form body before
		// usingStream is set.
		checkIfFinished();
		if (usingReader) {
			throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3422));
		}

		WebProperties webProperties = PropertyUtil.getContextPropertiesFromCurrentThread();
		if (webProperties.ALLOW_REUSE_INPUTSTREAM_AFTER_GETPARAMETER_CALLED.value) {
			modifyServletInputStreamToBufferedInputStream(usingStream);
		}
		usingStream = true;
		return servletInputStreamImpl;
	}

	/**
	 * The alreadyCalled flag limits the swap to the first stream or reader request. The swap
	 * happens only after handlePostData consumed a non-empty body whose content type is exactly
	 * form-urlencoded, so the application can read the bytes that parameter parsing already took.
	 */
	private void modifyServletInputStreamToBufferedInputStream(boolean alreadyCalled) {
		if (alreadyCalled) {
			return;
		}

		if (postBody != null && getContentType() != null && didReadFormData && !usingStream && postBody.length > 0 && getContentType().equals(CONTENT_TYPE_FORM_URLENCODED)) {
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(postBody);
			servletInputStreamImpl = new ServletInputStreamImpl(byteArrayInputStream, this);
		}
	}

	@Override
	public BufferedReader getReader() throws IOException {
		checkIfFinished();

		if (contentType != null && contentType.contains("DoesNonExist")) {
			throw new UnsupportedEncodingException();
		}

		// The stream check comes before the cached reader, so a reader is never handed out once
		// getInputStream has been used.
		if (usingStream) {
			throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3423));
		}

		if (bufferedReader != null) {
			return bufferedReader;
		}

		WebProperties webProperties = PropertyUtil.getContextPropertiesFromCurrentThread();
		if (webProperties.ALLOW_REUSE_INPUTSTREAM_AFTER_GETPARAMETER_CALLED.value) {
			modifyServletInputStreamToBufferedInputStream(usingReader);
		}

		// The reader is built over whatever stream is current, including a replay stream swapped
		// in just above.
		bufferedReader = RequestUtil.getReader(this, servletInputStreamImpl);
		usingReader = true;
		return bufferedReader;

	}

	////////////////////////////////////////////////////////////
	//
	//	Server host name and port number
	//
	////////////////////////////////////////////////////////////
	protected final HostInfo getHostHeaderAsHostInfo() {
		// Parses the Host header with the scheme's default port for a header that gives none. A
		// missing or unparseable header, whose parse error is logged, falls back to the
		// container's local host name and getInnerServerPort. The result is cached, so later calls
		// skip the parse.
		HostInfo hostInfo = hostHeaderInfo;
		if (hostInfo == null) {
			String hostHeader = getHeader(HOST_HEADER_NAME);
			if (hostHeader != null) {
				int defaultPort = getDefaultPort();
				try {
					hostInfo = HostInfo.fromServerAddressToHostInfo(hostHeader, defaultPort);
				} catch (Exception e) {
					if (logger.isLoggable(JeusMessage_WebContainer2._3513_LEVEL)) {
						logger.log(JeusMessage_WebContainer2._3513_LEVEL, JeusMessage_WebContainer2._3513, hostHeader, e);
					}
				}
			}
			if (hostInfo == null) {
				hostInfo = new HostInfo(webContainerManager.getLocalHostName(), getInnerServerPort());
			}
			hostHeaderInfo = hostInfo;
		}
		return hostInfo;
	}

	private int getDefaultPort() {
		// Derived only from isSecure, which compares the scheme with "https".
		return isSecure() ? 443 : 80;
	}

	@Override
	public String getServerName() {
		// setServerName overrides the Host header. When getServerPort already resolved
		// serverHostInfo, the name is returned from it but not cached in serverName, so a later
		// setServerName still takes effect.
		if (serverName == null) {
			if (serverHostInfo != null) {
				return serverHostInfo.getQualifiedHostName();
			}
			serverHostInfo = getHostHeaderAsHostInfo();
			serverName = serverHostInfo.getQualifiedHostName();
		}

		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	@Override
	public final int getServerPort() {
		// Same lazy scheme as getServerName; an explicit setServerPort value other than -1
		// bypasses the Host header.
		if (serverPort == -1) {
			if (serverHostInfo != null) {
				return serverHostInfo.getPort();
			}
			serverHostInfo = getHostHeaderAsHostInfo();
			serverPort = serverHostInfo.getPort();
		}
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	/**
	 * Fallback port for a request without a usable Host header; subclasses may override it.
	 */
	protected int getInnerServerPort() {
		return socket.getLocalPort();
	}

	///////////////////////////////////////////////////////////////
	//
	//	Servlet Session
	//
	///////////////////////////////////////////////////////////////
	@Override
	public String getRequestedSessionId() {
		// Returns the first of the session ids collected for this request, or null when none was
		// sent.
		checkIfFinished();

		List<String> ids = requestSession.getRequestedSessionIds();
		if (ids.isEmpty()) {
			return null;
		}

		return ids.get(0);
	}

	@Override
	public boolean isRequestedSessionIdValid() {
		// Throws IllegalStateException before a context is set. A null or empty id is invalid;
		// otherwise the id is valid only when the context's session manager finds the session and
		// it validates.
		Context ctx = context;
		if (ctx == null) {
			throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3137));
		}

		String requestedSessionId = getRequestedSessionId();
		if ((requestedSessionId == null) || (requestedSessionId.isEmpty())) {
			return false;
		}

		WebSessionManager webSessionManager = ctx.getWebSessionManager();
		WebSession findSession = webSessionManager.getSession(requestedSessionId);
		if (findSession != null && findSession.validate()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isRequestedSessionIdFromCookie() {
		return requestSession.isSessionFromCookie();
	}

	@Override
	public boolean isRequestedSessionIdFromURL() {
		return requestSession.isSessionFromURL();
	}

	public boolean forceURLRewriting() {
		return context.isEnabledSessionTrackingByUrlRewriting();
	}

	@Deprecated
	public boolean isRequestedSessionIdFromUrl() {
		return isRequestedSessionIdFromURL();
	}

	///////////////////////////////////////////////////////////////
	//
	//	Cookie
	//
	///////////////////////////////////////////////////////////////
	@Override
	public Cookie[] getCookies() {
		// Cookie headers are parsed only on the first call, each one with the policy's cookie
		// encoding, and the combined result is cached. An empty result gives an empty array when
		// RETURN_EMPTY_COOKIE_ARRAY is on and null otherwise.
		checkIfFinished();

		if (!didCookies) {
			didCookies = true;

			Context context = this.context;
			if (context == null) {
				return null;
			}

			String charset = requestEncodingPolicy.getCookieEncoding();
			List<Cookie> cookies = new ArrayList<>();
			CookieHeader cookieHeader = context.getCookieHeader();

			Enumeration<String> cookieStrings = getHeaders("cookie");

			while (cookieStrings.hasMoreElements()) {
				String header = cookieStrings.nextElement();
				cookies.addAll(cookieHeader.parse(header, charset));
			}

			if (cookies.isEmpty()) {
				WebProperties contextProperties = PropertyUtil.getContextPropertiesFromCurrentThread();
				if (contextProperties.RETURN_EMPTY_COOKIE_ARRAY.value) {
					return cookieArray = new Cookie[0];
				}
				return null;
			}

			cookieArray = cookies.toArray(new Cookie[cookies.size()]);
		}
		return cookieArray;
	}

	///////////////////////////////////////////////////////////////
	//
	//	HttpSession
	//
	///////////////////////////////////////////////////////////////
	@Override
	public HttpSession getSession(boolean create) {
		// The first call asks the session helper for the session and adds any rerouted session
		// cookies to the response. Later calls reuse the checked session and skip it once expired.
		// With create false a missing session gives null; otherwise the session count is checked,
		// a session is created and its cookie is added. The response must be set.
		WebSession webSession;
		if (sessionChecked) {
			webSession = requestSession.getCheckedSession();
			if (webSession != null && !webSession.isExpired()) {
				return webSession.getHttpWrapper();
			}
		} else {
			sessionChecked = true;
			webSession = requestSession.getSession();
			if (webSession != null) {
				addRerouteSessionCookie();
				return webSession.getHttpWrapper();
			}
		}
		if (!create) {
			return null;
		}

		requestSession.checkSessionCount();
		webSession = requestSession.createSession();

		addCreatedSessionCookie();
		return webSession.getHttpWrapper();
	}

	/**
	 * Copies each rerouted session cookie onto the response; a null list adds nothing.
	 */
	private void addRerouteSessionCookie() {
		List<Cookie> reroutedCookies = getReroutedCookies();
		if (reroutedCookies != null) {
			for (Cookie rerouteCookie : reroutedCookies) {
				response.addCookie(rerouteCookie);
			}
		}
	}

	private void addCreatedSessionCookie() {
		Cookie createdCookie = getCreatedCookie();
		if (createdCookie != null) {
			response.addCookie(createdCookie);
		}
	}

	/**
	 * Returns null unless a context is set and it tracks sessions by cookie, in which case the
	 * cookie carries the newly created session id.
	 */
	private Cookie getCreatedCookie() {
		Context context = getContext();
		if (context != null && context.isEnabledSessionTrackingByCookie()) {
			String sessionId = getCreatedSessionId();
			return CookieUtil.getJeusJSessionIdCookie(context.getSessionCookieDescriptor(), sessionId);
		}
		return null;
	}

	public void accessSession() {
		WebSession webSession = requestSession.getSession(true);
		requestSession.accessSession(webSession);
	}

	public void accessSession(WebSession webSession) {
		requestSession.accessSession(webSession);
	}

	private String getCreatedSessionId() {
		return requestSession.getCreatedSessionId();
	}

	@Override
	public HttpSession getSession() {
		return getSession(true);
	}

	/**
	 * The new session id is sent back as a fresh session cookie, so the client stops presenting
	 * the old one.
	 */
	public String changeSessionId() {
		String result = requestSession.changeSessionId();
		addCreatedSessionCookie();
		return result;
	}

	////////////////////////////////////////////////////////////
	//
	//	Secure
	//
	////////////////////////////////////////////////////////////
	@Override
	public boolean isSecure() {
		// Case-sensitive comparison on the stored scheme; a scheme of "HTTPS" counts as not
		// secure.
		return scheme.equals("https");
	}

	////////////////////////////////////////////////////////////
	//
	//	Servlet Security
	//
	////////////////////////////////////////////////////////////
	@Override
	public String getRemoteUser() {
		// Caches the principal's name on first success; logout resets it to null.
		if (remoteUser == null) {
			Principal principal = getUserPrincipal();
			if (principal != null) {
				remoteUser = principal.getName();
			}
		}

		return remoteUser;
	}

	@Override
	public boolean isUserInRole(String role) {
		// Null and "*" are never in role. For "**", an authenticated caller is in role without a
		// permission check unless the application declares "**" itself. Other roles are checked as
		// a container RolePermission and then, when the servlet has a name, as a
		// WebRoleRefPermission for that servlet.
		checkIfFinished();

		if (role == null) {
			return false;
		}
		role = role.trim();

		if (role.equals("*")) {
			return false;
		}

		// The context and wrapper are taken from the current thread rather than from this
		// request's fields, so the check follows the servlet that is running now.
		Context context = WebAppContextSwitch.getCurrentWebContext();

		// if the "any authenticated user role" is in request role params
		// and this role is NOT to be declared , isUserInRole should be
		// false if getRemoteUser is null.

		if (role.equals("**")) {
			if (context.isRoleDeclared("**") || (getRemoteUser() == null)) {

				// do nothing

			} else {
				return true;
			}
		}

		// method isUserInRole(RefName) is called hence first of all caller
		// must be logged-in to fetch LoginInfo from Session ..
		// once the caller determined , check for its role..

		boolean userInRole = false;
		ExecutionWrapper wrapper = WebAppContextSwitch.getCurrentExecutionWrapper();
		// A session-stored subject is logged in only for the duration of the check; the finally
		// block logs it out again when this login happened.
		boolean login = loginFromSession(context.getContextName(), wrapper.getName());

		ServletSecurity.setServletSecurityContext(context.getPolicyID(), this);
		try {
			// check for  role if it is jeus_role
			userInRole = isUserInRole(new RolePermission(role), context.getContextName(), wrapper);

			if (!userInRole && (wrapper.getName() != null)) {
				// check for  role if it is role reference in context of Servlet
				userInRole = isUserInRole(new WebRoleRefPermission(wrapper.getName(), role), context.getContextName(), wrapper);
			}
		} finally {
			ServletSecurity.clearServletSecurityContext();

			if (login) {
				try {
					ServletSecurity.logoutServletCaller();
				} catch (Throwable t) {
					// ignore the exception
				}
			}
		}

		return userInRole;
	}

	/**
	 * Returns the principal of the authenticated user for the request, taken from the subject
	 * stored in the session when it is not set yet.
	 */
	@Override
	public Principal getUserPrincipal() {
		// A principal set by login or authentication is returned directly; otherwise the subject
		// of the LoginInfo stored under "j_security_check" in an existing session supplies it.
		// Looking up the session here also marks it as checked for getSession.
		checkIfFinished();

		if (userPrincipal != null) {
			// principal already set by login or authentication
			return userPrincipal;
		}

		HttpSession session = getSession(false);
		if (session == null) {
			setUserPrincipal(null);
		} else if (userPrincipal == null) {
			LoginInfo info = (LoginInfo) session.getAttribute("j_security_check");

			if (info != null) {
				if (info.subject != null) {
					setUserPrincipal(info.subject.getPrincipal());
				}
			}
		}

		return userPrincipal;
	}

	/**
	 * Only with a SecurityManager installed is the request Subject kept in step: a null principal
	 * removes the old principal from the subject, and a new one is added to the existing subject
	 * or to a new subject when the session has none, which is then stored in the session. The
	 * field is set in every case.
	 */
	public void setUserPrincipal(Principal userPrincipal) {
		if (System.getSecurityManager() != null) {
			// remove subject for this request for logout case
			if (userPrincipal == null) {
				// this request is logged out from below
				if (this.userPrincipal == null) {
					// common case
				} else {
					// logged out. remove principal from subject attached to request
					if (subject != null && subject.getPrincipals().contains(this.userPrincipal)) {
						subject.getPrincipals().remove(this.userPrincipal);
					}
				}

			} else {
				// new user to login
				HttpSession session = getSession(false);

				if (subject != null && !subject.getPrincipals().contains(userPrincipal)) {
					// attach principal to subject in request thread
					subject.getPrincipals().add(userPrincipal);
				} else if ((session != null) && (session.getAttribute("javax.security.auth.subject") == null)) {
					// session has no subject yet, so create a new one for it
					subject = new Subject();
					subject.getPrincipals().add(userPrincipal);
				}

				if (session != null) {
					session.setAttribute("javax.security.auth.subject", subject);
				}
			}
		}

		this.userPrincipal = userPrincipal;
	}

	/**
	 * login user in web-tier using subject from session scope.
	 * 
	 * @return true if logged-in caller , else false.
	 */
	private boolean loginFromSession(String contextName, String servletName) {
		// Returns true only when the session's stored subject was logged in; failures are logged
		// and give false, and the caller must log the subject out again after a true result.
		HttpSession session = getSession(false);
		if (session == null) {
			return false;
		}

		LoginInfo info = (LoginInfo) session.getAttribute("j_security_check");
		if (info != null) {
			if (info.subject != null) {
				try {
					ServletSecurity.loginServletCaller(info.subject);
					return true;
				} catch (Throwable th) {
					if (logger.isLoggable(JeusMessage_WebContainer2._3600_LEVEL)) {
						logger.log(JeusMessage_WebContainer2._3600_LEVEL, JeusMessage_WebContainer2._3600, contextName, servletName, th);
					}
				}
			}
		}

		return false;
	}

	/**
	 * check user for role whether it is jeus_role or role reference.
	 *
	 * @param permission  permission
	 * @param contextName contextName
	 * @param wrapper     wrapper
	 * @return true if boolean check user for role else false.
	 */

	private boolean isUserInRole(Permission permission, String contextName, ExecutionWrapper wrapper) {
		// A servlet with a run-as role is checked against that role's identity instead of the
		// caller's. Any Throwable from the check, including a denied permission, is logged and
		// counts as not in role.
		boolean runAs = false;

		if (wrapper instanceof ServletWrapper) {
			ServletWrapper servletWrapper = (ServletWrapper) wrapper;

			// decide to check for runas role..
			runAs = servletWrapper.getRunAsRole() != null;
		}

		try {
			if (runAs) {
				ServletSecurity.checkServletRunasUserInRole(permission);
			} else {
				ServletSecurity.checkServletUserInRole(permission);
			}

			return true;

		} catch (Throwable th) {
			if (logger.isLoggable(JeusMessage_WebContainer2._3600_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3600_LEVEL, JeusMessage_WebContainer2._3600, contextName, wrapper.getName(), th);
			}
		}

		return false;
	}

	////////////////////////////////////////////////////////////
	//
	//	Request parameters
	//
	////////////////////////////////////////////////////////////
	@Override
	public String getParameter(String name) {
		// The query string is parsed first, and the body is read only when the name is absent
		// there, so looking up a query parameter leaves the body unread. Only the first value of
		// the name is returned.
		checkIfFinished();

		// Parameters could appear either in the query string or POST body, so
		// handle both
		// 1. first check query string
		// query string parameter parsing is deferred until now
		// so no checks for validity needed
		handleQueryString();

		String value = parameters.getFirstValue(name);

		if (value != null) {
			return value;
		}

		// 2. check post body params
		handlePostData();
		return parameters.getFirstValue(name);
	}

	@Override
	public String[] getParameterValues(String name) {
		// Both query and body parameters are parsed before the values are returned.
		handleParameters();
		return parameters.getValues(name);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		handleParameters();
		return Collections.enumeration(parameters.keySet());
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		handleParameters();
		// Returns a clone, so changes by the caller do not reach the request's parameter map.
		return parameters.clonedMap();
	}

	public String decodeRequestURI(String uri) {
		// Percent-decodes first, then records the Content-Type charset as a side effect before
		// re-decoding with the URL encoding. Example: "/a/%C3%A9" first decodes to "/a/" plus two
		// Latin-1 characters, and with UTF-8 as the URL encoding it becomes "/a/é".
		uri = RequestUtil.simpleDecodeUrl(uri, false);

		// charset of the Content-Type header, used later for the body encoding
		charsetResolvedFromContentType = ContentType.getCharset(getContentType());

		String encoding = getRequestUrlEncoding();
		if (logger.isLoggable(JeusMessage_WebContainer2._3602_LEVEL)) {
			logger.log(JeusMessage_WebContainer2._3602_LEVEL, JeusMessage_WebContainer2._3602, encoding);
		}

		if ((encoding != null) && (!encoding.equalsIgnoreCase(DEFAULT_HTTP_CHARSET))) {
			try {
				String tempUri = new String(uri.getBytes(DEFAULT_HTTP_CHARSET), encoding);
				// An empty re-decoded result is discarded and the percent-decoded URI is kept.
				if (tempUri.length() != 0) {
					uri = tempUri;
				}
			} catch (UnsupportedEncodingException uee) {
				if (logger.isLoggable(JeusMessage_WebContainer2._3434_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3434_LEVEL, JeusMessage_WebContainer2._3434, encoding);
				}
			}
		}

		WebProperties props = PropertyUtil.getContextPropertiesFromCurrentThread();
		// With the "replace" policy the path is canonicalized and dot segments are removed instead
		// of the request being rejected.
		if (props.RELATIVE_PATH_IN_URL.value.equals("replace")) {
			String path = RequestUtil.canonicalPath(uri);
			return RequestUtil.removeDotDotInURI(path, true);
		}
		return uri;
	}

	private void handleParameters() {
		// The query string is combined before the body, so query values come first in each name's
		// value list.
		checkIfFinished();

		// parse the query string first
		handleQueryString();
		// check to handle the post data
		handlePostData();
	}

	private void handleQueryString() {
		// The flag is set before the null check, so a request without a query string is marked
		// parsed too.
		if (!didParameters) {
			didParameters = true;
			String query = requestHeader.getQueryStringBytes().toString();
			if (query == null) {
				return;
			}

			byte[] queryBytes;
			try {
				// The query text is turned back into ISO-8859-1 bytes so the parser sees the raw
				// bytes; the platform default charset is used only if that charset is unavailable.
				queryBytes = query.getBytes(DEFAULT_HTTP_CHARSET);
			} catch (UnsupportedEncodingException e) {
				queryBytes = query.getBytes();
			}

			RequestUtil.processQueryString(queryBytes, parameters);
		}
	}

	private void handlePostData() {
		// The flag is set before reading, so a failed body read is not retried by later parameter
		// lookups.
		if (didReadFormData) {
			return;
		} else {
			didReadFormData = true;
		}

		// reading form data.
		RequestParameterMap postParameters = null;
		try {
			// Form fields are decoded with the request's encoding policy; the raw body is kept in
			// postBody for the input stream replay, and a null result leaves postBody null.
			postParameters = RequestUtil.readFormData(this, servletInputStreamImpl, false, requestEncodingPolicy);

			try {
				postBody = postParameters.getPostData();
			} catch (NullPointerException npe) {
				// ignore
			}
		} catch (IOException e) {
			// The message is logged at its own level when enabled, otherwise at FINE with the
			// stack trace.
			if (logger.isLoggable(JeusMessage_WebContainer2._3612_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3612_LEVEL, JeusMessage_WebContainer2._3612, e.toString());
			} else if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, JeusMessage_WebContainer2._3612, e.toString(), e);
			}
		}

		if (postParameters != null) {
			parameters.combine(postParameters);
		}

		Multipart multipart = null;
		try {
			// The processor is fetched without throwing, so a servlet without multipart
			// configuration just skips part parsing.
			multipart = getMultipartProcessor(false);
		} catch (IOException ioe) {
			if (multipartLogger.isLoggable(JeusMessage_WebContainer2._3614_LEVEL)) {
				multipartLogger.log(JeusMessage_WebContainer2._3614_LEVEL, JeusMessage_WebContainer2._3614, ioe);
			}
		}

		// parse multipart
		if ((multipart != null) && (multipart.isMultipart())) {
			// parse multipart before handling the parameters
			try {
				// Parts are parsed before their form fields are merged into the parameter map.
				multipart.getParts();

				parameters.combine(multipart.getParameterMap());
			} catch (HttpRuntimeException hre) {
				throw hre;
			} catch (Throwable th) {
				// 413 Payload Too Large
				if ((th instanceof ServletException) || (th.getCause() instanceof SizeException)) {
					throw new HttpRuntimeException(413, th.getMessage());
				}
				if (multipartLogger.isLoggable(JeusMessage_WebContainer2._3611_LEVEL)) {
					multipartLogger.log(JeusMessage_WebContainer2._3611_LEVEL, JeusMessage_WebContainer2._3611, getRequestURI(), th);
				}
			}
		}
	}

	/**
	 * discards the content of the request body.
	 */
	protected void clearPostData() throws IOException {
		// use socket.isEof to prevent reading not yet sent data
		didReadFormData = true;

		if (socket.isEof()) {
			return;
		}

		// nothing to skip without a body length or chunked encoding
		if (getContentLengthLong() <= 0 && !requestHeader.isChunkedTransferEncoding()) {
			return;
		}

		// Reads and discards the rest of the body through the request stream, so the remaining
		// body bytes are consumed from the connection.
		if (servletInputStreamImpl != null) {
			IOUtil.skipFully(servletInputStreamImpl);
		}
	}

	////////////////////////////////////////////////////////////
	//
	//	Request attributes
	//
	////////////////////////////////////////////////////////////
	@Override
	public Object getAttribute(String name) {
		// A null name throws NullPointerException at the prefix test. Names with the container
		// prefix for dispatcher type and dispatcher path are answered from fields and never from
		// the map, and test attributes come from their own map only when
		// JeusProperties.DVT_ENABLED is on.
		checkIfFinished();

		boolean isOurAttribute = name.startsWith("jeus.");
		if (isOurAttribute) {
			if (name.equals("jeus.servlet.filter.DISPATCHER_TYPE")) {
				return dispatcherType == null ? DispatcherType.REQUEST : dispatcherType;
			}

			if (name.equals("jeus.servlet.filter.DISPATCHER_REQUEST_PATH")) {
				return requestDispatcherPath == null ? requestPath.lookupPath() : requestDispatcherPath.toString();
			}

			if (JeusProperties.DVT_ENABLED) {
				if (name.startsWith("jeus.test") && testAttributes != null) {
					return testAttributes.get(name);
				}
			}
		}

		return attributes.get(name);
	}

	@Override
	public void setAttribute(String name, Object value) {
		// A null name is ignored and a null value removes the attribute, which fires a removal
		// event.
		checkIfFinished();
		if (name == null) {
			return;
		}

		if (value == null) {
			removeAttribute(name);
			return;
		}

		boolean isOurAttribute = name.startsWith("jeus.");
		if (isOurAttribute) {
			// The dispatcher type and path names only update fields; they are not stored in the
			// map and fire no event.
			if (name.equals("jeus.servlet.filter.DISPATCHER_TYPE")) {
				dispatcherType = (DispatcherType) value;
				return;
			}

			if (name.equals("jeus.servlet.filter.DISPATCHER_REQUEST_PATH")) {
				requestDispatcherPath = value;
				return;
			}

			if (JeusProperties.DVT_ENABLED) {
				if (name.startsWith("jeus.test")) {
					if (testAttributes == null) {
						testAttributes = new HashMap<>();
					}
					testAttributes.put(name, value);
					return;
				}
			}
		}

		// Events fire only for names without the container prefix and only when a context is set:
		// a replaced event carries the old value, an added event the new one, and listener
		// failures are logged, not thrown.
		Object prevAttribute = attributes.put(name, value);
		Context context = this.context;
		if (!isOurAttribute && (context != null)) {
			ListenerManager listenerManager = context.getListenerManager();

			if (prevAttribute != null) {
				try {
					ServletRequestAttributeEvent srae = new ServletRequestAttributeEvent(context, this, name, prevAttribute);
					listenerManager.fireRequestAttributeReplacedEvent(srae);
				} catch (Throwable th) {
					if (logger.isLoggable(JeusMessage_WebContainer2._3605_LEVEL)) {
						logger.log(JeusMessage_WebContainer2._3605_LEVEL, JeusMessage_WebContainer2._3605, th);
					}
				}
			} else {
				try {
					ServletRequestAttributeEvent srae = new ServletRequestAttributeEvent(context, this, name, value);
					listenerManager.fireRequestAttributeAddedEvent(srae);
				} catch (Throwable th) {
					if (logger.isLoggable(JeusMessage_WebContainer2._3606_LEVEL)) {
						logger.log(JeusMessage_WebContainer2._3606_LEVEL, JeusMessage_WebContainer2._3606, th);
					}
				}
			}
		}
	}

	@Override
	public void removeAttribute(String name) {
		checkIfFinished();

		if (name == null) {
			return;
		}

		// A removal event is fired whenever a context with a listener manager exists, even when
		// nothing was stored under the name, in which case the event value is null.
		Object removedObj = attributes.remove(name);
		Context context = this.context;

		if (context != null) {
			ListenerManager listenerManager = context.getListenerManager();
			if (listenerManager != null) {
				try {
					ServletRequestAttributeEvent srae = new ServletRequestAttributeEvent(context, this, name, removedObj);
					listenerManager.fireRequestAttributeRemovedEvent(srae);
				} catch (Exception e) {
					if (logger.isLoggable(JeusMessage_WebContainer2._3604_LEVEL)) {
						logger.log(JeusMessage_WebContainer2._3604_LEVEL, JeusMessage_WebContainer2._3604, e);
					}
				}
			}
		}
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		checkIfFinished();

		// Lists only the map's keys; dispatcher fields and test attributes are not included.
		return Collections.enumeration(attributes.keySet());
	}

	@Override
	public RequestDispatcher getRequestDispatcher(String path) {
		checkIfFinished();

		if (path == null) {
			return null;
		}

		// A relative path is joined to the current lookup path; when the join fails null is
		// returned instead of a dispatcher.
		if (!path.startsWith("/")) {
			// path is relative to the current lookup path
			path = FileUtil.catPath(requestPath.lookupPath(), path);

			if (path == null) {
				return null;
			}
		}

		return context.getRequestDispatcher(path);
	}

	///////////////////////////////////////////////////////////////
	//
	//	HTTP request process
	//
	///////////////////////////////////////////////////////////////
	public abstract int readRequest(int timeout) throws IOException, HttpServletException;

	/**
	 * Clears contextual information and marks this request as finished.
	 */
	public void clearing() {
		// After this, every method guarded by checkIfFinished throws IllegalStateException unless
		// DISABLE_REQUEST_FINISH_CHECK is on. Attributes are dropped without removal events.
		context = null;
		associatedUpgradeContext = null;
		wrapper = null;
		attributes.clear();

		finished = true;
	}

	/**
	 * Deletes uploaded parts and discards the remaining request body.
	 */
	public void finish() throws IOException, ServletException {
		// Parts are deleted before the body is drained.
		deleteParts();

		clearPostData();
	}

	private void deleteParts() throws IOException, ServletException {
		// Parts are deleted only when the request is multipart and already processed, so an
		// unparsed multipart body is not parsed just to be thrown away.
		Multipart multipart = getMultipartProcessor(false);

		if ((multipart != null) && (multipart.isMultipart())) {

			if (!multipart.isProcessed()) {
				return;
			}

			Collection<Part> parts = multipart.getParts();

			if ((parts != null) && (!parts.isEmpty())) {
				if (multipartLogger.isLoggable(JeusMessage_WebContainer2._3617_LEVEL)) {
					multipartLogger.log(JeusMessage_WebContainer2._3617_LEVEL, JeusMessage_WebContainer2._3617, parts);
				}
				for (Part part : parts) {
					part.delete();
				}
			}
			parts = null;
		}
	}

	/**
	 * upgrade must have run first, since it stores the handler and context used here. The socket
	 * is told the upgrade has begun, a stream is wrapped directly over the socket input, and a
	 * WebConnection subtype is chosen by request type. The handler is initialized under the
	 * upgrade context's class loader, which is restored in finally, before the socket is marked
	 * upgraded.
	 */
	public void performUpgrade() throws IOException {
		socket.upgrading();

		if (logger.isLoggable(JeusMessage_WebContainer2._3616_LEVEL)) {
			logger.log(JeusMessage_WebContainer2._3616_LEVEL, JeusMessage_WebContainer2._3616, getRequestURI(), associatedHttpUpgradeHandler.getClass());
		}

		ServletInputStreamImpl wcInputStream = new ServletInputStreamImpl(socket.getInputStream(), this);
		WebConnectionImpl webConnection;
		if (this instanceof WebtoBServletRequest) {
			webConnection = new WebConnectionWebtoB(wcInputStream, response.getOutputStreamInternal(), this);
		} else {
			webConnection = new WebConnectionImpl(wcInputStream, response.getOutputStreamInternal(), this);
		}

		assert (associatedUpgradeContext != null);
		WebAppContextSwitch.preContextSwitch(associatedUpgradeContext.getContextLoader());
		try {
			associatedHttpUpgradeHandler.init(webConnection);
		} finally {
			WebAppContextSwitch.postContextSwitch();
		}

		socket.upgraded();
	}

	////////////////////////////////////////////////////////////
	//
	//	Serialization / Deserialization
	//
	////////////////////////////////////////////////////////////
	private synchronized void writeObject(ObjectOutputStream s) throws IOException {
		// before serializing, the post data is read into the parameters
		handlePostData();

		// Socket, streams, context and other transient fields are not written, which is why the
		// body is turned into parameters first.
		s.defaultWriteObject();
	}

	///////////////////////////////////////////////////////////////
	//
	//	Common request processing
	//
	///////////////////////////////////////////////////////////////
	/**
	 * Decodes the request URI and sets the Context object of this request when one is found.
	 */
	public void processCommonRequest() {
		// Each early return leaves the context, policy and parameter map null, so later code must
		// treat a null context as no matching application.
		String encodedRequestURI = getOriginalRequestURI();
		if (encodedRequestURI == null) {
			// if requestURI is null we should not go ahead
			return;
		}

		// With "not_allowed", any "..", even inside a segment such as "/a..b", or any "/./" in the
		// still encoded URI ends the request with 403.
		WebProperties props = PropertyUtil.getContextPropertiesFromCurrentThread();
		// if URI is having "../" then just send 403 error from here itself
		if (props.RELATIVE_PATH_IN_URL.value.equals("not_allowed")
				// encoded path traversal with ../ and ./
				&& (encodedRequestURI.contains("..") || encodedRequestURI.contains("/./"))) {
			throw new HttpRuntimeException(403, "Failed to execute request. The URL contains '.' or '..' pattern.");
		}

		if (webContainerManager.isEncodedUriVulnerable(encodedRequestURI)) {
			// if requestURI is having any UTF-8 vulnerability
			// then just stop the execution from here itself
			return;
		}

		// decodeRequestURI also sets charsetResolvedFromContentType, which the policy created
		// below depends on.
		String decodedRequestURI = decodeRequestURI(encodedRequestURI);
		if (decodedRequestURI == null) {
			// if requestURI is null we should not go ahead
			return;
		}

		// set the decoded request URI here itself
		requestHeader.getDecodedRequestURIBytes().setString(decodedRequestURI);

		// if decodedRequestURI is a vulnerable string, stop here
		if (webContainerManager.isDecodedUriVulnerable(decodedRequestURI)) {
			return;
		}
		attributes.put(DECODED_REQUEST_URI_ATTR_NAME, decodedRequestURI);

		// if the request path has a matrix parameter, e.g.
		// "AuthenticateNonPrivilegedUserServlet;/B1", the matrix'ed part is removed.
		String parameterRemoved = PathUtil.removeParameter(decodedRequestURI);

		// The context is found by host and by the decoded path without matrix parameters.
		Context context = webContainerManager.getContextByPath(getHostHeaderAsHostInfo(), parameterRemoved, this);
		if (context != null) {
			this.context = context;

			// requestPath must be set based on the decodedRequestURI
			requestPath.parse(decodedRequestURI, context.getContextPath());

			requestSession.setContext(context);

			// The policy depends on the lookup path, so it can only be built after requestPath has
			// been parsed.
			requestEncodingPolicy = RequestEncodingPolicyUtil.create(context, getLookupPath(), charsetResolvedFromContentType);

			parameters = new RequestParameterMap(requestEncodingPolicy);
			// The parameter limit comes from the listener's connection descriptor.
			parameters.setMaxParameterCount(connectionDescriptor.getMaxParameterCount());

		}
	}

	public ProtocolVersion getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(ProtocolVersion proto) {
		protocolVersion = proto;
	}

	public Set<String> getConnectionHeaders() {
		return requestHeader.getConnectionHeaders();
	}

	public void addConnectionHeader(String connectionHeader) {
		requestHeader.addConnectionHeader(connectionHeader);
	}

	void clearConnectionHeaders() {
		requestHeader.clearConnectionHeaders();
	}

	public HttpServletResponseImpl getResponse() {
		return response;
	}

	public void setResponse(HttpServletResponseImpl resp) {
		response = resp;
	}

	public String getRequestInfo() {
		// Summary string for log messages; the servlet class name is "unknown" while no wrapper is
		// set.
		String servletName = "unknown";
		if (wrapper != null) {
			servletName = wrapper.getClassName();
		}
		return "request from " + getRemoteAddr() + ":" + getRemotePort() + ". servlet = " + servletName + ", contentlen = " + getContentLength();
	}

	public WebContainerManager getWebContainerManager() {
		return webContainerManager;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public boolean isBlockingMode() {
		return blockingMode;
	}

	public SSLSupport getSslSupport() {
		return sslSupport;
	}

	public void setSslSupport(SSLSupport sslSupport) {
		this.sslSupport = sslSupport;
	}

	private Multipart getMultipartProcessor(boolean throwISE) throws IOException {
		// The processor is built once and cached, so a multipart configuration pushed to the
		// execution context later has no effect on this request.
		if (multipartProcessor != null) {
			return multipartProcessor;
		}

		ExecutionContext executionContext = ExecutionContext.getExecutionContext();
		assert (executionContext != null);

		MultipartConfigElement multipartConfigElement = (MultipartConfigElement) executionContext.get(MULTIPART_CONFIG_CONTEXT_NAME);
		// With throwISE true a missing configuration throws IllegalStateException; with false the
		// method returns null.
		if (throwISE && (multipartConfigElement == null)) {
			throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3099));
		}

		if (multipartConfigElement != null) {
			multipartProcessor = new Multipart(this, multipartConfigElement);

			Object o = attributes.get(MULTIPART_PROGRESS_LISTENER_ATTR_NAME);
			// The progress listener attribute is honoured only if it is already set when the
			// processor is built.
			if (o instanceof ProgressListener) {
				multipartProcessor.setProgressListener((ProgressListener) o);
			}
		}

		return multipartProcessor;
	}

	@Override
	public Collection<Part> getParts() throws IOException, ServletException {
		// Unlike the parameter path, this asks for the processor in throwing mode, so a servlet
		// without multipart configuration gets IllegalStateException.
		checkIfFinished();
		Multipart multipart = getMultipartProcessor(true);
		if (multipart == null) {
			return Collections.emptyList();
		}

		return multipart.getParts();
	}

	@Override
	public Part getPart(String name) throws IOException, ServletException {
		checkIfFinished();
		Multipart multipart = getMultipartProcessor(true);
		if (multipart == null) {
			return null;
		}

		return multipart.getPart(name);
	}

	@Override
	public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) throws IOException, ServletException {
		checkIfFinished();
		// A repeated call returns the handler from the first call regardless of the class passed
		// now.
		if (associatedHttpUpgradeHandler != null) {
			return (T) associatedHttpUpgradeHandler;
		}

		// The listener must support upgrades; otherwise a ServletException names the listener id.
		if (!connectionDescriptor.isUpgradeSupported()) {
			throw new ServletException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3181,
					new Object[]{connectionDescriptor.getListenerId()}));
		}

		// Marks the stream as in use, so getReader fails for the rest of this request.
		getInputStream();

		ExecutionContext executionContext = ExecutionContext.getExecutionContext();
		executionContext.put("jeus.servlet.response.checkWriterAndOutputStream", Boolean.TRUE);

		Context currentWebContext = WebAppContextSwitch.getCurrentWebContext();

		T upgradeHandler;
		try {
			// The handler is created through the current context's managed instance support, and
			// any failure there is wrapped in a ServletException.
			upgradeHandler = (T) currentWebContext.getManagedInstance(handlerClass);
		} catch (Throwable t) {
			throw new ServletException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3177,
					new Object[]{handlerClass}), t);
		}

		associatedHttpUpgradeHandler = upgradeHandler;
		associatedUpgradeContext = currentWebContext;

		// Only records the request with the socket; the actual switch happens later in
		// performUpgrade.
		socket.upgradeRequested();

		return upgradeHandler;
	}

	@Override
	public DispatcherType getDispatcherType() {
		// Falls back to REQUEST when no dispatcher type was set through the attribute.
		if (dispatcherType != null) {
			return dispatcherType;
		} else {
			return DispatcherType.REQUEST;
		}
	}

	@Override
	public boolean authenticate(HttpServletResponse response) throws IOException, ServletException {
		checkIfFinished();
		try {
			// Delegates to the web-module login for the current servlet wrapper; only success of
			// that login gives true, and an AuthException becomes a ServletException.
			ExecutionWrapper aWrapper = WebAppContextSwitch.getCurrentExecutionWrapper();
			return WebModuleSecurityUtil.processLogin(this, response, aWrapper, true).isSuccess();
		} catch (AuthException ae) {
			throw new ServletException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3142), ae);
		}
	}

	@Override
	public void login(String username, String password) throws ServletException {
		checkIfFinished();
		// Null credentials are rejected first; when security is switched off the call then returns
		// silently without logging anyone in.
		if (username == null || password == null) {
			throw new ServletException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3974,
					new Object[]{username}));
		}
		Context context = WebAppContextSwitch.getCurrentWebContext();
		if (SecurityInstaller.isSecurityOff()) {
			return;
		}

		try {
			WebModuleSecurityUtil.loginBasic(context.getSecurityDomain(), this, username, password);

			// After a successful login any form-login info stored in the session is removed; every
			// failure is wrapped in a ServletException naming the user.
			removeLoginInfoFromSession();
		} catch (Throwable t) {
			throw new ServletException(JeusMessageBundles.getMessage(JeusMessage_Security._13,
					new Object[]{username}), t);
		}
	}

	private void removeLoginInfoFromSession() {
		// Uses getSession(false), so no session is created just to remove the entry.
		HttpSession session = getSession(false);
		if (session != null) {
			try {
				session.removeAttribute("j_security_check");
			} catch (Exception ignore) {
			}
		}
	}

	@Override
	public void logout() throws ServletException {
		checkIfFinished();
		try {
			// The security-service logout runs before the web-module logout; if either fails, the
			// session entry and the fields below are left as they were.
			SecurityCommonService.logoutWithRuntimeException();

			ExecutionWrapper aWrapper = WebAppContextSwitch.getCurrentExecutionWrapper();
			WebModuleSecurityUtil.processLogout(this, response, aWrapper, true);
		} catch (Exception e) {
			throw new ServletException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3143), e);
		}

		removeLoginInfoFromSession();

		// Reset remoteUser , userPrincipal and authType
		remoteUser = null;
		userPrincipal = null;
		authType = null;
	}

	public ServletSocket getSocket() {
		return socket;
	}

	public void setSocket(ServletSocket soc) throws IOException {
		socket = soc;
	}

	@Override
	public ServletContext getServletContext() {
		// Null before processCommonRequest finds a context and after clearing.
		return context;
	}

	/* AsyncSupported */
	public AsyncContext getAsyncContext() {
		// Throws IllegalStateException until startAsync has created a context.
		if (asyncContext == null) {
			throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3144));
		}
		return asyncContext;
	}

	public AsyncContext startAsync() throws IllegalStateException {
		// Uses this request and the stored response, so the response must be set first.
		return startAsync(this, response);
	}

	public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) throws IllegalStateException {
		// Checks run in order: finished state, null arguments, async support, then a finished
		// response.
		checkIfFinished();
		if ((servletRequest == null) || (servletResponse == null)) {
			throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3145));
		}

		if (!isAsyncSupported()) {
			throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3146));
		}

		if (response.isFinished()) {
			throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3147));
		}

		AsyncContextImpl newAsyncContext;
		boolean isAsyncContextChanged;
		// A second start is allowed only when the old context is reinitializable; its listeners
		// are copied to the new context so they receive the START event.
		if (asyncContext != null) { // asyncContext may be already started
			if (!asyncContext.isReinitializable()) {
				throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3148));
			}
			List<AsyncContextImpl.AsyncListenerWrapper> oldAsyncListenerList = asyncContext.getAsyncListenerList();
			newAsyncContext = new AsyncContextImpl(this, servletRequest, this.response, servletResponse);
			newAsyncContext.addAsyncListeners(oldAsyncListenerList);
			isAsyncContextChanged = true;
		} else {
			newAsyncContext = new AsyncContextImpl(this, servletRequest, this.response, servletResponse);
			isAsyncContextChanged = false;
		}

		// socket.asyncStarted() should be called after
		// AsyncContextImpl's are created.
		// If not, other thread may get them inconsistent
		socket.asyncStarted();

		// set asyncContext
		this.asyncContext = newAsyncContext;

		// fire start async event
		if (isAsyncContextChanged) {
			// After the START event the copied listeners are cleared, so they must register again
			// to receive later events.
			newAsyncContext.callAsyncListener(AsyncContextImpl.AsyncEventType.START, null);

			// After reinitialized asyncContext, it should clear old async listener list.
			newAsyncContext.clearAsyncListeners();
		}

		context.addAsyncContextList(newAsyncContext);

		// For CDI applications an activator is attached when the request is an HttpServletRequest;
		// otherwise the activator is set to null.
		if (context.getWebModuleDeployer().isCDIApplication() && (servletRequest instanceof HttpServletRequest)) {
			newAsyncContext.setAsyncServletContextActivator(
					new AsyncServletContextActivator(context.getWebModuleDeployer().getCDIBeanManager(), (HttpServletRequest) servletRequest));
		} else {
			newAsyncContext.setAsyncServletContextActivator(null);
		}

		return newAsyncContext;
	}

	protected void prepareProtocolAction() {
	}

	@Override
	public boolean isAsyncSupported() {
		// Every value in the execution context stacks is considered. Empty stacks give false, null
		// and TRUE values are skipped, and any FALSE gives false. Example: TRUE and null give
		// true, while TRUE and FALSE give false.
		List<Object> values = ExecutionContext.getValuesInContextStacks("jeus.servlet.async.supported");
		if (values.isEmpty()) {
			return false;
		}

		for (Object value : values) {
			if (value == null || (Boolean) value) {
				continue;
			}
			return false;
		}

		return true;
	}

	@Override
	public boolean isAsyncStarted() {
		// Async state lives on the socket, so this needs a socket set.
		return socket.isAsyncStarted();
	}

	public boolean checkAsyncContext() {
		// True only when an async context exists and it reports that it performed a pending
		// asynchronous job.
		return ((asyncContext != null) && asyncContext.checkAndDoAsynchronousJob());
	}

	public void asyncCompleted() {
		// The socket and context are updated before cleanup, so the request is no longer listed as
		// async while it is cleaned.
		socket.asyncCompleted();
		context.removeAsyncContextList(asyncContext);

		// The current thread may not be the one which processed this request.
		String threadName;
		Thread thread = Thread.currentThread();
		WebThreadStatistic webThreadStatistic;
		// Completion may run on any thread; a WebThread has its statistic reset to this request's
		// start time, while other threads get a new statistic.
		if (thread instanceof WebThread) {
			WebThread webThread = (WebThread) thread;
			webThreadStatistic = webThread.getStatistic();
			threadName = webThread.getWebThreadName();
			webThreadStatistic.setStartTime(getStartTime());
			webThreadStatistic.initializeProcessingTime();
		} else { // thread is not an instance of WebThread
			threadName = thread.getName();
			webThreadStatistic = new WebThreadStatistic(threadName, getStartTime());
		}

		if (asyncLogger.isLoggable(JeusMessage_WebContainer2._3173_LEVEL)) {
			asyncLogger.log(JeusMessage_WebContainer2._3173_LEVEL, JeusMessage_WebContainer2._3173, threadName, this);
		}

		// The boolean arguments and result values are defined by RequestProcessor; the statistics
		// flag comes from the container properties.
		RequestCleanupResult cleanupStatus = RequestProcessor.cleanupRequest(webThreadStatistic, this, response, true, true, true,
				webContainerManager.getContainerProperties().COLLECT_STATISTICS.value);

		switch (cleanupStatus.getValue()) {
			case IO_EXCEPTION:
				if (asyncLogger.isLoggable(JeusMessage_WebContainer4._4009_LEVEL)) {
					if (socket.isClosed()) {
						asyncLogger.log(JeusMessage_WebContainer4._4014_LEVEL, JeusMessage_WebContainer4._4014, threadName, socket.toString(), cleanupStatus.getError().toString());
					} else {
						asyncLogger.log(JeusMessage_WebContainer4._4009_LEVEL, JeusMessage_WebContainer4._4009, threadName, socket.toString(), cleanupStatus.getError());
					}
				}

				// After an I/O error or a system error the connection is not kept alive.
				socket.keepAlive(false);
				break;
			case SYSTEM_ERROR:
				if (asyncLogger.isLoggable(JeusMessage_WebContainer4._4010_LEVEL)) {
					asyncLogger.log(JeusMessage_WebContainer4._4010_LEVEL, JeusMessage_WebContainer4._4010, threadName, socket.toString(), cleanupStatus.getError());
				}

				socket.keepAlive(false);
				break;
			default:
				break;
		}

		// the connection is not recycled when its handling was taken over
		if (!(cleanupStatus.getValue() == RequestCleanupResultValues.OKAY_BUT_DO_NOT_HANDLE_CONNECTION)) {
			socket.requestDone();
		}

		if (asyncLogger.isLoggable(JeusMessage_WebContainer2._3174_LEVEL)) {
			asyncLogger.log(JeusMessage_WebContainer2._3174_LEVEL, JeusMessage_WebContainer2._3174, threadName, this);
		}
	}

	public void asyncDispatched() {
		socket.asyncDispatched();
	}

	public AsyncContextImpl getAsyncContextImpl() {
		return asyncContext;
	}

	public AccessLogger getAccessLogger() {
		// Uses the virtual host's access logger when a context is set and the container-wide
		// logger otherwise.
		if (context != null) {
			return context.getVirtualHost().getAccessLogger(true);
		} else {
			return webContainerManager.getAccessLogger();
		}
	}

	public long getMaxPostSize() {
		return connectionDescriptor.getMaxPostSize();
	}

	public int getMaxParameterCount() {
		return connectionDescriptor.getMaxParameterCount();
	}

	final X509Certificate[] makeX509CertificateFromByteArray(byte[] bytes, int offset, int length) {
		// Parses a byte range holding one or more concatenated certificates, growing the array by
		// one per certificate. An empty range gives null, and a parse error is logged and returns
		// the certificates read before it.
		X509Certificate[] jsseCerts = null;

		ByteArrayInputStream bais = new ByteArrayInputStream(bytes, offset, length);

		CertificateFactory cf;
		X509Certificate cert;
		try {
			cf = CertificateFactory.getInstance("X.509");

			while (bais.available() > 0) {
				cert = (X509Certificate) cf.generateCertificate(bais);
				if (jsseCerts == null) {
					jsseCerts = new X509Certificate[1];
					jsseCerts[0] = cert;
				} else {
					X509Certificate[] temp = new X509Certificate[jsseCerts.length + 1];
					System.arraycopy(jsseCerts, 0, temp, 0, jsseCerts.length);
					temp[jsseCerts.length] = cert;
					jsseCerts = temp;
				}
			}
		} catch (CertificateException e) {
			// ignore
			if (logger.isLoggable(JeusMessage_WebContainer2._3828_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3828_LEVEL, JeusMessage_WebContainer2._3828, requestPath.contextPath(), e);
			}
		}

		return jsseCerts;
	}

	public final String getCharsetResolvedFromContentType() {
		return charsetResolvedFromContentType;
	}

	protected final void checkIfFinished() {
		// With DISABLE_REQUEST_FINISH_CHECK on, calls on a finished request are allowed through.
		WebProperties webProperties = PropertyUtil.getContextPropertiesFromCurrentThread();
		if (!webProperties.DISABLE_REQUEST_FINISH_CHECK.value) {
			if (finished) {
				throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3070));
			}
		}
	}

	public HttpUpgradeHandler getHttpUpgradeHandler() {
		return associatedHttpUpgradeHandler;
	}

	public boolean isUsingReader() {
		return usingReader;
	}

	public final RequestHeader getRequestHeader() {
		return requestHeader;
	}

	public boolean supportMessageStyleBody() {
		return false;
	}

	public boolean isHttp2() {
		return protocolVersion == ProtocolVersion.HTTP20;
	}

	public int getStreamId() {
		return 1;
	}

	public PushBuilder newPushBuilder() {
		// Push is only possible over HTTP/2; other protocols get null and a log entry.
		if (protocolVersion != ProtocolVersion.HTTP20) {
			if (logger.isLoggable(JeusMessage_WebContainer2._3550_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3550_LEVEL, JeusMessage_WebContainer2._3550);
			}
			return null;
		}

		// An HTTP/2 request is expected to run on an Http2StreamSocket; the cast relies on that.
		Http2StreamSocket socket = (Http2StreamSocket) this.socket;

		// 2 is the HTTP/2 SETTINGS_ENABLE_PUSH identifier
		int clientEnablePush = socket.getClientSettings().getSetting(2);
		int serverEnablePush = socket.getServerSettings().getSetting(2);

		// Both peers must have push enabled with value 1; otherwise a DummyPushBuilder is returned
		// instead of null.
		if (clientEnablePush == 1 && serverEnablePush == 1) {
			return new PushBuilderImpl(this);
		} else {
			if (logger.isLoggable(JeusMessage_WebContainer2._3556_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3556_LEVEL, JeusMessage_WebContainer2._3556);
			}
			return new DummyPushBuilder();
		}
	}

	public RequestPath getRequestPath() {
		return requestPath;
	}

	public RequestEncodingPolicy getRequestEncodingPolicy() {
		return requestEncodingPolicy;
	}

	public void setRequestEncodingPolicy(RequestEncodingPolicy requestEncodingPolicy) {
		this.requestEncodingPolicy = requestEncodingPolicy;
	}

	public RequestParameterMap getParameters() {
		// Parses query and body before handing out the live map, not a copy.
		handleParameters();
		return parameters;
	}

	public RequestProcessor getRequestProcessor() {
		return requestProcessor;
	}

	public void setRequestProcessor(RequestProcessor requestProcessor) {
		this.requestProcessor = requestProcessor;
	}

	public void setDidReadFormData(boolean didReadFormData) {
		// Setting true makes handlePostData skip reading the body.
		this.didReadFormData = didReadFormData;
	}

	public List<Cookie> getReroutedCookies() {
		return requestSession.getReroutedCookies();
	}

	public void setTrailerMap(CaseInsensitiveHeaderNameMap trailerMap) {
		// Keeps only the first value of each trailer name as text. The ready flag is set and
		// waiters on the lock are notified in finally, so they wake even if copying fails.
		synchronized (lock) {
			try {
				Map<String, String> target = new HashMap<>();
				Set<String> keySet = trailerMap.keySet();
				Iterator<String> key = keySet.iterator();
				while (key.hasNext()) {
					String keyString = key.next();
					target.put(keyString, trailerMap.get(keyString).get(0).toString());
				}
				this.trailerMap = target;
				isTrailerReady = true;
			} finally {
				lock.notifyAll();
			}
		}
	}

	public Map<String, String> getTrailerFields() {
		// Returns null unless the socket is a ListenerSocket; otherwise the result is never null
		// and is an empty map when no trailers arrived.
		if (this.socket instanceof ListenerSocket) {
			ListenerSocket socket = (ListenerSocket) this.socket;

			// Trailers already held by the socket are copied without waiting.
			if (socket.getTrailerMap() != null) {
				setTrailerMap(socket.getTrailerMap());
			} else {
				synchronized (lock) {
					try {
						socket.removeEventop();
						// When a Trailer header was declared but trailers have not arrived, read
						// events are registered. The thread then waits up to 3000 ms for the
						// socket's trailers. Interrupts and I/O errors end the wait silently.
						if (trailerMap == null && getHeader("Trailer") != null && (!isTrailerReady)) {
							socket.registerReadEvent();

							synchronized (socket) { // woken by ListenerSocket.onRead(null) once the trailers are in
								if (socket.getTrailerMap() == null) {
									socket.wait(3000);
								}
							}
						}
					} catch (InterruptedException e) {

					} catch (IOException e) {

					} finally {
						try {
							socket.removeEventop();
						} catch (IOException ioe) {

						}
					}
				}
			}

			// Re-checked after the wait, so trailers that arrived during the wait are copied in.
			if (socket.getTrailerMap() != null) {
				setTrailerMap(socket.getTrailerMap());
			}

			if (trailerMap == null) {
				trailerMap = new HashMap<>();
			}
		} else {
			return null;
		}
		return trailerMap;
	}

	public boolean isTrailerFieldsReady() {
		// Protocol values below 11 report ready at once.
		if (getProtocolVersion().getValue() < 11) {
			return true;
		}

		// Only a chunked body or a protocol value of 20 can carry trailers; otherwise this returns
		// false.
		if (!(requestHeader.isChunkedTransferEncoding() || getProtocolVersion().getValue() == 20)) {
			return false;
		}

		// Trailers count as ready only after the body has been read to its end.
		if (!socket.isEof()) {
			return false;
		}
		return true;
	}

	protected boolean isTransferEncodingChunked() {
		return requestHeader.isChunkedTransferEncoding();
	}

	@Override
	public HttpServletMapping getHttpServletMapping() {
		// A dispatcher path set through the attribute wins over the request's own lookup path.
		String lookupPath = (String) this.getAttribute("jeus.servlet.filter.DISPATCHER_REQUEST_PATH");
		if (lookupPath == null) {
			lookupPath = requestPath.lookupPath();
		}

		MapperResult<ExecutionWrapper> mapper = context.getServletByPath(lookupPath);
		String servletName = mapper.getWrapper().getName();
		String urlPattern = mapper.getUrlPattern();

		// The root path maps with an empty pattern; other paths keep the pattern found by the
		// servlet mapper.
		if (lookupPath.equals("/")) {
			urlPattern = "";
		}
		return new HttpServletMappingImpl(lookupPath, servletName, urlPattern);
	}
}
