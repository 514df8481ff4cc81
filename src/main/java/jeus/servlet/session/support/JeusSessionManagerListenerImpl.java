/*
 * Turns session-level events into callbacks on the attribute values themselves. Attribute add,
 * remove and replace events become valueBound and valueUnbound calls on values that implement
 * HttpSessionBindingListener. Passivation and activation events go to every attribute value that
 * implements HttpSessionActivationListener. One shared instance with no fields serves all
 * sessions, so it needs no locking of its own. Session creation, destruction and id changes are
 * ignored.
 */
package jeus.servlet.session.support;

import java.util.Enumeration;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionEvent;

import jeus.servlet.listener.SessionEventListener;

/**
 * The engine's own session listener, last in the listener list every context gives its session
 * manager. It tells the attribute values themselves of their session's events, as the servlet
 * specification asks: HttpSessionBindingListener values when they are bound and unbound, and
 * HttpSessionActivationListener values before passivation and after activation.
 */
public final class JeusSessionManagerListenerImpl implements SessionEventListener {
    private static final JeusSessionManagerListenerImpl INSTANCE = new JeusSessionManagerListenerImpl();

    private JeusSessionManagerListenerImpl() {
    }

    public static JeusSessionManagerListenerImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public void attributeAdded(HttpSessionBindingEvent event) {
        valueBound(event.getSession(), event.getName(), event.getValue());
    }

    @Override
    public void attributeRemoved(HttpSessionBindingEvent event) {
        valueUnbound(event.getSession(), event.getName(), event.getValue());
    }

    /**
     * The event carries the old value; the new one is read from the session.
     */
    @Override
    public void attributeReplaced(HttpSessionBindingEvent event) {
        HttpSession session = event.getSession();
        Object newValue = session.getAttribute(event.getName());
        // Identity is compared, not equals, so putting the same object again gives no callbacks.
        // Otherwise the old value is unbound before the new one is bound: replacing A with B calls
        // A.valueUnbound, then B.valueBound.
        if (newValue != event.getValue()) {
            valueUnbound(session, event.getName(), event.getValue());
            valueBound(session, event.getName(), newValue);
        }
    }

    private static void valueBound(HttpSession session, String name, Object value) {
        // instanceof is false for null, so a null value gets no callback.
        if (value instanceof HttpSessionBindingListener) {
            ((HttpSessionBindingListener) value).valueBound(new HttpSessionBindingEvent(session, name, value));
        }
    }

    private static void valueUnbound(HttpSession session, String name, Object value) {
        if (value instanceof HttpSessionBindingListener) {
            ((HttpSessionBindingListener) value).valueUnbound(new HttpSessionBindingEvent(session, name, value));
        }
    }

    @Override
    public void sessionWillPassivate(HttpSessionEvent event) {
        // The values are all gathered before the first callback, so a listener that changes the
        // session's attributes does not run into the enumeration of names while it is still in
        // progress.
        for (Object value : values(event.getSession())) {
            if (value instanceof HttpSessionActivationListener) {
                ((HttpSessionActivationListener) value).sessionWillPassivate(event);
            }
        }
    }

    @Override
    public void sessionDidActivate(HttpSessionEvent event) {
        for (Object value : values(event.getSession())) {
            if (value instanceof HttpSessionActivationListener) {
                ((HttpSessionActivationListener) value).sessionDidActivate(event);
            }
        }
    }

    private static java.util.List<Object> values(HttpSession session) {
        java.util.List<Object> values = new java.util.ArrayList<Object>();
        for (Enumeration<String> names = session.getAttributeNames(); names.hasMoreElements();) {
            // A name removed between enumeration and lookup gives null here, which the callers
            // pass over through their instanceof checks.
            values.add(session.getAttribute(names.nextElement()));
        }
        return values;
    }

    @Override
    public void sessionCreated(HttpSessionEvent event) {
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent event) {
    }

    @Override
    public void sessionIdChanged(HttpSessionEvent event, String oldSessionId) {
    }
}
