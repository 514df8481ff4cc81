package jeus.servlet.engine;

import jeus.servlet.engine.descriptor.WebtoBConnectionDescriptor;

/**
 * What every WJP registration message carries: the connection settings, the server group and
 * server names in the platform charset, the engine routing record each version encodes its own
 * way, and the thread count a version may send.
 */
public abstract class AbstractWJPRegistration implements WJPRegistration {
    protected final WebtoBConnectionDescriptor connectionDescriptor;
    /** Null when no server group is configured. */
    protected final byte[] serverGroupName;
    protected final byte[] serverName;
    protected final byte[] routingId;
    protected int threadCount;

    protected AbstractWJPRegistration(WebtoBConnectionDescriptor connectionDescriptor,
            String[] encodedSessionRoutingName, String serverGroupName, String serverName) {
        this.connectionDescriptor = connectionDescriptor;
        this.serverGroupName = (serverGroupName == null) ? null : serverGroupName.getBytes();
        this.serverName = (serverName == null) ? new byte[0] : serverName.getBytes();
        this.routingId = makeSessionRoutingEngineInfo(encodedSessionRoutingName);
    }

    /**
     * Encodes the session routing names (index 0: engine name, index 1: encoded engine id) as this
     * version's routing record.
     */
    protected abstract byte[] makeSessionRoutingEngineInfo(String[] encodedSessionRoutingName);
}
