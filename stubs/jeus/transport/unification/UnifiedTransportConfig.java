// Stand-in for the host's configuration of a unified transport server (one listening port).
package jeus.transport.unification;

import javax.net.ssl.SSLContext;

import jeus.transport.TransportConfig;

/**
 * Name, address, port and optional TLS context of a listening port, with the write limits of its
 * connections and the idle timeout (millis) a connection has until a listener sets its own.
 * The limits may be set as system properties "jeus.transport.unification.write-limit",
 * "...write-restart", "...write-repeat-count", "...idle-timeout", "...backlog".
 */
public class UnifiedTransportConfig extends TransportConfig {
    public static final String PROPERTY_PREFIX = "jeus.transport.unification.";
    public static final String WRITE_LIMIT = PROPERTY_PREFIX + "write-limit";
    public static final String WRITE_RESTART = PROPERTY_PREFIX + "write-restart";
    public static final String WRITE_REPEAT_COUNT = PROPERTY_PREFIX + "write-repeat-count";
    public static final String IDLE_TIMEOUT = PROPERTY_PREFIX + "idle-timeout";
    public static final String BACKLOG = PROPERTY_PREFIX + "backlog";

    private final String name;
    private final String address;
    private final int port;
    private final SSLContext sslContext;
    private volatile boolean needClientAuth;
    private volatile boolean wantClientAuth;

    /** address null or empty: every local address; port 0: a free port. */
    public UnifiedTransportConfig(String name, String address, int port, SSLContext sslContext) {
        this.name = name;
        this.address = address;
        this.port = port;
        this.sslContext = sslContext;
    }

    @Override
    protected boolean accept(String key) {
        return key.startsWith(PROPERTY_PREFIX);
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public SSLContext getSSLContext() {
        return sslContext;
    }

    /** Whether TLS connections must (need) or may (want) give a client certificate. */
    public void setClientAuth(boolean need, boolean want) {
        needClientAuth = need;
        wantClientAuth = want;
    }

    public boolean isNeedClientAuth() {
        return needClientAuth;
    }

    public boolean isWantClientAuth() {
        return wantClientAuth;
    }

    public int getWriteLimit() {
        return getIntProperty(WRITE_LIMIT, 1 << 20);
    }

    public int getWriteRestart() {
        return getIntProperty(WRITE_RESTART, 256 << 10);
    }

    public int getWriteRepeatCount() {
        return getIntProperty(WRITE_REPEAT_COUNT, 4);
    }

    public long getIdleTimeout() {
        return getLongProperty(IDLE_TIMEOUT, 60000L);
    }

    public int getBacklog() {
        return getIntProperty(BACKLOG, 128);
    }
}
