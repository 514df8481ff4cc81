/*
 * Supplies the session manager with per-application listener and session cookie settings. The
 * listener getters all return the ListenerManager of the web context that is current on the
 * thread, or null when there is none. The static cookie helpers find a Context from the request
 * and then resolve each attribute. Most attributes follow the same order: a programmatic
 * SessionCookieConfig value marked as set, then the session cookie descriptor, then the schema
 * default of SessionCookieConfigType. getJeusJSessionIdCookie puts these values together into a
 * Cookie, and ServletRequestSession uses the static name lookup to pick out session cookies.
 */
package jeus.servlet.session;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import jeus.servlet.deployment.descriptor.SessionCookieDescriptor;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.listener.ListenerManager;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.sessionmanager.AbstractSessionConfig;
import jeus.sessionmanager.Router;
import jeus.sessionmanager.SessionActivationListener;
import jeus.sessionmanager.SessionAttributeListener;
import jeus.sessionmanager.SessionIdListener;
import jeus.sessionmanager.SessionListener;
import jeus.sessionmanager.WebRouterConfig;
import jeus.sessionmanager.WebSessionConfig;
import jeus.util.xml.XMLUtils;
import jeus.xml.binding.jeusDD.SessionCookieConfigType;

public class WebSessionConfigImpl extends AbstractSessionConfig implements WebSessionConfig, WebRouterConfig {

    public WebSessionConfigImpl(Router router) {
        super(router);
    }

    /**
     * Returns the thread's current web context, not one stored in this object, so the answer
     * depends on which application is switched in.
     */
    public ServletContext getServletContext() {
        return WebAppContextSwitch.getCurrentWebContext();
    }

    /**
     * All six listener getters return the same ListenerManager, which serves as every listener
     * type; each returns null when no web context is current.
     */
    public SessionListener getPostCreationListenerSupport() {
        return getCurrentContextListenerSupport();
    }

    public SessionListener getPreDestructionListenerSupport() {
        return getCurrentContextListenerSupport();
    }

    public SessionActivationListener getPostActivationListenerSupport() {
        return getCurrentContextListenerSupport();
    }

    public SessionActivationListener getPrePassivationListenerSupport() {
        return getCurrentContextListenerSupport();
    }

    public SessionAttributeListener getAttributeListenerSupport() {
        return getCurrentContextListenerSupport();
    }

    public SessionIdListener getSessionIdListenerSupport() {
        return getCurrentContextListenerSupport();
    }

    public String getSessionCookieName(HttpServletRequest request) {
        return getJeusSessionCookieName(request);
    }

    public String getSessionUrlParamName(HttpServletRequest request) {
        // A fixed name for every request; neither the context nor its descriptor is consulted.
        return "jsessionid";
    }

    public String getSessionCookiePath(HttpServletRequest request) {
        return getJeusCookiePath(request);
    }

    public String getSessionCookieDomain(HttpServletRequest request) {
        return getJeusCookieDomain(request);
    }

    public int getSessionCookieVersion(HttpServletRequest request) {
        return getJeusCookieVersion(request);
    }

    public int getSessionCookieMaxAge(HttpServletRequest request) {
        return getJeusCookieMaxAge(request);
    }

    public boolean isSessionCookieSecure(HttpServletRequest request) {
        return isJeusCookieSecure(request);
    }

    public boolean isSessionCookieHttpOnly(HttpServletRequest request) {
        return isJeusCookieHttpOnly(request);
    }

    public static Cookie getJeusJSessionIdCookie(HttpServletRequest request, String sessionId) {
        // Each attribute is resolved on its own, so the request's context is looked up once per
        // attribute.
        Cookie sessionCookie = new Cookie(getJeusSessionCookieName(request), sessionId);

        sessionCookie.setVersion(getJeusCookieVersion(request));
        sessionCookie.setMaxAge(getJeusCookieMaxAge(request));
        sessionCookie.setSecure(isJeusCookieSecure(request));
        sessionCookie.setComment(getJeusCookieComment(request));
        sessionCookie.setHttpOnly(isJeusCookieHttpOnly(request));

        String path = getJeusCookiePath(request);
        // Path and domain are set only when non-empty, otherwise the Cookie keeps its own
        // defaults; the comment may be null.
        if(path != null && path.length() > 0)
            sessionCookie.setPath(path);

        String domain = getJeusCookieDomain(request);
        if(domain != null && domain.length() > 0)
            sessionCookie.setDomain(domain);

        return sessionCookie;
    }


    public static String getJeusSessionCookieName(HttpServletRequest request) {
        // With a context, the cached name is used as is, and neither the programmatic config nor
        // the descriptor is read here.
        Context jeusContext = getJeusContext(request);
        if (jeusContext == null)
            return (String) XMLUtils.getDefaultValue(SessionCookieConfigType.class, "cookieName", String.class);
        else
            return jeusContext.getCachedSessionCookieName();

    }

    private static int getJeusCookieVersion(HttpServletRequest request) {
        // Unlike most attributes, the version skips the programmatic config and comes only from
        // the descriptor or the schema default.
        Context jeusContext = getJeusContext(request);
        if (jeusContext == null)
            return (Integer) XMLUtils.getDefaultValue(SessionCookieConfigType.class, "version", Integer.class);

        SessionCookieDescriptor sessionCookieDescriptor = jeusContext.getSessionCookieDescriptor();
        if (sessionCookieDescriptor == null)
            return (Integer) XMLUtils.getDefaultValue(SessionCookieConfigType.class, "version", Integer.class);
        else
            return sessionCookieDescriptor.getVersion();
    }

    private static String getJeusCookieComment(HttpServletRequest request) {
        // The comment comes only from the programmatic config; there is no descriptor or schema
        // fallback, so an unset comment gives null.
        Context jeusContext = getJeusContext(request);
        if (jeusContext != null && jeusContext.getSessionCookieConfig().isCommentSet()){
            return jeusContext.getSessionCookieConfig().getComment();
        }

        //  comment is not set
        return null;
    }

    private static String getJeusCookieDomain(HttpServletRequest request) {
        Context jeusContext = getJeusContext(request);
        if (jeusContext == null)
            return (String) XMLUtils.getDefaultValue(SessionCookieConfigType.class, "domain", String.class);

        // A domain set in code overrides the descriptor, and a missing descriptor falls back to
        // the schema default.
        if( jeusContext.getSessionCookieConfig().isDomainSet())
            return jeusContext.getSessionCookieConfig().getDomain();

        SessionCookieDescriptor sessionCookieDescriptor = jeusContext.getSessionCookieDescriptor();
        if (sessionCookieDescriptor == null)
            return (String) XMLUtils.getDefaultValue(SessionCookieConfigType.class, "domain", String.class);
        else
            return sessionCookieDescriptor.getDomain();
    }

    private static String getJeusCookiePath(HttpServletRequest request) {
        Context jeusContext = getJeusContext(request);
        if (jeusContext == null)
            return (String) XMLUtils.getDefaultValue(SessionCookieConfigType.class, "path", String.class);

        // A shared session always uses "/", ahead of any configured path. Otherwise, with no path
        // set in code and a null descriptor path, a root application with context path "" gets
        // "/", while context path "/shop" gives "/shop".
        if( jeusContext.isSessionShared() )
            return "/";

        if( jeusContext.getSessionCookieConfig().isPathSet() ){
            return jeusContext.getSessionCookieConfig().getPath();
        }

        String cookiePath = null;

        if( jeusContext.getSessionCookieDescriptor()!= null ){
            cookiePath = jeusContext.getSessionCookieDescriptor().
                    getPath();
        }

        if( cookiePath == null ){
           cookiePath = jeusContext.getContextPath();
        }

        if( cookiePath != null && cookiePath.isEmpty() ){
            cookiePath = "/";
        }

        return cookiePath;
    }

    private static int getJeusCookieMaxAge(HttpServletRequest request) {
        Context jeusContext = getJeusContext(request);
        if (jeusContext == null)
            return (Integer) XMLUtils.getDefaultValue(SessionCookieConfigType.class, "maxAge", Integer.class);

        // Same order as the domain: a value set in code, then the descriptor, then the schema
        // default.
        if( jeusContext.getSessionCookieConfig().isMaxAgeSet() )
            return jeusContext.getSessionCookieConfig().getMaxAge();

        SessionCookieDescriptor sessionCookieDescriptor = jeusContext.getSessionCookieDescriptor();
        if (sessionCookieDescriptor == null)
            return (Integer) XMLUtils.getDefaultValue(SessionCookieConfigType.class, "maxAge", Integer.class);
        else
            return sessionCookieDescriptor.getMaxAge();
    }

    private static boolean isJeusCookieSecure(HttpServletRequest request) {
        Context jeusContext = getJeusContext(request);
        if (jeusContext == null)
            return (Boolean) XMLUtils.getDefaultValue(SessionCookieConfigType.class, "secure", Boolean.class);

        // A secure flag set in code wins; otherwise it comes from the descriptor, or from the
        // default when there is no descriptor.
        if( jeusContext.getSessionCookieConfig().isSecureSet() )
            return jeusContext.getSessionCookieConfig().isSecure();

        SessionCookieDescriptor sessionCookieDescriptor = jeusContext.getSessionCookieDescriptor();
        if (sessionCookieDescriptor == null)
            return (Boolean) XMLUtils.getDefaultValue(SessionCookieConfigType.class, "secure", Boolean.class);
        else
            return sessionCookieDescriptor.isSecure();

    }

    private static boolean isJeusCookieHttpOnly(HttpServletRequest request) {
        Context jeusContext = getJeusContext(request);
        if (jeusContext == null)
            return (Boolean) XMLUtils.getDefaultValue(SessionCookieConfigType.class,"httpOnly", Boolean.class);

        // HttpOnly follows the same order as secure: set in code, then the descriptor, then the
        // schema default.
        if( jeusContext.getSessionCookieConfig().isHttpOnlySet())
            return jeusContext.getSessionCookieConfig().isHttpOnly();

        SessionCookieDescriptor sessionCookieDescriptor = jeusContext.getSessionCookieDescriptor();
        if (sessionCookieDescriptor == null)
            return (Boolean) XMLUtils.getDefaultValue(SessionCookieConfigType.class, "httpOnly", Boolean.class);
        else
            return sessionCookieDescriptor.isHttpOnly();
    }

    private static Context getJeusContext(HttpServletRequest request) {
        // if the request is null or wrapped by the user,
        // fall back to the current web context
        Context jeusContext;
        // The request's own context is read only for the container's request class. The fallback
        // may still be null when no context is current, and the callers then use the schema
        // defaults.
        if (request instanceof HttpServletRequestImpl) {
            jeusContext = (Context) request.getServletContext();
        } else {
            jeusContext = WebAppContextSwitch.getCurrentWebContext();
        }
        return jeusContext;
    }

    private ListenerManager getCurrentContextListenerSupport() {
        Context jeusContext = WebAppContextSwitch.getCurrentWebContext();
        // Returns null rather than throwing when called outside any web application context.
        if (jeusContext == null)
            return null;
        return jeusContext.getListenerManager();
    }
}
