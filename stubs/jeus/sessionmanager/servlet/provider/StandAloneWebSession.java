// Part of the stand-in for the host's in-memory web session manager: one HTTP session.
package jeus.sessionmanager.servlet.provider;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;

import jeus.sessionmanager.SessionAttributeListener;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;

/**
 * Serves as its own HttpSession. The last accessed time is when the previous request that used
 * the session ended; idle time counts from there, and a session in use by a request never
 * expires.
 */
@SuppressWarnings("deprecation")
class StandAloneWebSession implements WebSession, HttpSession {
    private final StandAloneWebSessionManager manager;
    private final long creationTime = System.currentTimeMillis();
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    private final AtomicInteger accessCount = new AtomicInteger();
    private final AtomicBoolean expiring = new AtomicBoolean();
    final int indexPosition;
    final String applicationIndex;
    volatile String id;
    volatile String key;
    private volatile long lastAccessedTime = creationTime;
    private volatile long thisAccessedTime = creationTime;
    private volatile int maxInactiveInterval;
    private volatile boolean isNew = true;
    private volatile boolean valid = true;
    private volatile ServletContextConfig config;

    StandAloneWebSession(StandAloneWebSessionManager manager, String key, String id, int indexPosition, String applicationIndex,
                         ServletContextConfig config, int maxInactiveInterval) {
        this.manager = manager;
        this.key = key;
        this.id = id;
        this.indexPosition = indexPosition;
        this.applicationIndex = applicationIndex;
        this.config = config;
        this.maxInactiveInterval = maxInactiveInterval;
    }

    // ----- WebSession

    public String getId() {
        return id;
    }

    public HttpSession getHttpWrapper() {
        return this;
    }

    public boolean isExpired() {
        return !valid || isTimedOut(System.currentTimeMillis());
    }

    public boolean validate() {
        if (!valid) {
            return false;
        }
        if (isTimedOut(System.currentTimeMillis())) {
            manager.expire(this);
            return false;
        }
        return true;
    }

    boolean isTimedOut(long now) {
        int max = maxInactiveInterval;
        return max > 0 && accessCount.get() == 0 && now - thisAccessedTime >= max * 1000L;
    }

    /** Idle milliseconds at the time given; 0 while a request uses the session. */
    long idleTime(long now) {
        return accessCount.get() > 0 ? 0 : now - thisAccessedTime;
    }

    void access() {
        accessCount.incrementAndGet();
        thisAccessedTime = System.currentTimeMillis();
    }

    public void endAccess() {
        accessCount.updateAndGet(n -> n > 0 ? n - 1 : 0);
        isNew = false;
        thisAccessedTime = lastAccessedTime = System.currentTimeMillis();
    }

    ServletContextConfig getConfig() {
        return config;
    }

    public void setServletContextConfig(ServletContextConfig config) {
        this.config = config;
    }

    /** True for the one caller that is to expire the session. */
    boolean startExpiring() {
        return expiring.compareAndSet(false, true);
    }

    void setValid(boolean valid) {
        this.valid = valid;
    }

    Map<String, Object> attributes() {
        return attributes;
    }

    // ----- HttpSession

    public long getCreationTime() {
        checkValid();
        return creationTime;
    }

    /**
     * The servlet API marks this time by when the container received the client's request; this
     * stub gives the time endAccess last ran, so while the first request is still running it is
     * the creation time.
     */
    public long getLastAccessedTime() {
        checkValid();
        return lastAccessedTime;
    }

    public ServletContext getServletContext() {
        ServletContextConfig c = config;
        return c == null ? null : c.getServletContext();
    }

    public void setMaxInactiveInterval(int seconds) {
        maxInactiveInterval = seconds;
    }

    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    public javax.servlet.http.HttpSessionContext getSessionContext() {
        return null;
    }

    public Object getAttribute(String name) {
        checkValid();
        return name == null ? null : attributes.get(name);
    }

    public Object getValue(String name) {
        return getAttribute(name);
    }

    public Enumeration<String> getAttributeNames() {
        checkValid();
        return Collections.enumeration(attributes.keySet());
    }

    public String[] getValueNames() {
        checkValid();
        return attributes.keySet().toArray(new String[0]);
    }

    /** Binding listener values hear of it from the engine's own session listener, last in the module's list. */
    public void setAttribute(String name, Object value) {
        if (name == null) {
            throw new IllegalArgumentException("name");
        }
        if (value == null) {
            removeAttribute(name);
            return;
        }
        checkValid();
        Object old = attributes.put(name, value);
        SessionAttributeListener listener = config == null ? null : config.getAttributeListenerSupport();
        if (listener != null) {
            if (old == null) {
                listener.notifyAttibuteAddition(new HttpSessionBindingEvent(this, name, value));
            } else {
                listener.notifyAttibuteReplacement(new HttpSessionBindingEvent(this, name, old));
            }
        }
    }

    public void putValue(String name, Object value) {
        setAttribute(name, value);
    }

    public void removeAttribute(String name) {
        checkValid();
        removeAttributeInternal(name);
    }

    void removeAttributeInternal(String name) {
        Object old = name == null ? null : attributes.remove(name);
        if (old == null) {
            return;
        }
        SessionAttributeListener listener = config == null ? null : config.getAttributeListenerSupport();
        if (listener != null) {
            listener.notifyAttibuteRemoval(new HttpSessionBindingEvent(this, name, old));
        }
    }

    public void removeValue(String name) {
        removeAttribute(name);
    }

    public void invalidate() {
        checkValid();
        manager.expire(this);
    }

    /**
     * The servlet API makes this true until the client knows of the session or chooses to join it;
     * this stub turns it false as soon as any request using the session ends, whatever the client
     * sent.
     */
    public boolean isNew() {
        checkValid();
        return isNew;
    }

    private void checkValid() {
        if (!valid) {
            throw new IllegalStateException("The session was invalidated.");
        }
    }

    @Override
    public String toString() {
        return id;
    }
}
