// Stand-in for the host's connection-level transport.
package jeus.transport;

import java.io.IOException;
import java.nio.ByteBuffer;

import jeus.util.handler.CompletionHandler;

/** One connection to (or from) a peer, started and stopped as a life cycle. */
public interface Transport {
    void start(Object... args) throws TransportException;

    void stop(Object... args) throws TransportException;

    boolean isRunning();

    TransportConfig getTransportConfig();

    TransportListener getTransportListener();

    void setTransportListener(TransportListener transportListener);

    String getRemoteAddress();

    String getRemoteIP();

    int getRemotePort();

    boolean isConnected();

    void send(ByteBuffer[] data) throws IOException;

    /** timeout in millis. */
    void send(ByteBuffer[] data, long timeout) throws IOException;

    void send(ByteBuffer[] data, long timeout, CompletionHandler<Void> writeHandler) throws IOException;
}
