/*
 * Builds and sends an HTTP/2 server push derived from the current request. The constructor copies
 * the request's headers under lowercase names and drops cookie, conditional, range, expect and
 * referer headers. It then adds a fresh referer, one cookie header per request or response cookie,
 * and the first authorization value, and sets the session id and its URL or cookie tracking flags.
 * The builder methods edit the shared headers map and fields, and path() must be called before
 * each push(). push() merges query strings, may add the session id as a path parameter, writes a
 * push promise on the current stream and hands a reserved stream to the message reader. postPush()
 * then clears the path and the conditional headers, so the builder can be reused with a new path.
 */
package jeus.servlet.engine;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.SessionTrackingMode;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;
import javax.servlet.http.PushBuilder;

import jeus.servlet.ServletLoggers;
import jeus.servlet.connection.unified.http2.HeaderListBuilder;
import jeus.servlet.connection.unified.http2.HeaderListenerImpl;
import jeus.servlet.connection.unified.http2.Http2ConnectionOutputStream;
import jeus.servlet.connection.unified.http2.Http2MessageReader;
import jeus.servlet.connection.unified.http2.Http2Stream;
import jeus.servlet.connection.unified.http2.Http2StreamSocket;
import jeus.servlet.cookie.CookieHeader;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

/**
 * The implement class of javax.servlet.http.PushBuilder.
 */
public class PushBuilderImpl implements PushBuilder {
	
	/**
	 * Shared by all instances; its level decides whether scheduleServerPush collects and logs the
	 * promised headers.
	 */
	protected static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.response.http2");
	
	/**
	 * A List contains pushing cookies.
	 * Cookies in this list will be written into the Cookie header.
	 */
	protected List<Cookie> cookies = new ArrayList<Cookie>();
	
	/**
	 * The HttpServletRequestImpl reference.
	 */
	protected HttpServletRequestImpl request;
	
	/**
	 * A Map contains pushing headers and values.
	 */
	protected Map<String, List<String>> headers = new HashMap<String, List<String>>();
	
	/**
	 * The pushing method.
	 */
	protected String method = "GET";
	
	/**
	 * The pushing path.
	 * This path may contain query string, like <pre>/url/abc.jsp?key=value</pre>
	 */
	protected String path;
	
	/**
	 * The pushing query string.
	 * It may be set by queryString method, or parsed from path.
	 */
	protected String queryString;
	
	/**
	 * The pushing session id.
	 */
	protected String sessionId;
	
	/**
	 * The disallowed push-promising methods.
	 */
	protected static final Set<String> DISALLOWED_METHODS = new HashSet<String>();
	
	/**
	 * Whether session id from URL.
	 */
	protected boolean sessionFromURL;
	
	/**
	 * Whether session id from Cookie.
	 */
	protected boolean sessionFromCookie;
	
	static {
		// method() rejects these six, but push() only checks POST and PUT again.
		DISALLOWED_METHODS.add("POST");
		DISALLOWED_METHODS.add("PUT");
		DISALLOWED_METHODS.add("DELETE");
		DISALLOWED_METHODS.add("CONNECT");
		DISALLOWED_METHODS.add("OPTIONS");
		DISALLOWED_METHODS.add("TRACE");
	}
	
	PushBuilderImpl(HttpServletRequestImpl request) {
		this.request = request;
		Enumeration<String> headerNames = request.getHeaderNames();
		//initialize headers
		while(headerNames.hasMoreElements()) {
			// Keys are lowercased so the later lowercase lookups find them; two names differing
			// only in case end up under one key, and the last one copied wins.
			String name = headerNames.nextElement().toLowerCase();
			ArrayList<String> values = new ArrayList<String>();
			Enumeration<String> headerValues = request.getHeaders(name);
			while(headerValues.hasMoreElements()) {
				values.add(headerValues.nextElement());
			}
			headers.put(name, values);
		}
		// The cookie header is not copied because addCookieHeader rebuilds it from the cookies
		// list, which also holds cookies already added to the response.
		headers.remove("cookie");
		//initialize cookies
		Cookie[] cookieArray = request.getCookies();
		if(cookieArray != null) {
			for(Cookie c : cookieArray) {
				cookies.add(c);
			}
		}
		HttpServletResponseImpl response = request.getResponse();
		// Response cookies follow request cookies, so a name present in both yields two cookie
		// values.
		for(Cookie cookie : response.getCookies()) {
			cookies.add(cookie);
		}
		//initialize session id
		HttpSession session = request.getSession(false);
		if(session != null) {
			this.sessionId = session.getId();
		}
		if(this.sessionId == null) {
			this.sessionId = request.getRequestedSessionId();
		}
		//session tracking mode cookie / url
		this.sessionFromURL = request.isRequestedSessionIdFromURL();
		this.sessionFromCookie = request.isRequestedSessionIdFromCookie();
		// When the id came from neither URL nor cookie, for example from a session created during
		// this request, the context's effective tracking modes decide; both flags can be true.
		if(sessionId != null && !sessionFromURL && !sessionFromCookie) {
			Set<SessionTrackingMode> trackingModes = request.getContext().getEffectiveSessionTrackingModes();
			sessionFromURL = trackingModes.contains(SessionTrackingMode.URL);
			sessionFromCookie = trackingModes.contains(SessionTrackingMode.COOKIE);
		}
		// The pushed request is made unconditional and non-partial by stripping validators, range
		// and expect.
		headers.remove("if-unmodified-since");
		headers.remove("if-match");
		headers.remove("if-range");
		headers.remove("if-modified-since");
		headers.remove("if-none-match");
		headers.remove("range");
		headers.remove("expect");
		// Authorization is removed and then restored with only its first value, under the same
		// lowercase key.
		List<String> authHeader = headers.remove("authorization");
		headers.remove("referer");
		StringBuffer referer = request.getRequestURL();
		String requestQueryString = request.getQueryString();
		if(requestQueryString != null) {
			referer.append("?").append(requestQueryString);
		}
		addHeader("referer", referer.toString());
		// Must run after the cookies list has been filled above.
		addCookieHeader();
		if(authHeader != null) {
			setHeader("Authorization", authHeader.get(0));
		}
	}
	
	@Override
	public PushBuilder method(String method) {
		// upper is used only for the checks; the argument is stored unchanged, so " put " is
		// rejected as PUT while "get" is kept as "get".
		String upper = method.trim().toUpperCase();
		if(upper == null) {
			throw new NullPointerException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3551));
		}
		if(upper.isEmpty() || DISALLOWED_METHODS.contains(upper)) {
			throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3552));
		}
		this.method = method;
		return this;
	}
	
	@Override
	public PushBuilder queryString(String queryString) {
		// Not merged here; push() joins it with any query found in the path.
		this.queryString = queryString;
		return this;
	}
	
	@Override
	public PushBuilder sessionId(String sessionId) {
		this.sessionId = sessionId;
		return this;
	}
	
	@Override
	public PushBuilder setHeader(String name, String value) {
		// Replaces every existing value under the lowercase name with this single value.
		name = name.toLowerCase();
		List<String> values = headers.get(name);
		if(values == null) {
			values = new ArrayList<String>();
			headers.put(name, values);
		}
		else {
			values.clear();
		}
		values.add(value);
		return this;
	}
	
	@Override
	public PushBuilder addHeader(String name, String value) {
		name = name.toLowerCase();
		List<String> values = headers.get(name);
		if(values == null) {
			values = new ArrayList<String>();
			headers.put(name, values);
		}
		values.add(value);
		return this;
	}
	
	@Override
	public PushBuilder removeHeader(String name) {
		// Matching is by lowercase name, like setHeader and addHeader.
		headers.remove(name.toLowerCase());
		return this;
	}
	
	@Override
	public PushBuilder path(String path) {
		// A relative path gets the context path in front: with context "/app", "img/a.png" becomes
		// "/app/img/a.png", and with the root context "" it becomes "/img/a.png".
		if(path.startsWith("/")) {
			this.path = path;
		}
		else {
			String contextPath = request.getContextPath();
			this.path = contextPath + "/" + path;
		}
		return this;
	}
	
	@Override
	public void push() {
		try {
			// On a validation failure postPush still runs, so the builder is reset before the
			// exception propagates.
			if(path == null) {
				throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3553));
			}
			if(method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT")) {
				throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3554));
			}
		}
		catch(Exception e) {
			postPush();
			throw e;
		}
		
		StringBuilder realPath = new StringBuilder(path);
		String realQueryString = queryString;
		// Example: path "/app/a.jsp?x=1" with queryString "y=2" gives realPath "/app/a.jsp" and
		// realQueryString "x=1&y=2"; without a '?', queryString is used alone.
		int index = path.indexOf('?');
		if(index > -1) {
			realPath = new StringBuilder(path.substring(0, index));
			realQueryString = path.substring(index + 1);
			if(queryString != null) {
				realQueryString = realQueryString + "&" + queryString;
			}
		}
		
		// The session id goes in as a path parameter, ";name=id", and the name comes from the
		// context's session cookie descriptor.
		if(sessionId != null && sessionFromURL) {
			String cookieID = request.getContext().getSessionCookieDescriptor().getUrlCookieName();
			realPath.append(";");
			realPath.append(cookieID);
			realPath.append("=");
			realPath.append(sessionId);
		}
		try {
			scheduleServerPush(realPath.toString(), realQueryString);
		}
		catch(IOException e) {
			if(logger.isLoggable(JeusMessage_WebContainer2._3555_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3555_LEVEL, "Can not use a method that expects a request body.", e);
			}
			return;
		}
		finally {
			postPush();
		}
	}
	
	@Override
	public String getMethod() {
		return method;
	}
	
	@Override
	public String getQueryString() {
		return queryString;
	}
	
	@Override
	public String getSessionId() {
		return sessionId;
	}
	
	@Override
	public Set<String> getHeaderNames() {
		// The names returned are the lowercase keys of the headers map.
		return headers.keySet();
	}
	
	/**
	 * return the header of specified name.
	 * The name is case-insensitive.
	 * 
	 * @param name the header name
	 * @return the header of specified name.
	 */
	public String getHeader(String name) {
		// Only the first value is returned; null means no such header.
		List<String> values = headers.get(name.toLowerCase());
		if(values == null) {
			return null;
		}
		return values.get(0);
	}
	
	@Override
	public String getPath() {
		return path;
	}
	
	/**
	 * Each cookie becomes its own cookie header value, formatted by the context's CookieHeader
	 * using the request query encoding; the noSameSite request attribute defaults to false when
	 * unset.
	 */
	protected void addCookieHeader() {
		Context context = request.getContext();
		CookieHeader cookieHeader = context.getCookieHeader();
		String charset = request.getRequestQueryEncoding(true);
		for(Cookie c : cookies) {
			Boolean noSameSite = (Boolean)request.getAttribute("jeus.servlet.cookie.noSameSite");
			if(noSameSite == null) {
				noSameSite = false;
			}
			String headerValue = cookieHeader.generate(c, charset, noSameSite);
			addHeader("cookie", headerValue);
		}
	}
	
	/**
	 * The request socket is cast to Http2StreamSocket and its output stream to
	 * Http2ConnectionOutputStream, so this works only on an HTTP/2 stream connection.
	 */
	protected void scheduleServerPush(String realPath, String realQueryString) throws IOException {
		Http2MessageReader http2MessageReader = null;
		
		Socket socket = request.getSocket();
		Http2ConnectionOutputStream out = (Http2ConnectionOutputStream) socket.getOutputStream();
		Http2StreamSocket http2Socket = (Http2StreamSocket)socket;
		
		http2MessageReader = http2Socket.getHttp2MessageReader();
		
		// The promise is sent on the stream of the current request, and it announces the new
		// stream id taken from the reader.
		int streamId = http2Socket.getStreamId();
		int promisedStreamId = http2MessageReader.getPushStreamId();
		
		WebProperties props = PropertyUtil.getContextPropertiesFromCurrentThread();
		String encoding = props.RESPONSE_HEADER_ENCODING.value;
		
		HeaderListBuilder builder = new HeaderListBuilder();
		
		// get header info for log
		if (logger.isLoggable(JeusMessage_WebContainer2._3277_LEVEL)) {
			// Must be enabled before headers are added so that getDebugString has content later.
			builder.debug();
		}
		
		
		// The :path pseudo-header rejoins the path with its query, while the request header below
		// keeps them apart.
		String path = realPath;
		if (realQueryString != null) {
			path = realPath + "?" + realQueryString;
		}
		
		builder.encoding(encoding);
		
		builder.header(HeaderListenerImpl.PSEUDO_METHOD_HEADER_NAME_BYTES, method);
		builder.header(HeaderListenerImpl.PSEUDO_PATH_HEADER_NAME_BYTES, path);
		builder.header(HeaderListenerImpl.PSEUDO_SCHEME_HEADER_NAME_BYTES, request.getScheme());
		// Example authority: server name example.com on port 8443 gives "example.com:8443".
		builder.header(HeaderListenerImpl.PSEUDO_AUTHORITY_HEADER_NAME_BYTES, request.getServerName() + ":" + request.getServerPort());
		
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			String key = entry.getKey();
			List<String> values = entry.getValue();
			for (String value : values) {
				builder.header(key, value);
			}
		}
		
		Http2Stream pushStream = new Http2Stream(promisedStreamId, null);
		// A promised stream begins in the reserved (local) state until the server starts its
		// response.
		pushStream.setState(Http2Stream.State.RESERVED_LOCAL);
		
		if (logger.isLoggable(JeusMessage_WebContainer2._3277_LEVEL)) {
			StringBuilder headerDebugInfo = builder.getDebugString();
			if(headerDebugInfo != null) {
				logger.log(JeusMessage_WebContainer2._3277_LEVEL, JeusMessage_WebContainer2._3277, streamId, promisedStreamId, headerDebugInfo.toString());
			}
		} 
		
		// The promise goes out before the stream's request header is filled and the push is
		// scheduled.
		out.writePushPromise(streamId, pushStream, builder.build());
		
		// The reserved stream gets the same method, path (with any session parameter), query and
		// headers, so it can be served as if a client had sent it.
		RequestHeader requestHeader = pushStream.getRequestHeader();
		
		requestHeader.getMethodBytes().setString(method);
		requestHeader.getOriginalRequestURIBytes().setString(realPath);
		requestHeader.getQueryStringBytes().setString(realQueryString);
		
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			String name = header.getKey();
			for (String value : header.getValue()) {
				requestHeader.addHeader(name, value, true);
			}
		}
		
		if(http2MessageReader != null) {
			// Queues the pushed request for processing by the connection's message reader.
			http2MessageReader.schedulePushRequest(pushStream);
		}
	}
	
	/**
	 * Only the path and two conditional headers are reset; method, query string, session id and
	 * the other headers carry over to the next push.
	 */
	protected void postPush() {
		path = null;
		removeHeader("if-none-match");
		removeHeader("if-modified-since");
	}
}
