// Stand-in for the host session manager's web session.
package jeus.sessionmanager.servlet.spi.session;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.sessionmanager.session.Session;

public interface WebSession extends Session {
    /** The servlet API view of the session, the same object on every call. */
    HttpSession getHttpWrapper();

    /** Invalidated, or idle for longer than its max inactive interval. */
    boolean isExpired();

    /** Whether the session is still usable; an idle session found expired is invalidated. */
    boolean validate();

    ServletContext getServletContext();

    /** The configuration (servlet context and listeners) the session now serves, for sessions shared by modules. */
    void setServletContextConfig(ServletContextConfig config);

    void setMaxInactiveInterval(int seconds);

    /** A request that used the session ends. */
    void endAccess();
}
