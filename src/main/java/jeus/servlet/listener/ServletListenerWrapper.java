/*
 * Forwards HTTP session events to one fixed listener object under its web application's context
 * loader. Implementing SessionEventListener lets a single wrapper stand in for any mix of the four
 * session listener interfaces. Each method forwards only when the wrapped object implements the
 * matching interface, and otherwise does nothing. Unlike ListenerWrapper, the instance is given
 * directly and is neither type-checked nor reloaded, and listener exceptions reach the caller once
 * the switch has been undone.
 */
package jeus.servlet.listener;

import java.util.EventListener;

import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionIdListener;
import javax.servlet.http.HttpSessionListener;

import jeus.servlet.loader.ContextLoader;
import jeus.servlet.loader.WebAppContextSwitch;

/** 
 * Wraps a listener and forwards session events to it under the given context loader.
 */
public class ServletListenerWrapper implements SessionEventListener {

    /**
     * May implement any subset of the session interfaces, or none, in which case every event is
     * dropped.
     */
    private final EventListener listener;
    /**
     * Made current by preContextSwitch for the length of each forwarded call.
     */
    private final ContextLoader contextLoader;

    public ServletListenerWrapper(EventListener listener, ContextLoader contextLoader) {
        this.listener = listener;
        this.contextLoader = contextLoader;
    }

    /**
     * Returns the wrapped object itself rather than this wrapper.
     */
    public EventListener getListener() {
        return this.listener;
    }

    @Override
    public void sessionCreated(HttpSessionEvent se) {
        // The switch happens only after the type check, so events the listener does not handle
        // cause no context change.
        if (listener instanceof HttpSessionListener) {
            WebAppContextSwitch.preContextSwitch(contextLoader);

            // The finally block undoes the switch even if the listener throws; without it, a
            // throwing listener would leave the switch in place.
            try {
                ((HttpSessionListener) listener).sessionCreated(se);
            } finally {
                WebAppContextSwitch.postContextSwitch();
            }
        }
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        if (listener instanceof HttpSessionListener) {
            WebAppContextSwitch.preContextSwitch(contextLoader);

            try {
                ((HttpSessionListener) listener).sessionDestroyed(se);
            } finally {
                WebAppContextSwitch.postContextSwitch();
            }
        }
    }

    @Override
    public void sessionWillPassivate(HttpSessionEvent se) {
        // Passivation and activation events go only to HttpSessionActivationListener
        // implementations.
        if (listener instanceof HttpSessionActivationListener) {
            WebAppContextSwitch.preContextSwitch(contextLoader);
            try {
                ((HttpSessionActivationListener) listener).sessionWillPassivate(se);
            } finally {
                WebAppContextSwitch.postContextSwitch();
            }
        }
    }

    @Override
    public void sessionDidActivate(HttpSessionEvent se) {
        if (listener instanceof HttpSessionActivationListener) {
            WebAppContextSwitch.preContextSwitch(contextLoader);
            try {
                ((HttpSessionActivationListener) listener).sessionDidActivate(se);
            } finally {
                WebAppContextSwitch.postContextSwitch();
            }
        }
    }

    @Override
    public void attributeAdded(HttpSessionBindingEvent event) {
        // The attribute callbacks pass the binding event on unchanged, with name and value as the
        // container supplied them.
        if (listener instanceof HttpSessionAttributeListener) {
            WebAppContextSwitch.preContextSwitch(contextLoader);
            try {
                ((HttpSessionAttributeListener) listener).attributeAdded(event);
            } finally {
                WebAppContextSwitch.postContextSwitch();
            }
        }
    }

    @Override
    public void attributeRemoved(HttpSessionBindingEvent event) {
        if (listener instanceof HttpSessionAttributeListener) {
            WebAppContextSwitch.preContextSwitch(contextLoader);
            try {
                ((HttpSessionAttributeListener) listener).attributeRemoved(event);
            } finally {
                WebAppContextSwitch.postContextSwitch();
            }
        }
    }

    @Override
    public void attributeReplaced(HttpSessionBindingEvent event) {
        if (listener instanceof HttpSessionAttributeListener) {
            WebAppContextSwitch.preContextSwitch(contextLoader);
            try {
                ((HttpSessionAttributeListener) listener).attributeReplaced(event);
            } finally {
                WebAppContextSwitch.postContextSwitch();
            }
        }
    }

    @Override
    public void sessionIdChanged(HttpSessionEvent event, String oldSessionId) {
        // oldSessionId is passed through unchanged as the id the session had before the change.
        if (listener instanceof HttpSessionIdListener) {
            WebAppContextSwitch.preContextSwitch(contextLoader);
            try {
                ((HttpSessionIdListener) listener).sessionIdChanged(event, oldSessionId);
            } finally {
                WebAppContextSwitch.postContextSwitch();
            }
        }
    }

}
