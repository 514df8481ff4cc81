// Stand-in for the host's node manager settings, read from system properties.
package jeus.nodemanager;

/**
 * Where the node manager that restarts this server listens: the system properties
 * jeus.nodemanager.host (default localhost) and jeus.nodemanager.port (none when unset, so a
 * connection attempt fails as for an absent node manager).
 */
public final class NodeManagerConfig {
    private static final NodeManagerConfig instance = new NodeManagerConfig();

    private NodeManagerConfig() {
    }

    public static NodeManagerConfig getInstance() {
        return instance;
    }

    public String getHost() {
        return System.getProperty("jeus.nodemanager.host", "localhost");
    }

    public int getPort() {
        return Integer.getInteger("jeus.nodemanager.port", 0);
    }
}
