// Stand-in for the host session manager's session configuration of one web module: its router, servlet context, session listeners and manager.
package jeus.sessionmanager.servlet.spi.session.config;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionIdListener;
import javax.servlet.http.HttpSessionListener;

import jeus.sessionmanager.AbstractSessionConfig;
import jeus.sessionmanager.Router;
import jeus.sessionmanager.SessionActivationListener;
import jeus.sessionmanager.SessionAttributeListener;
import jeus.sessionmanager.SessionIdListener;
import jeus.sessionmanager.SessionListener;
import jeus.sessionmanager.WebSessionConfig;
import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.session.Session;

/**
 * Session events go to the module's servlet session listeners in their order (destruction in
 * reverse order). A listener that throws is logged and the others are still notified.
 */
public class ServletContextConfig extends AbstractSessionConfig implements WebSessionConfig {
    private static final Logger logger = Logger.getLogger("jeus.sessionmanager");

    private final ServletContext servletContext;
    private final List<EventListener> listeners;
    private final Dispatcher dispatcher = new Dispatcher();
    private volatile WebSessionManager webSessionManager;

    public ServletContextConfig(Router router, ServletContext servletContext, List<EventListener> listeners) {
        super(router);
        this.servletContext = servletContext;
        this.listeners = listeners == null ? new ArrayList<>() : new ArrayList<>(listeners);
    }

    public ServletContext getServletContext() {
        return servletContext;
    }

    public void setWebSessionManager(WebSessionManager webSessionManager) {
        this.webSessionManager = webSessionManager;
    }

    public SessionListener getPostCreationListenerSupport() {
        return dispatcher;
    }

    public SessionListener getPreDestructionListenerSupport() {
        return dispatcher;
    }

    public SessionActivationListener getPostActivationListenerSupport() {
        return dispatcher;
    }

    public SessionActivationListener getPrePassivationListenerSupport() {
        return dispatcher;
    }

    public SessionAttributeListener getAttributeListenerSupport() {
        return dispatcher;
    }

    public SessionIdListener getSessionIdListenerSupport() {
        return dispatcher;
    }

    private <T> void each(Class<T> type, boolean reverse, Consumer<T> call) {
        for (int i = 0; i < listeners.size(); i++) {
            EventListener listener = listeners.get(reverse ? listeners.size() - 1 - i : i);
            if (type.isInstance(listener)) {
                try {
                    call.accept(type.cast(listener));
                } catch (RuntimeException e) {
                    logger.log(Level.WARNING, e.toString(), e);
                }
            }
        }
    }

    private static HttpSessionEvent event(Session session) {
        return session instanceof WebSession ? new HttpSessionEvent(((WebSession) session).getHttpWrapper()) : null;
    }

    private final class Dispatcher implements SessionListener, SessionActivationListener, SessionAttributeListener, SessionIdListener {
        public void notifySessionCreation(Session session) {
            HttpSessionEvent e = event(session);
            if (e != null) {
                each(HttpSessionListener.class, false, l -> l.sessionCreated(e));
            }
        }

        public void notifySessionDestruction(Session session) {
            HttpSessionEvent e = event(session);
            if (e != null) {
                each(HttpSessionListener.class, true, l -> l.sessionDestroyed(e));
            }
        }

        public void notifySessionActivation(Session session) {
            HttpSessionEvent e = event(session);
            if (e != null) {
                each(HttpSessionActivationListener.class, false, l -> l.sessionDidActivate(e));
            }
        }

        public void notifySessionPassivation(Session session) {
            HttpSessionEvent e = event(session);
            if (e != null) {
                each(HttpSessionActivationListener.class, false, l -> l.sessionWillPassivate(e));
            }
        }

        public void notifyAttibuteAddition(Object event) {
            if (event instanceof HttpSessionBindingEvent) {
                each(HttpSessionAttributeListener.class, false, l -> l.attributeAdded((HttpSessionBindingEvent) event));
            }
        }

        public void notifyAttibuteReplacement(Object event) {
            if (event instanceof HttpSessionBindingEvent) {
                each(HttpSessionAttributeListener.class, false, l -> l.attributeReplaced((HttpSessionBindingEvent) event));
            }
        }

        public void notifyAttibuteRemoval(Object event) {
            if (event instanceof HttpSessionBindingEvent) {
                each(HttpSessionAttributeListener.class, false, l -> l.attributeRemoved((HttpSessionBindingEvent) event));
            }
        }

        public void notifySessionIdChanged(Object event, String originalId) {
            if (event instanceof HttpSessionEvent) {
                each(HttpSessionIdListener.class, false, l -> l.sessionIdChanged((HttpSessionEvent) event, originalId));
            }
        }
    }
}
