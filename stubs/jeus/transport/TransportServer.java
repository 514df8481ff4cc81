// Stand-in for the host's accepting side of a transport.
package jeus.transport;

/** Accepts connections and hands them on as Transports. */
public interface TransportServer {
    void start(Object... args) throws TransportException;

    void stop(Object... args) throws TransportException;

    boolean isRunning();
}
