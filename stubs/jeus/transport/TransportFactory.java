// Stand-in for the host's factory of transport configs, servers and client transports.
package jeus.transport;

public abstract class TransportFactory {
    public abstract TransportConfig createTransportConfig(String address);

    public abstract TransportConfig createTransportConfig();

    /** A server accepting connections as the config says. */
    public abstract TransportServer bind(TransportConfig config) throws TransportException;

    /** A transport that connects to the peer the config names when started. */
    public abstract Transport connect(TransportConfig config) throws TransportException;
}
