/*
 * Finds, creates and tracks the HTTP session for one servlet request. On first need it reads
 * candidate session ids from cookies with the session cookie name and from a path parameter in the
 * request URI, and records which source supplied an id. It then asks the context's
 * WebSessionManager to look up, create or rename the session, and caches the result so later calls
 * in the same request reuse it. Sessions recorded through accessSession are ended and written back
 * by clearAccessedSession, each through its own context. A cookie lookup may also yield
 * replacement cookies when the manager reroutes the cookie's id.
 */
package jeus.servlet.session;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.SessionTrackingMode;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import jeus.servlet.ServletLoggers;
import jeus.servlet.deployment.descriptor.SessionCookieDescriptor;
import jeus.servlet.engine.Context;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.session.exception.SessionCreationException;
import jeus.servlet.util.CookieUtil;
import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class ServletRequestSession {
    protected final static JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.request");
    /**
     * Set by initSession to COOKIE if any cookie carried an id, otherwise URL if the URI carried
     * one; it stays null when neither did, so isSessionFromURL and isSessionFromCookie both return
     * false.
     */
    private SessionTrackingMode trackingMode;
    private Context context;
    private final HttpServletRequest request;
    /**
     * Ids from every cookie whose name matches, in the order the request lists them, so it may
     * hold several ids or repeats; it is null until initSession runs.
     */
    private ArrayList<String> requestSessionIdFromCookies;
    private String requestSessionIdFromURI;
    private boolean initialized;
    /**
     * Becomes true in createSession and changeSessionId, and getCreatedSessionId reports an id
     * only then.
     */
    private boolean sessionCreated;
    private WebSession webSession;
    /**
     * Stays null until checkSessionRerouting builds its first replacement cookie, and
     * getReroutedCookies returns it as is.
     */
    private List<Cookie> reroutedCookies = null;
    /**
     * A set, so recording the same session instance twice leaves one entry and
     * clearAccessedSession ends it once.
     */
    private HashSet<WebSession> accessedSessions;

    public ServletRequestSession(HttpServletRequest request) {
        this.request = request;
        // Most public methods return null or do nothing while the context is null; setContext can
        // replace it later.
        this.context = (Context) request.getServletContext();
        this.accessedSessions = new HashSet<WebSession>();
    }

    private void initSession() {
        if (initialized) {
            return;
        }

        // The flag is set before parsing, so every later call returns at once and the ids are read
        // from the request only once.
        initialized = true;
        String sessionCookieName = WebSessionConfigImpl.getJeusSessionCookieName(request);

        Cookie[] cookies = request.getCookies();
        requestSessionIdFromCookies = new ArrayList<>(2);
        if (cookies != null) {
            for (Cookie c : cookies) {
                String cookieName = c.getName();
                String cookieValue = c.getValue();

                // The name must match exactly, case included, and cookies with a null value are
                // skipped.
                if (cookieName.equals(sessionCookieName) && cookieValue != null) {
                    requestSessionIdFromCookies.add(cookieValue);
                }
            }
        }

        requestSessionIdFromURI = getSessionIdFromURI(request.getRequestURI());

        // Cookies win: if both sources carry ids, the mode is COOKIE even when none of the cookie
        // ids turns out to match a live session.
        if (!requestSessionIdFromCookies.isEmpty()) {
            trackingMode = SessionTrackingMode.COOKIE;
        } else if (requestSessionIdFromURI != null) {
            trackingMode = SessionTrackingMode.URL;
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns the session identified by the incoming request
     * if there is such, otherwise null.
     */
    public WebSession getSession(boolean access) {
        if (this.context == null) {
            return null;
        }

        initSession();

        // called more than once
        if (this.webSession != null) {
            // An expired cached session is dropped and null returned for this call; the next call
            // starts the lookup again from the request ids.
            if (this.webSession.isExpired()) {
                this.webSession = null;
                return null;
            }

            return this.webSession;
        }

        WebSession webSession = null;
        String requestedSessionId = null;

        WebSessionManager webSessionManager = this.context.getWebSessionManager();
        // Only the sources listed in the context's effective tracking modes are consulted,
        // whatever the request carries.
        Set trackingModeSet = this.context.getEffectiveSessionTrackingModes();

        // try to get from cookie
        if (trackingModeSet.contains(SessionTrackingMode.COOKIE)) {
            // The first id that the manager resolves wins; with cookie ids "a" then "b" where only
            // "b" is known, "b" becomes the requested id.
            for (String sessionId : requestSessionIdFromCookies) {
                webSession = webSessionManager.getSession(sessionId, access);
                if (webSession != null) {
                    requestedSessionId = sessionId;

                    break;
                }
            }
        }

        // try to get from url
        if (trackingModeSet.contains(SessionTrackingMode.URL) && requestSessionIdFromURI != null && webSession == null) {
            // The URL id is consulted only when no cookie id resolved and URL tracking is in
            // effect.
            webSession = webSessionManager.getSession(requestSessionIdFromURI, access);
            // Set even when the lookup returned null, but it is read below only when a session was
            // found.
            requestedSessionId = requestSessionIdFromURI;
        }

        if (webSession != null) {
            // Rerouting is checked only for a found session, and inside only when the tracking
            // mode is COOKIE.
            checkSessionRerouting(requestedSessionId, webSessionManager);
            if (this.context.isSessionShared()) {
                webSession.setServletContextConfig(context.getContextSessionConfig());
            }
            // Caching the session here lets the early return above serve later calls without
            // another manager lookup.
            this.webSession = webSession;
        }

        return webSession;
    }

    public WebSession getSession() {
        return getSession(false);
    }

    public WebSession getCheckedSession() {
        // only returning session. don't try to create new session again or
        // access an existing session
        return webSession;
    }

    public WebSession createSession() {
        // A non-null mapped index selects an indexed id built from the context's index; otherwise
        // the manager picks the id on its own. The session count limit is not checked here; that
        // check is in checkSessionCount.
        String mappedIndex = this.context.getMappedApplicationIndex();
        WebSessionManager webSessionManager = this.context.getWebSessionManager();
        WebSession session;
        if (mappedIndex != null) {
            session = webSessionManager.createIndexedSession(this.context.getIndexOfSessionId(), mappedIndex);
        } else {
            session = webSessionManager.createSession();
        }

        assert session != null;

        if (this.context.isSessionShared()) {
            session.setServletContextConfig(context.getContextSessionConfig());
        }

        this.webSession = session;
        this.sessionCreated = true;
        // A new session is recorded as accessed so that clearAccessedSession ends it and writes it
        // back when the request finishes.
        accessSession(session);
        return session;
    }

    public void accessSession(WebSession session) {
        if (session == null) {
            return;
        }

        accessedSessions.add(session);
    }

    public String changeSessionId() {
        if (this.context == null) {
            return null;
        }

        // look up the requested session, if any
        getSession();

        if (this.webSession != null) {
            if (webSession.isExpired()) {
                this.webSession = null;
                throw new IllegalStateException("The session was invalidated.");
            }
            WebSessionManager sessionManager = this.context.getWebSessionManager();
            String newSessionId = sessionManager.changeSessionId(this.webSession);
            // Marks the session as created, so getCreatedSessionId reports it from now on.
            this.sessionCreated = true;
            return newSessionId;
        }

        // Reached when the request named no live session, and it throws the same exception as the
        // expired case.
        throw new IllegalStateException("The session was invalidated.");
    }

    private String getSessionIdFromURI(String uri) {
        if (uri == null || uri.isEmpty()) {
            return null;
        }

        String cookieName = this.context.getSessionCookieDescriptor().getUrlCookieName();
        // For the URI "/app/p;jsessionid=ABC;x=1" with URL cookie name "jsessionid", the text
        // after ";jsessionid=" is "ABC;x=1", and cutting at the next ';' gives "ABC". Only the
        // first occurrence counts, and the match is case-sensitive.
        String match = ";" + cookieName + "=";
        int sessionKeyIndex = uri.indexOf(match);

        // no session id parameter in the URI
        if (sessionKeyIndex == -1) {
            return null;
        }

        uri = uri.substring(sessionKeyIndex + match.length());
        int sessionKeyEnd = uri.indexOf(';');

        // With no later ';', the rest of the URI up to its end is the id.
        if (sessionKeyEnd >= 0) {
            uri = uri.substring(0, sessionKeyEnd);
        }

        return uri;
    }

    public String getCreatedSessionId() {
        // Returns null for a session that was only found, not created or renamed in this request.
        if (webSession == null || !sessionCreated) {
            return null;
        }

        return webSession.getId();
    }

    public List<String> getRequestedSessionIds() {
        initSession();
        // Builds a fresh list on each call: cookie ids first, then the URI id, without removing
        // repeats.
        List<String> sessionIds = new ArrayList<String>();

        if (this.requestSessionIdFromCookies != null) {
            sessionIds.addAll(this.requestSessionIdFromCookies);
        }

        if (this.requestSessionIdFromURI != null) {
            sessionIds.add(this.requestSessionIdFromURI);
        }

        return sessionIds;
    }

    public boolean isSessionFromURL() {
        initSession();
        return trackingMode == SessionTrackingMode.URL;
    }

    public boolean isSessionFromCookie() {
        initSession();
        return trackingMode == SessionTrackingMode.COOKIE;
    }

    /**
     * The manager returns a replacement id for the requested one, or null when no reroute is
     * needed.
     */
    private void checkSessionRerouting(String requestedSessionId, WebSessionManager webSessionManager) {
        String newSessionId = null;
        if (isSessionFromCookie()) {
            newSessionId = webSessionManager.rerouteCookie(requestedSessionId);
        }

        if (newSessionId != null) {
            Cookie[] cookies = request.getCookies();
            SessionCookieDescriptor cookieDescriptor;
            if (this.context != null) {
                cookieDescriptor = this.context.getSessionCookieDescriptor();
            } else {
                cookieDescriptor = new SessionCookieDescriptor();
            }

            // Only the first cookie whose name matches (case ignored here) and whose value is the
            // requested id gets a replacement; the method returns right after adding it.
            for (Cookie cookie : cookies) {
                if (cookie.getName().equalsIgnoreCase(cookieDescriptor.getCookieName())) {
                    if (cookie.getValue().equals(requestedSessionId)) {
                        Cookie reroutingCookie = CookieUtil.getJeusJSessionIdCookie(cookieDescriptor, newSessionId);
                        if (reroutedCookies == null)
                            reroutedCookies = new ArrayList<Cookie>();
                        reroutedCookies.add(reroutingCookie);
                        return;
                    }
                }
            }
        }

    }

    public void checkSessionCount() {
        if (this.context == null) {
            return;
        }

        WebSessionManager webSessionManager = this.context.getWebSessionManager();
        int limitSessionCount = this.context.getMaximumSessionCount();
        int activeSessionCount = webSessionManager.getActiveSessionCount();

        // Any negative limit means no limit; with a limit of 100 and 100 active sessions the check
        // fails and no new session should be made.
        if (limitSessionCount > -1 && activeSessionCount >= limitSessionCount) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3530_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3530_LEVEL, JeusMessage_WebContainer2._3530, limitSessionCount);
            }

            throw new SessionCreationException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3530,
                    new Object[]{limitSessionCount}));
        }
    }

    public void clearAccessedSession() {
        if (accessedSessions.isEmpty() == false) {
            for (WebSession session : accessedSessions) {
                // Access ends on every recorded session, even one without a context; only those
                // with a context are written back.
                session.endAccess();
                Context context = (Context) session.getServletContext();
                if (context != null) {
                    // Each session is updated under its own application's loader, which can differ
                    // from this request's context when sessions are shared.
                    WebAppContextSwitch.preContextSwitch(context.getContextLoader());
                    try {
                        WebSessionManager webSessionManager = context.getWebSessionManager();
                        webSessionManager.updateSession(session, false);
                    } catch (Throwable e) {
                        logger.log(Level.WARNING, "Failed to update the accessed session.", e);
                    } finally {
                        // Runs in finally, so the context switch is undone even when the update
                        // fails.
                        WebAppContextSwitch.postContextSwitch();
                    }
                }
            }
            accessedSessions.clear();
        }
    }

    public List<Cookie> getReroutedCookies() {
        return reroutedCookies;
    }
}
