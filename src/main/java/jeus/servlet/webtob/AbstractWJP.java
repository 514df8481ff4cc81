/*
 * Holds per-connection values for protocol implementations: a connection id and push type, and the
 * server name, routing id and routing name returned through the interface getters. Subclasses
 * supply the remaining interface methods, such as version and header size.
 */
package jeus.servlet.webtob;

public abstract class AbstractWJP implements WJP {

    private int connectionId;

    private int pushType;

    private String serverName;

    private String routingId;

    private String routingName;

    /**
     * Overloaded by argument count: with an int argument the value is stored, and with no argument
     * it is returned.
     */
    public void connectionId(int connId) {
        this.connectionId = connId;
    }

    public int connectionId() {
        return this.connectionId;
    }

    public void pushType(int pushType) {
        this.pushType = pushType;
    }

    public int pushType() {
        return this.pushType;
    }

    @Override
    public String getServerName() {
        return this.serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    @Override
    public String getRoutingId() {
        return this.routingId;
    }

    public void setRoutingId(String routingId) {
        this.routingId = routingId;
    }

    @Override
    public String getRoutingName() {
        return this.routingName;
    }

    public void setRoutingName(String routingName) {
        this.routingName = routingName;
    }
}
