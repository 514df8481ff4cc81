/*
 * Wraps an HTTP request for a dispatch inside a web context. It keeps its own copies of the path
 * fields, the dispatch type and the dispatch-specific attributes, and passes all other attributes
 * through to the wrapped request. setRequest copies context path, servlet path, path info, query
 * string, URI, dispatch type and dispatch request path from the wrapped request, and the package
 * setters then overwrite them for the target. Parameters are built lazily on first access by
 * merging any dispatch query string with the wrapped request's parameters. When the target context
 * differs from the caller's, sessions are looked up through the target context's session manager.
 */
package jeus.servlet.engine.dispatch;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.RequestEncodingPolicy;
import jeus.servlet.engine.RequestEncodingPolicyUtil;
import jeus.servlet.engine.request.RequestParameterMap;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.servlet.util.AttributeNamesEnumerator;
import jeus.servlet.util.RequestUtil;
import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.util.ExecutionContext;
import jeus.util.logging.JeusLogger;

public class ApplicationHttpRequest extends HttpServletRequestWrapper {

    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.request");
    private final Context context;
    // HttpServletRequest Property
    private String contextPath;
    private final boolean crossContext;
    private DispatcherType dispatcherType;
    private RequestParameterMap parameters;
    private boolean parsedParams;
    private String pathInfo;
    private String queryParamString;
    private String queryString;
    /**
     * Kept as Object because it is copied straight from the wrapped request's attribute;
     * getAttribute hands out its toString form.
     */
    private Object requestDispatcherPath;
    private String requestURI;
    private String servletPath;
    // HttpServletRequest Property
    RequestEncodingPolicy requestEncodingPolicy;
    /**
     * Session taken from the target context's session manager and cached while unexpired; only
     * used when crossContext is true.
     */
    private WebSession webSession;
    /**
     * Include, forward and async path attributes for this dispatch, kept here so they shadow,
     * rather than overwrite, those of the wrapped request.
     */
    private final Map<String, Object> specialAttributes = new HashMap<String, Object>(5);
    /**
     * Appended verbatim to the end of getRequestURL when not null.
     */
    private String extraParameter;

    /**
     * crossContext decides whether getSession and isRequestedSessionIdValid consult this wrapper's
     * context instead of the wrapped request.
     */
    public ApplicationHttpRequest(HttpServletRequest request, Context context, String path, boolean crossContext) {
        super(request);
        this.context = context;
        this.crossContext = crossContext;

        setRequest(request);
        parameters = new RequestParameterMap(requestEncodingPolicy);
        requestEncodingPolicy = RequestEncodingPolicyUtil.create(context, path);
    }

    /**
     * The two engine dispatcher names are served from fields. Special path names come from this
     * dispatch's own map. When a value is absent during an include, forward and async names fall
     * back to the wrapped request, so an earlier forward's values stay visible. Include names
     * never fall back, so a nested include cannot see its parent's include values.
     */
    public Object getAttribute(String name) {
        if (name.equals("jeus.servlet.filter.DISPATCHER_TYPE")) {
            return dispatcherType;
        }
        if (name.equals("jeus.servlet.filter.DISPATCHER_REQUEST_PATH")) {
            if (requestDispatcherPath != null) {
                return requestDispatcherPath.toString();
            } else {
                return null;
            }
        }

        if (DispatchAttributes.isSpecial(name)) {
            Object attr = specialAttributes.get(name);
            if (attr == null && !DispatchAttributes.includeAttributeNames.contains(name) && getDispatcherType() == DispatcherType.INCLUDE) {
                return getRequest().getAttribute(name);
            }
            return attr;
        } else {
            return getRequest().getAttribute(name);
        }
    }

    /**
     * Combines this dispatch's special names with the wrapped request's names through
     * AttributeNamesEnumerator.
     */
    public Enumeration<String> getAttributeNames() {
        return new AttributeNamesEnumerator(Collections.enumeration(specialAttributes.keySet()), getRequest().getAttributeNames());
    }

    /**
     * Special path names are silently kept, so they cannot be removed through this wrapper; other
     * names go to the wrapped request.
     */
    public void removeAttribute(String name) {
        if (!DispatchAttributes.isSpecial(name)) {
            getRequest().removeAttribute(name);
        }
    }

    /**
     * The dispatch type and dispatch request path are stored in fields, not as attributes, so the
     * wrapped request never sees them change.
     */
    public void setAttribute(String name, Object value) {
        if (name.equals("jeus.servlet.filter.DISPATCHER_TYPE")) {
            dispatcherType = (DispatcherType)value;
            return;
        }
        if (name.equals("jeus.servlet.filter.DISPATCHER_REQUEST_PATH")) {
            requestDispatcherPath = value;
            return;
        }

        if (DispatchAttributes.isSpecial(name)) {
            // A null value for a special name is ignored rather than treated as a removal.
            if (value == null)
                return;
            specialAttributes.put(name, value);
        } else {
            getRequest().setAttribute(name, value);
        }
    }

    /**
     * Absolute paths go straight to the context; relative ones are resolved against the directory
     * of the current servlet path plus path info.
     */
    public RequestDispatcher getRequestDispatcher(String path) {
        if (path == null)
            return null;

        if (path.startsWith("/"))
            return context.getRequestDispatcher(path);

        // During an include, the included servlet path takes precedence over this request's own
        // servlet path.
        String servletPath = (String)getAttribute("javax.servlet.include.servlet_path");
        if (servletPath == null)
            servletPath = getServletPath();

        String pathInfo = getPathInfo();
        String requestPath = null;

        if (pathInfo == null) {
            requestPath = servletPath;
        } else {
            requestPath = servletPath + pathInfo;
        }

        // resolve the path relative to the directory of the current request path
        int pos = requestPath.lastIndexOf('/');
        String relative = null;
        // Example: requestPath /app/view/list.jsp and path edit.jsp give /app/view/edit.jsp; if
        // requestPath has no slash, path is simply appended to it.
        if (pos >= 0) {
            relative = requestPath.substring(0, pos + 1) + path;
        } else {
            relative = requestPath + path;
        }

        return context.getRequestDispatcher(relative);
    }

    public DispatcherType getDispatcherType() {
        return dispatcherType;
    }

    public String getContextPath() {
        return contextPath;
    }

    /**
     * Parameters are merged on the first call to any parameter getter and reused afterwards.
     */
    public String getParameter(String name) {
        parseParameters();
        getOriginalRequest();
        return parameters.getFirstValue(name);
    }

    public Map<String, String[]> getParameterMap() {
        parseParameters();
        return parameters.clonedMap();
    }

    public Enumeration<String> getParameterNames() {
        parseParameters();
        return Collections.enumeration(parameters.keySet());
    }

    public String[] getParameterValues(String name) {
        parseParameters();
        return parameters.getValues(name);
    }

    public String getPathInfo() {
        return pathInfo;
    }

    public String getQueryString() {
        return queryString;
    }

    public String getRequestURI() {
        return requestURI;
    }

    public StringBuffer getRequestURL() {
        StringBuffer url = new StringBuffer();
        String scheme = getScheme();
        int port = getServerPort();
        // A negative port is treated as 80.
        if (port < 0)
            port = 80;

        url.append(scheme);
        url.append("://");
        url.append(getServerName());
        if ((scheme.equals("http") && (port != 80)) || (scheme.equals("https") && (port != 443))) {
            url.append(':');
            url.append(port);
        }

        url.append(getRequestURI());
        if (extraParameter != null) {
            url.append(extraParameter);
        }

        return (url);
    }

    public String getServletPath() {
        return servletPath;
    }

    public HttpSession getSession() {
        return getSession(true);
    }

    /**
     * For cross-context requests, the session comes from the target context's session manager,
     * keyed by the id of the caller's session; otherwise the wrapped request decides.
     */
    public HttpSession getSession(boolean create) {
        if (crossContext) {

            // A cached unexpired session is reused; an expired one is dropped and looked up again.
            if (webSession != null) {
                if (!webSession.isExpired()) {
                    return webSession.getHttpWrapper();
                }
                webSession = null;
            }

            // The caller's session is created only when create is true, since its id is needed as
            // the key for the target session.
            HttpSession other = super.getSession(false);
            if (create && other == null)
                other = super.getSession(true);
            if (other != null) {
                WebSessionManager webSessionManager = context.getWebSessionManager();
                WebSession session = webSessionManager.getSession(other.getId());
                // Expiration Check
                if (session != null && session.isExpired())
                    session = null;
                // A new target session gets the context timeout, which is given in minutes and
                // converted to seconds, so 30 becomes 1800.
                if (create && session == null) {
                    session = webSessionManager.createSession(other.getId());
                    session.setMaxInactiveInterval(context.getSessionTimeoutMin() * 60);
                }
                if (session == null)
                    return null;

                webSession = session;
                // When the target session's wrapper is not the caller's session object, it is
                // passed to accessSession on the original request taken from the execution context
                // stack.
                if (other != webSession.getHttpWrapper()) {
                    HttpServletRequestImpl originalRequest =
                        (HttpServletRequestImpl)ExecutionContext.getFromContextStacks("jeus.servlet.engine.request_instance");
                    originalRequest.accessSession(webSession);
                }
                return webSession.getHttpWrapper();
            }
            return null;

        } else {
            return super.getSession(create);
        }
    }

    /**
     * Cross-context validity is checked in the target context's session manager; it is false when
     * no id was requested or the session is missing or expired.
     */
    public boolean isRequestedSessionIdValid() {
        if (crossContext) {
            String requestedSessionId = getRequestedSessionId();
            if (requestedSessionId == null)
                return false;
            WebSessionManager webSessionManager = context.getWebSessionManager();
            WebSession session = webSessionManager.getSession(requestedSessionId);

            return session != null && !session.isExpired();
        } else {
            return super.isRequestedSessionIdValid();
        }
    }

    void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    void setPathInfo(String pathInfo) {
        this.pathInfo = pathInfo;
    }

    void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    /**
     * Calling this again resets any values previously set through the package setters to those of
     * the new wrapped request.
     */
    void setRequest(HttpServletRequest request) {
        super.setRequest(request);
        dispatcherType = request.getDispatcherType();
        requestDispatcherPath = request.getAttribute("jeus.servlet.filter.DISPATCHER_REQUEST_PATH");
        contextPath = request.getContextPath();
        pathInfo = request.getPathInfo();
        queryString = request.getQueryString();
        requestURI = request.getRequestURI();
        servletPath = request.getServletPath();
    }

    void setRequestURI(String requestURI) {
        this.requestURI = requestURI;
    }

    void setServletPath(String servletPath) {
        this.servletPath = servletPath;
    }

    /**
     * Ensures mergeParameters runs at most once through this path; parsedParams is never reset.
     */
    void parseParameters() {
        if (parsedParams) {
            return;
        }

        mergeParameters();
        parsedParams = true;
        return;
    }

    /**
     * Without a dispatch query string, parameters come from the wrapped request. With one, the
     * query string is parsed and combined with the wrapped request's parameters. When either the
     * reset-character-encoding property or the v6 compatibility property is on, an engine
     * wrapper's own parameter map is reused instead of a map rebuilt from getParameterMap.
     */
    private void mergeParameters() {
        WebProperties contextProperties = PropertyUtil.getContextPropertiesFromCurrentThread();
        boolean useResetCharacterEncoding = contextProperties.USE_RESET_CHARACTER_ENCODING.value || contextProperties.V6_COMPATIABLE_REQUEST_SET_CHARACTER_ENCODING.value;

        HttpServletRequestImpl originalRequest = getOriginalRequest();
        requestEncodingPolicy = originalRequest.getRequestEncodingPolicy();
        ServletRequest outerRequest = getRequest();
        if (queryParamString == null || queryParamString.isEmpty()) {
            if (useResetCharacterEncoding) {
                // For a nested dispatch wrapper, its parameters are parsed first and its map
                // object is then shared.
                if (outerRequest instanceof ApplicationHttpRequest) {
                    ((ApplicationHttpRequest)outerRequest).parseParameters();
                    parameters = ((ApplicationHttpRequest)outerRequest).parameters;
                } else if (outerRequest instanceof HttpServletRequestImpl) {
                    parameters = ((HttpServletRequestImpl)outerRequest).getParameters();
                } else {
                    parameters = new RequestParameterMap(getRequest().getParameterMap(), requestEncodingPolicy);
                }
            } else {
                parameters = new RequestParameterMap(getRequest().getParameterMap(), requestEncodingPolicy);
            }
        } else {
            RequestParameterMap newParams = new RequestParameterMap(requestEncodingPolicy);
            // The original request's parameter limit is applied to both the new and the inherited
            // map.
            newParams.setMaxParameterCount(originalRequest.getMaxParameterCount());

            // The query string is turned back into bytes with the original request's query
            // encoding before parsing; an unsupported encoding falls back to the platform default.
            String requestQueryEncoding = originalRequest.getRequestQueryEncoding(false);
            byte[] queryBytes = null;
            try {
                queryBytes = queryParamString.getBytes(requestQueryEncoding);
            } catch (UnsupportedEncodingException e) {
                queryBytes = queryParamString.getBytes();
            }
            RequestUtil.processQueryString(queryBytes, newParams);

            RequestParameterMap oldParams = null;
            if (useResetCharacterEncoding) {
                if (outerRequest instanceof ApplicationHttpRequest) {
                    oldParams = ((ApplicationHttpRequest)outerRequest).getParameters();
                } else if (outerRequest instanceof HttpServletRequestImpl) {
                    oldParams = ((HttpServletRequestImpl)outerRequest).getParameters();
                } else {
                    oldParams = new RequestParameterMap(getRequest().getParameterMap(), requestEncodingPolicy);
                }
            } else {
                oldParams = new RequestParameterMap(getRequest().getParameterMap(), requestEncodingPolicy);
            }
            oldParams.setMaxParameterCount(originalRequest.getMaxParameterCount());

            // newParams becomes the result, with the wrapped request's parameters combined into
            // it.
            newParams.combine(oldParams);
            parameters = newParams;
        }
    }

    /**
     * A non-empty value makes mergeParameters parse this string and combine it with the wrapped
     * request's parameters.
     */
    void setQueryParams(String queryString) {
        this.queryParamString = queryString;
    }

    public void setExtraParameter(String extraParameter) {
        this.extraParameter = extraParameter;
    }

    /**
     * Maps this dispatch's path info, not the caller's, to a real path in this context.
     */
    public String getPathTranslated() {
        return (context.getRealPath(getPathInfo()));
    }

    public ServletContext getServletContext() {
        return context;
    }

    public String toString() {
        return (this.getClass().getName() + ": " + requestURI);
    }

    /**
     * The engine request for the current execution is taken from the execution context stack, not
     * found by unwrapping.
     */
    private HttpServletRequestImpl getOriginalRequest() {
        return (HttpServletRequestImpl)ExecutionContext.getFromContextStacks("jeus.servlet.engine.request_instance");
    }

    /**
     * An empty map triggers a fresh merge, so a parent wrapper whose parameters were never read is
     * merged on demand for a nested dispatch. A request that truly has no parameters merges again
     * on every call.
     */
    private RequestParameterMap getParameters() {
        if (parameters.size() == 0) {
            mergeParameters();
        }
        return parameters;
    }

}
