/*
 * Adapts one listener, known by class name, to the container's event dispatch. A ListenerReloader
 * supplies the instance. Every event method fetches it through getListener, which logs failures
 * and rejects objects that implement none of the eight supported listener interfaces. The method
 * then calls the matching callback only if the instance implements that interface. Each callback
 * except the two request lifecycle ones is bracketed by preContextSwitch and postContextSwitch
 * with this wrapper's context loader. Startup failures can abort deployment, shutdown failures are
 * only logged, and failures from other callbacks reach the caller.
 */
package jeus.servlet.listener;

import java.util.EventListener;

import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequestAttributeEvent;
import javax.servlet.ServletRequestAttributeListener;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionIdListener;
import javax.servlet.http.HttpSessionListener;

import jeus.management.j2ee.servlet.RegistrationType;
import jeus.servlet.ServletLoggers;
import jeus.servlet.deployment.StartingException;
import jeus.servlet.loader.ContextLoader;
import jeus.servlet.loader.ListenerReloader;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.util.logging.JeusLogger;

public class ListenerWrapper {
    private static final JeusLogger logger =
            ServletLoggers.getLogger("jeus.servlet.listener");

    /**
     * The loader made current around callbacks and handed to the reloader.
     */
    private ContextLoader contextLoader;
    /**
     * Source of the listener instance for every method; assigned once, in the constructor.
     */
    private ListenerReloader reloader;
    /**
     * Null until setRegistrationType is called.
     */
    private RegistrationType registrationType;

    /**
     * Package-private, so only classes in this package can create wrappers.
     */
    ListenerWrapper(ContextLoader contextLoader, String className) {
        this.contextLoader = contextLoader;
        reloader = new ListenerReloader(contextLoader, className);
    }

    /**
     * True only when getListener yields an instance of a supported type. A load failure and an
     * unsupported class both give false.
     */
    public boolean init() {
        EventListener listener = getListener();

        return (listener != null);
    }

    public void destroy() {
        reloader.destroy();
    }

    /**
     * The reloader receives the object as a candidate; whether it is used is decided there.
     */
    public void setInstance(EventListener listener) {
        reloader.setInstanceCandidate(listener);
    }

    /**
     * Any Throwable from the reloader, including a failed cast to EventListener, is logged with
     * the class name and turned into null. Every dispatch method calls this, so such a failure
     * makes the event a no-op, because instanceof is false for null.
     */
    public EventListener getListener() {
        try {
            EventListener listener = (EventListener) reloader.getInstance();

            if (checkType(listener)) {
                return listener;
            } else {
                return null;
            }
        } catch (Throwable t) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3046_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3046_LEVEL, JeusMessage_WebContainer2._3046, reloader.getClassName(), t);
            }

            return null;
        }
    }    

    public ContextLoader getContextLoader() {
    	return contextLoader;
    }
    
    /**
     * @return listener class name
     */
    public String getClassName() {
    	return reloader.getClassName();
    }

    /**
     * Gives the simple class name, e.g. "AuditListener" for com.acme.AuditListener, or null when
     * the reloader throws ServletException. Unlike getListener, no type check is applied.
     */
    public String getTypeString() {
        try {
            EventListener listener = (EventListener) reloader.getInstance();

            return listener.getClass().getSimpleName();
        } catch (ServletException e) {
        }

        return null;
    }

    /**
     * A null listener fails every instanceof test and is rejected.
     */
    private boolean checkType(EventListener listener) {
        if (listener instanceof ServletContextListener
                || listener instanceof ServletContextAttributeListener
                || listener instanceof HttpSessionListener
                || listener instanceof HttpSessionAttributeListener
                || listener instanceof HttpSessionActivationListener
                || listener instanceof ServletRequestAttributeListener
                || listener instanceof ServletRequestListener
                || listener instanceof HttpSessionIdListener) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The only dispatch method with a checked exception, so a listener failure here can stop the
     * web application from starting.
     */
    void contextInitialized(ServletContextEvent sce) throws StartingException {
        EventListener listener = getListener();

        if (listener instanceof ServletContextListener) {
            // Makes contextLoader current for the listener's code. The finally block below undoes
            // this on every path, including a rethrow.
            WebAppContextSwitch.preContextSwitch(contextLoader);
            try {
                ((ServletContextListener) listener).contextInitialized(sce);
            } catch (Throwable t) {
                // Read while the switch made above is still in effect.
                WebProperties webProperties = PropertyUtil.getContextPropertiesFromCurrentThread();
                // When set, the failure is only logged and startup goes on as if the listener had
                // succeeded.
                if (webProperties.IGNORE_WEB_COMPONENT_FAILURE_WHEN_DEPLOYING.value) {
                    if (logger.isLoggable(JeusMessage_WebContainer2._3052_LEVEL)) {
                        logger.log(JeusMessage_WebContainer2._3052_LEVEL, JeusMessage_WebContainer2._3052, listener.getClass(), t);
                    }
                } else {
                    throw new StartingException(t);
                }
            } finally {
                WebAppContextSwitch.postContextSwitch();
            }
        }
    }

    /**
     * Failures here are logged at most and never rethrown, so the caller does not see them.
     */
    void contextDestroyed(ServletContextEvent sce) {
        EventListener listener = getListener();

        if (listener instanceof ServletContextListener) {
            WebAppContextSwitch.preContextSwitch(contextLoader);
            try {
                ((ServletContextListener) listener).contextDestroyed(sce);
            } catch (Throwable t) {
                if (logger.isLoggable(JeusMessage_WebContainer2._3050_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3050_LEVEL, JeusMessage_WebContainer2._3050, listener.getClass(), t);
                }
            } finally {
                WebAppContextSwitch.postContextSwitch();
            }
        }
    }

    /**
     * There is no catch here, unlike the context lifecycle methods. A listener exception reaches
     * the caller after the finally block has undone the switch.
     */
    void contextAttributeAdded(ServletContextAttributeEvent scab) {
        EventListener listener = getListener();

        if (listener instanceof ServletContextAttributeListener) {
            WebAppContextSwitch.preContextSwitch(contextLoader);
            try {
                ((ServletContextAttributeListener) listener).attributeAdded(scab);
            } finally {
                WebAppContextSwitch.postContextSwitch();
            }
        }
    }

    void contextAttributeRemoved(ServletContextAttributeEvent scab) {
        EventListener listener = getListener();

        if (listener instanceof ServletContextAttributeListener) {
            WebAppContextSwitch.preContextSwitch(contextLoader);
            try {
                ((ServletContextAttributeListener) listener).attributeRemoved(scab);
            } finally {
                WebAppContextSwitch.postContextSwitch();
            }
        }
    }

    void contextAttributeReplaced(ServletContextAttributeEvent scab) {
        EventListener listener = getListener();

        if (listener instanceof ServletContextAttributeListener) {
            WebAppContextSwitch.preContextSwitch(contextLoader);
            try {
                ((ServletContextAttributeListener) listener).attributeReplaced(scab);
            } finally {
                WebAppContextSwitch.postContextSwitch();
            }
        }
    }

    /**
     * Same pattern as the attribute methods: switch, call, undo, with exceptions passed through.
     */
    void sessionCreated(HttpSessionEvent se) {
        EventListener listener = getListener();

        if (listener instanceof HttpSessionListener) {
            WebAppContextSwitch.preContextSwitch(contextLoader);
            try {
                ((HttpSessionListener) listener).sessionCreated(se);
            } finally {
                WebAppContextSwitch.postContextSwitch();
            }
        }
    }

    void sessionDestroyed(HttpSessionEvent se) {
        EventListener listener = getListener();

        if (listener instanceof HttpSessionListener) {
            WebAppContextSwitch.preContextSwitch(contextLoader);
            try {
                ((HttpSessionListener) listener).sessionDestroyed(se);
            } finally {
                WebAppContextSwitch.postContextSwitch();
            }
        }
    }

    void sessionAttributeAdded(HttpSessionBindingEvent se) {
        EventListener listener = getListener();

        if (listener instanceof HttpSessionAttributeListener) {
            WebAppContextSwitch.preContextSwitch(contextLoader);
            try {
                ((HttpSessionAttributeListener) listener).attributeAdded(se);
            } finally {
                WebAppContextSwitch.postContextSwitch();
            }
        }
    }

    /**
     * Called without a context switch, so the listener runs under whatever context the calling
     * thread already has.
     */
    void requestInitialized(ServletRequestEvent sre) {
        EventListener listener = getListener();

        if (listener instanceof ServletRequestListener) {
            ((ServletRequestListener) listener).requestInitialized(sre);
        }
    }

    /**
     * Also runs without a context switch, like requestInitialized.
     */
    void requestDestroyed(ServletRequestEvent sre) {
        EventListener listener = getListener();

        if (listener instanceof ServletRequestListener) {
            ((ServletRequestListener) listener).requestDestroyed(sre);
        }
    }

    /**
     * Request attribute callbacks do switch contexts, unlike the request lifecycle ones.
     */
    void requestAttributeAdded(ServletRequestAttributeEvent srae) {
        EventListener listener = getListener();

        if (listener instanceof ServletRequestAttributeListener) {
            WebAppContextSwitch.preContextSwitch(contextLoader);
            try {
                ((ServletRequestAttributeListener) listener).attributeAdded(srae);
            } finally {
                WebAppContextSwitch.postContextSwitch();
            }
        }
    }

    void requestAttributeRemoved(ServletRequestAttributeEvent srae) {
        EventListener listener = getListener();

        if (listener instanceof ServletRequestAttributeListener) {
            WebAppContextSwitch.preContextSwitch(contextLoader);
            try {
                ((ServletRequestAttributeListener) listener).attributeRemoved(srae);
            } finally {
                WebAppContextSwitch.postContextSwitch();
            }
        }
    }

    void requestAttributeReplaced(ServletRequestAttributeEvent srae) {
        EventListener listener = getListener();

        if (listener instanceof ServletRequestAttributeListener) {
            WebAppContextSwitch.preContextSwitch(contextLoader);
            try {
                ((ServletRequestAttributeListener) listener).attributeReplaced(srae);
            } finally {
                WebAppContextSwitch.postContextSwitch();
            }
        }
    }

    void sessionAttributeRemoved(HttpSessionBindingEvent se) {
        EventListener listener = getListener();

        if (listener instanceof HttpSessionAttributeListener) {
            WebAppContextSwitch.preContextSwitch(contextLoader);
            try {
                ((HttpSessionAttributeListener) listener).attributeRemoved(se);
            } finally {
                WebAppContextSwitch.postContextSwitch();
            }
        }
    }

    void sessionAttributeReplaced(HttpSessionBindingEvent se) {
        EventListener listener = getListener();

        if (listener instanceof HttpSessionAttributeListener) {
            WebAppContextSwitch.preContextSwitch(contextLoader);
            try {
                ((HttpSessionAttributeListener) listener).attributeReplaced(se);
            } finally {
                WebAppContextSwitch.postContextSwitch();
            }
        }
    }

    void sessionDidActivate(HttpSessionEvent se) {
        EventListener listener = getListener();

        if (listener instanceof HttpSessionActivationListener) {
            WebAppContextSwitch.preContextSwitch(contextLoader);
            try {
                ((HttpSessionActivationListener) listener).sessionDidActivate(se);
            } finally {
                WebAppContextSwitch.postContextSwitch();
            }
        }
    }

    void sessionWillPassivate(HttpSessionEvent se) {
        EventListener listener = getListener();

        if (listener instanceof HttpSessionActivationListener) {
            WebAppContextSwitch.preContextSwitch(contextLoader);
            try {
                ((HttpSessionActivationListener) listener).sessionWillPassivate(se);
            } finally {
                WebAppContextSwitch.postContextSwitch();
            }
        }
    }

    /**
     * previousId is passed through unchanged as the id the session had before the change.
     */
    void sessionIdChanged(HttpSessionEvent se, String previousId) {
        EventListener listener = getListener();

        if (listener instanceof HttpSessionIdListener) {
            WebAppContextSwitch.preContextSwitch(contextLoader);
            try {
                ((HttpSessionIdListener) listener).sessionIdChanged(se, previousId);
            } finally {
                WebAppContextSwitch.postContextSwitch();
            }
        }
    }

    /**
     * Null when no registration type has been set.
     */
    public RegistrationType getRegistrationType() {
        return registrationType;
    }

    void setRegistrationType(RegistrationType registrationType) {
        this.registrationType = registrationType;
    }
    
    @Override
    public String toString() {
    	// Delegates to the reloader's description; the Object.toString fallback applies only if
    	// the reloader field is null.
    	if(reloader != null){
    		return reloader.toString();
    	} else {
    		return super.toString();
    	}
    }
}
