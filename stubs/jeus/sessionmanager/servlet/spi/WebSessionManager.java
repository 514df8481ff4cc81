// Stand-in for the host session manager's web session manager.
package jeus.sessionmanager.servlet.spi;

import jeus.sessionmanager.servlet.spi.monitoring.SessionManagerMonitoring;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;

/** Times are in seconds; a max inactive interval of 0 or less never expires. */
public interface WebSessionManager extends SessionManagerMonitoring {
    void setName(String name);

    void setSharedSessionManager(boolean shared);

    void setSessionConfig(ServletContextConfig config);

    void start();

    /** Integer.MAX_VALUE until one is set. */
    int getMaxInactiveInterval();

    void setMaxInactiveInterval(int seconds);

    /** The live session of the id, which may carry another server's routing suffix; null if none. */
    WebSession getSession(String id);

    /** As getSession(id), marking the session accessed by the current request when access is true. */
    WebSession getSession(String id, boolean access);

    WebSession createSession();

    /** A session of the given id (a session of another module under the same id). */
    WebSession createSession(String id);

    /** A session whose id holds the application index at the given position. */
    WebSession createIndexedSession(int position, String applicationIndex);

    /** Gives the session a new id and returns it. */
    String changeSessionId(WebSession session);

    /** The id to send back in the session cookie when the requested one routes elsewhere, or null. */
    String rerouteCookie(String requestedId);

    /** Stores what a request changed in the session. */
    void updateSession(WebSession session, boolean force);

    /** Expires the sessions idle at the time given (milliseconds). */
    void scavenge(long now);

    /** Before a reload of the module: keep the sessions (enabled) or end them. */
    void prepareReloadPersist(boolean enabled);

    /** After the reload: gives back the kept sessions' attributes through the module's new class loader. */
    void performReloadPersist();
}
