// Stand-in for the host session manager's factory of web session managers.
package jeus.sessionmanager.servlet.spi.factory;

import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;

public interface WebSessionManagerFactory {
    enum SessionManagerType {
        STAND_ALONE, DISTRIBUTED
    }

    /** The manager of the name, made on first use; null when this factory cannot make the type. */
    WebSessionManager createWebSessionManager(String name, ServletContextConfig config, SessionManagerType type);

    /** Releases one use of the manager; returns true when that ended it. */
    boolean destroySessionManager(String name);
}
