/*
 * Adapts the engine's Request to the HttpServletRequest API for one web context. Headers,
 * addresses, protocol and the secure flag are read straight from the wrapped Request. Path parts
 * come from a RequestPath that splits the request URI against the context path. Parameters are
 * parsed lazily, on first access, with the RequestEncodingPolicy built in the constructor, so a
 * character encoding set after that point takes effect only if the policy accepts user encodings.
 * Attributes live in a local map, the wrapped request's attributes win on read, and changes are
 * reported to the context's ListenerManager; many entry points first call checkIfFinished, which
 * throws IllegalStateException once the underlying request has finished.
 */
package jeus.servlet.engine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

import jeus.security.base.SecurityCommonService;
import jeus.security.container.web.ServletSecurity;
import jeus.security.spi.SecurityInstaller;
import jeus.servlet.engine.multipart.Multipart;
import jeus.servlet.engine.multipart.ProgressListener;
import jeus.servlet.engine.request.RequestParameterMap;
import jeus.servlet.engine.request.RequestPath;
import jeus.servlet.http.util.ContentType;
import jeus.servlet.listener.ListenerManager;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.property.WebProperties;
import jeus.servlet.session.ServletRequestSession;
import jeus.servlet.util.LazyInit;
import jeus.servlet.util.LocaleUtil;
import jeus.servlet.util.TimeUtil;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.util.HostInfo;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_Security;

public final class JeusServletRequest
        implements HttpServletRequest
{
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger(JeusServletRequest.class.getName());

    private final Context context;
    private final Request request;
    private final RequestPath requestPath;
    /**
     * Holds attributes set through this wrapper; getAttribute looks here only after the wrapped
     * request returns null, and getAttributeNames lists only these keys.
     */
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    private final ServletRequestSession requestSession;

    /**
     * Decides the parameter and body encodings; the lazily built parameter map shares it, so
     * setUserEncoding affects any parsing that has not happened yet.
     */
    private final RequestEncodingPolicy encodingPolicy;
    /**
     * Parses the parameters on the first get(); isInitialized tells setCharacterEncoding whether
     * that parsing has already happened.
     */
    private final LazyInit<RequestParameterMap> lazyParameters;
    /**
     * Stays null until setCharacterEncoding accepts a name; getCharacterEncoding uses it only as a
     * flag.
     */
    private String characterEncoding;

    /**
     * Set by setServletConfig; getMultipartProcessor reads its multipart configuration whenever no
     * processor is cached.
     */
    private ServletConfigImpl servletConfig;

    /**
     * Cached multipart processor; getMultipartProcessor returns it at once whenever it is
     * non-null.
     */
    private Multipart multipart;

    public JeusServletRequest(Context context, Request request)
    {
        this.context = context;
        this.request = request;
        // Splits the raw URI against the context path; getContextPath, getServletPath and
        // getPathInfo all read from this one object.
        this.requestPath = new RequestPath(request.getRequestUri(), context.getContextPath());
        // Session lookup and creation are handed to a helper bound to this wrapper.
        this.requestSession = new ServletRequestSession(this);
        // The policy is chosen from the context, the lookup path and the charset named in the
        // Content-Type header, if there is one.
        this.encodingPolicy = RequestEncodingPolicyUtil.create(context,
                requestPath.lookupPath(), ContentType.getCharset(request.getHeader("Content-Type")));
        // Parsing waits until the first parameter access, so a setCharacterEncoding call made
        // before then can still change how values are decoded.
        this.lazyParameters = new LazyInit<RequestParameterMap>(
                new LazyInit.Initializer<RequestParameterMap>()
                {
                    @Override
                    public RequestParameterMap init()
                    {
                        return new RequestParameterMap(encodingPolicy);
                    }
                });
    }

    /**
     * Guards calls made after the request has finished; when the context property disables the
     * check, the method returns at once and the call goes on against the finished request.
     */
    private void checkIfFinished()
    {
        WebProperties properties = context.getContextProperties();
        if (properties.DISABLE_REQUEST_FINISH_CHECK.value)
        {
            return ;
        }

        if (request.isFinished())
        {
            throw new IllegalStateException(JeusMessageBundles.getMessage(
                    JeusMessage_WebContainer2._3070));
        }
    }

    @Override
    public Object getAttribute(String name)
    {
        checkIfFinished();

        // first get the attribute from the underlying request
        Object value = request.getAttribute(name);
        if (value != null)
        {
            return value;
        }

        // A local value is reached only when the wrapped request has none, so a name set here that
        // also exists there is shadowed on read.
        return attributes.get(name);
    }

    @Override
    public Enumeration<String> getAttributeNames()
    {
        checkIfFinished();
        // Lists only the names set locally, not those held by the wrapped request.
        return Collections.enumeration(attributes.keySet());
    }

    @Override
    public String getCharacterEncoding()
    {
        checkIfFinished();

        // Reports null until setCharacterEncoding succeeds, even when the Content-Type header
        // names a charset.
        if (characterEncoding == null)
        {
            return null;
        }

        // After a successful set, the policy's body encoding is returned rather than the stored
        // name.
        return encodingPolicy.getBodyEncoding();
    }

    @Override
    public void setCharacterEncoding(String enc)
            throws UnsupportedEncodingException
    {
        // The encoding is applied only when the policy accepts user encodings or the parameters
        // have not been parsed yet; otherwise the call is silently ignored.
        if (this.encodingPolicy.useUserEncoding() || !lazyParameters.isInitialized())
        {
            // throws UnsupportedEncodingException for an unknown encoding
            "t".getBytes(enc);

            // Both assignments come after the validation, so an unknown name leaves the earlier
            // state unchanged.
            this.characterEncoding = enc;
            this.encodingPolicy.setUserEncoding(enc);
        }
    }

    @Override
    public int getContentLength()
    {
        long l = getContentLengthLong();
        // Example: a Content-Length of 3000000000 exceeds Integer.MAX_VALUE (2147483647), so the
        // method returns -1 rather than a truncated value.
        if (l > Integer.MAX_VALUE)
        {
            return -1;
        }

        return (int) l;
    }

    @Override
    public long getContentLengthLong()
    {
        String contentLength = request.getHeader("Content-Length");
        // A missing or empty header gives -1; a non-numeric value makes Long.parseLong throw
        // NumberFormatException.
        if (contentLength == null || contentLength.isEmpty())
        {
            return -1;
        }

        return Long.parseLong(contentLength);
    }

    @Override
    public String getContentType()
    {
        return request.getHeader("Content-Type");
    }

    @Override
    public ServletInputStream getInputStream()
            throws IOException
    {
        return null;
    }

    @Override
    public String getParameter(String name)
    {
        checkIfFinished();
        // The first lazyParameters.get() parses the parameters, and later calls reuse the same
        // map.
        return lazyParameters.get().getFirstValue(name);
    }

    @Override
    public Enumeration<String> getParameterNames()
    {
        // Unlike getParameter, this method and the next two skip checkIfFinished.
        return Collections.enumeration(lazyParameters.get().keySet());
    }

    @Override
    public String[] getParameterValues(String name)
    {
        return lazyParameters.get().getValues(name);
    }

    @Override
    public Map<String, String[]> getParameterMap()
    {
        return lazyParameters.get().unmodifiableMap();
    }

    @Override
    public String getProtocol()
    {
        return request.getProtocol();
    }

    @Override
    public String getScheme()
    {
        // The scheme depends only on the secure flag: https when secure, http otherwise.
        return request.isSecure() ? "https" : "http";
    }

    @Override
    public String getServerName()
    {
        // The server name and the port both come from the request's HostInfo.
        HostInfo info = request.getHostInfo();
        return info.getQualifiedHostName();
    }

    @Override
    public int getServerPort()
    {
        HostInfo info = request.getHostInfo();
        return info.getPort();
    }

    @Override
    public BufferedReader getReader()
            throws IOException
    {
        checkIfFinished();

        return null;
    }

    @Override
    public String getRemoteAddr()
    {
        return request.getRemoteAddr();
    }

    @Override
    public String getRemoteHost()
    {
        return null;
    }

    @Override
    public void setAttribute(String name, Object o)
    {
        checkIfFinished();

        // A null name is ignored without error.
        if (name == null)
        {
            return ; // do nothing
        }

        // Setting null counts as removal, so listeners see a removed event, not an added one.
        if (o == null)
        {
            removeAttribute(name);
            return ;
        }

        // put returns the previous value, which picks the event: a replaced event carrying the old
        // value, or an added event carrying the new one.
        Object obj = attributes.put(name, o);

        ListenerManager listenerManager = context.getListenerManager();
        if (obj != null)
        {
            // Listener failures are logged and swallowed, so setAttribute does not fail and the
            // attribute stays set.
            try
            {
                ServletRequestAttributeEvent srae =
                        new ServletRequestAttributeEvent(context, this, name, obj);
                listenerManager.fireRequestAttributeReplacedEvent(srae);
            }
            catch (Throwable th)
            {
                if (logger.isLoggable(JeusMessage_WebContainer2._3605_LEVEL))
                {
                    logger.log(JeusMessage_WebContainer2._3605_LEVEL,
                            JeusMessage_WebContainer2._3605, th);
                }
            }
        }
        else
        {
            try
            {
                ServletRequestAttributeEvent srae =
                        new ServletRequestAttributeEvent(context, this, name, o);
                listenerManager.fireRequestAttributeAddedEvent(srae);
            }
            catch (Throwable th)
            {
                if (logger.isLoggable(JeusMessage_WebContainer2._3606_LEVEL))
                {
                    logger.log(JeusMessage_WebContainer2._3606_LEVEL,
                            JeusMessage_WebContainer2._3606, th);
                }
            }
        }
    }

    @Override
    public void removeAttribute(String name)
    {
        checkIfFinished();
        // The event carries the removed value, which is null when the name was not present.
        Object obj = attributes.remove(name);

        ListenerManager listenerManager = context.getListenerManager();
        // Listener exceptions are logged, not thrown, and by then the attribute is already gone.
        if (listenerManager != null)
        {
            try
            {
                ServletRequestAttributeEvent srae =
                        new ServletRequestAttributeEvent(context, this, name, obj);
                listenerManager.fireRequestAttributeRemovedEvent(srae);
            }
            catch (Exception e)
            {
                if (logger.isLoggable(JeusMessage_WebContainer2._3604_LEVEL))
                {
                    logger.log(JeusMessage_WebContainer2._3604_LEVEL,
                            JeusMessage_WebContainer2._3604, e);
                }
            }
        }
    }

    @Override
    public Locale getLocale()
    {
        // Takes the first locale parsed from Accept-Language; nextElement throws
        // NoSuchElementException if the enumeration is empty.
        return getLocales().nextElement();
    }

    @Override
    public Enumeration<Locale> getLocales()
    {
        return LocaleUtil.getLocales(request.getHeader("Accept-Language"));
    }

    @Override
    public boolean isSecure()
    {
        return request.isSecure();
    }

    @Override
    public RequestDispatcher getRequestDispatcher(String path)
    {
        checkIfFinished();

        return context.getRequestDispatcher(path);
    }

    @Override
    @Deprecated
    public String getRealPath(String path)
    {
        return context.getRealPath(path);
    }

    @Override
    public int getRemotePort()
    {
        return request.getRemotePort();
    }

    @Override
    public String getLocalName()
    {
        return request.getLocalName();
    }

    @Override
    public String getLocalAddr()
    {
        return request.getLocalAddr();
    }

    @Override
    public int getLocalPort()
    {
        return request.getLocalPort();
    }

    @Override
    public ServletContext getServletContext()
    {
        return context;
    }

    @Override
    public AsyncContext startAsync()
            throws IllegalStateException
    {
        return null;
    }

    public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse)
            throws IllegalStateException
    {
        return null;
    }

    @Override
    public boolean isAsyncStarted()
    {
        return request.isAsyncStarted();
    }

    @Override
    public boolean isAsyncSupported()
    {
        return false;
    }

    @Override
    public AsyncContext getAsyncContext()
    {
        return null;
    }

    @Override
    public DispatcherType getDispatcherType()
    {
        // The dispatcher type is stored as an attribute of the wrapped request, so this returns
        // null when none has been set.
        return (DispatcherType) request.getAttribute("jeus.servlet.filter.DISPATCHER_TYPE");
    }

    @Override
    public String getAuthType()
    {
        return request.getAuthType();
    }

    @Override
    public Cookie[] getCookies()
    {
        checkIfFinished();

        return null;
    }

    @Override
    public long getDateHeader(String name)
    {
        // Reads through getHeader, so the lookup matches plain header reads.
        String value = getHeader(name);
        if (value == null)
        {
            // An absent header gives -1; a present header that TimeUtil cannot parse (it returns
            // -1) raises IllegalArgumentException naming the header and its value.
            return -1L;
        }

        long date = TimeUtil.getDateLong(value);
        if (date != -1L)
        {
            return date;
        }

        throw new IllegalArgumentException(JeusMessageBundles.getMessage(
                JeusMessage_WebContainer2._3421, new Object[]{name, value}));
    }

    @Override
    public String getHeader(String name)
    {
        return request.getHeader(name);
    }

    @Override
    public Enumeration<String> getHeaders(String name)
    {
        return request.getHeaders(name);
    }

    @Override
    public Enumeration<String> getHeaderNames()
    {
        return request.getHeaderNames();
    }

    @Override
    public int getIntHeader(String name)
    {
        // An absent header gives -1; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        String value = request.getHeader(name);
        if (value == null)
        {
            return -1;
        }

        return Integer.parseInt(value);
    }

    @Override
    public String getMethod()
    {
        return request.getMethod();
    }

    @Override
    public String getPathInfo()
    {
        return requestPath.pathInfo();
    }

    @Override
    public String getPathTranslated()
    {
        // Maps the path info through the context's real-path lookup.
        return context.getRealPath(getPathInfo());
    }

    @Override
    public String getContextPath()
    {
        return requestPath.contextPath();
    }

    @Override
    public String getQueryString()
    {
        String queryString = request.getQueryString();
        if (queryString == null)
        {
            return null;
        }

        return queryString;
    }

    @Override
    public String getRemoteUser()
    {
        // unsupported
        return null;
    }

    @Override
    public boolean isUserInRole(String role)
    {
        checkIfFinished();

        if (role == null)
        {
            return false;
        }

        role = role.trim();
        if ("*".equals(role))
        {
            return false;
        }

        return false;
    }

    @Override
    public Principal getUserPrincipal()
    {
        return request.getPrincipal();
    }

    @Override
    public String getRequestedSessionId()
    {
        checkIfFinished();

        // When several candidate IDs were sent, the first one is reported; if none were sent, the
        // result is null.
        List<String> ids = requestSession.getRequestedSessionIds();
        if (!ids.isEmpty())
        {
            return ids.get(0);
        }

        return null;
    }

    @Override
    public String getRequestURI()
    {
        if (this.context.getContextProperties().RETURN_DECOED_REQUEST_URI.value)
        {
        }

        return request.getRequestUri();
    }

    @Override
    public StringBuffer getRequestURL()
    {
        return null;
    }

    @Override
    public String getServletPath()
    {
        return requestPath.servletPath();
    }

    @Override
    public HttpSession getSession(boolean create)
    {
        // An existing session is returned whatever the create flag says.
        WebSession webSession = requestSession.getSession();
        if (webSession != null)
        {
            return webSession.getHttpWrapper();
        }

        if (!create)
        {
            return null;
        }

        // The session count is checked before a new session is made; with create false, no session
        // is ever created.
        requestSession.checkSessionCount();
        return requestSession.createSession().getHttpWrapper();
    }

    @Override
    public HttpSession getSession()
    {
        return getSession(true);
    }

    @Override
    public String changeSessionId()
    {
        return requestSession.changeSessionId();
    }

    @Override
    public boolean isRequestedSessionIdValid()
    {
        return false;
    }

    @Override
    public boolean isRequestedSessionIdFromCookie()
    {
        return requestSession.isSessionFromCookie();
    }

    @Override
    public boolean isRequestedSessionIdFromURL()
    {
        return requestSession.isSessionFromURL();
    }

    @Override
    @Deprecated
    public boolean isRequestedSessionIdFromUrl()
    {
        return isRequestedSessionIdFromURL();
    }

    @Override
    public boolean authenticate(HttpServletResponse response)
            throws IOException, ServletException
    {
        checkIfFinished();

        return false;
    }

    @Override
    public void login(String username, String password)
            throws ServletException
    {
        checkIfFinished();

        // Null credentials are rejected before the security state is checked, even when security
        // is off.
        if (username == null || password == null)
        {
            throw new ServletException(JeusMessageBundles.getMessage(
                    JeusMessage_WebContainer2._3974, new Object[]{username}));
        }

        // With security off, login returns normally without authenticating anyone.
        if (SecurityInstaller.isSecurityOff())
        {
            return ;
        }

        try
        {
            // Authenticates against the context's security domain; any failure is rewrapped as a
            // ServletException naming the user.
            ServletSecurity.loginServletCaller(context.getSecurityDomain(), username, password);
        }
        catch (Exception e)
        {
            throw new ServletException(JeusMessageBundles.getMessage(
                    JeusMessage_Security._13, new Object[]{username}), e);
        }
    }

    @Override
    public void logout()
            throws ServletException
    {
        checkIfFinished();

        try
        {
            // Any exception from the security service is wrapped in a ServletException.
            SecurityCommonService.logoutWithRuntimeException();
        }
        catch (Exception e)
        {
            throw new ServletException(JeusMessageBundles.getMessage(
                    JeusMessage_WebContainer2._3143), e);
        }
    }

    /**
     * Returns the cached processor if one is set; otherwise it needs setServletConfig to have been
     * called, and it yields null when the servlet has no multipart configuration.
     */
    private Multipart getMultipartProcessor()
    {
        if (multipart != null)
        {
            return multipart; // get multipart processor which is already retrieved.
        }

        MultipartConfigElement multipartConfig = servletConfig.getMultipartConfig();
        if (multipartConfig == null)
        {
            return null;
        }

        Object listener = getAttribute("jeus.servlet.engine.multipart.ProgressListener");
        if (listener instanceof ProgressListener)
        {
            multipart.setProgressListener((ProgressListener) listener);
        }

        return multipart;
    }

    /**
     * Must be called before getParts or getPart, because the multipart lookup dereferences this
     * config when nothing is cached.
     */
    public void setServletConfig(ServletConfigImpl servletConfig)
    {
        this.servletConfig = servletConfig;
    }

    @Override
    public Collection<Part> getParts()
            throws IOException, ServletException
    {
        checkIfFinished();

        // A servlet without multipart configuration gets an empty collection, not an exception.
        Multipart multipart = getMultipartProcessor();
        if (multipart == null)
        {
            return Collections.emptyList();
        }

        return multipart.getParts();
    }

    @Override
    public Part getPart(String name)
            throws IOException, ServletException
    {
        checkIfFinished();

        // Without a multipart configuration, every name resolves to null.
        Multipart multipart = getMultipartProcessor();
        if (multipart == null)
        {
            return null;
        }

        return multipart.getPart(name);
    }

    @Override
    public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass)
            throws IOException, ServletException
    {
        checkIfFinished();

        // Any Throwable raised while the context supplies the handler, errors included, becomes a
        // ServletException naming the handler class.
        try
        {
            @SuppressWarnings("unchecked")
            T upgradeHandler = (T) (context.getManagedInstance(handlerClass));
            return upgradeHandler;
        }
        catch (Throwable t)
        {
            throw new ServletException(JeusMessageBundles.getMessage(
                    JeusMessage_WebContainer2._3177, new Object[]{handlerClass}), t);
        }
    }
}
