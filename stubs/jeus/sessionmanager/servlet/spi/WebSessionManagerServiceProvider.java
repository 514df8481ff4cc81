// Stand-in for the host session manager's service provider interface, found by ServiceLoader.
package jeus.sessionmanager.servlet.spi;

import java.util.EventListener;
import java.util.List;

import javax.servlet.ServletContext;

import jeus.sessionmanager.servlet.spi.factory.WebSessionManagerFactory;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.sessionmanager.stickyrouter.StickyRouter;

public interface WebSessionManagerServiceProvider {
    WebSessionManagerFactory createSessionManagerFactory();

    /** The session configuration of a module: its router, context and session listeners. */
    ServletContextConfig createServletContextConfig(StickyRouter router, ServletContext context, List<EventListener> listeners);
}
