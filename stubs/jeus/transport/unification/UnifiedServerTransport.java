// Stand-in for the host's transport of one connection accepted by a unified transport server.
package jeus.transport.unification;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.LockSupport;

import jeus.io.impl.nio.JeusSocketChannel;
import jeus.transport.LifeCycleSupport;
import jeus.transport.Transport;
import jeus.transport.TransportConfig;
import jeus.transport.TransportListener;
import jeus.util.handler.CompletionHandler;

/**
 * Running from start until stop, which closes the connection. send writes through the
 * connection's channel and returns when every byte went out (or throws on timeout); use it only
 * while no stream handler writes on the same connection.
 */
public class UnifiedServerTransport extends LifeCycleSupport implements Transport {
    private final UnifiedTransportServer server;
    private final UnifiedTransportSocket socket;
    private volatile TransportListener transportListener;

    public UnifiedServerTransport(UnifiedTransportServer server, UnifiedTransportSocket socket) {
        this.server = server;
        this.socket = socket;
    }

    public UnifiedTransportSocket getSocket() {
        return socket;
    }

    @Override
    protected void doStart(Object... args) {
        // the connection is open already: starting only marks the transport running
    }

    @Override
    protected void doStop(Object... args) throws IOException {
        try {
            socket.getJeusSocketChannel().close();
        } finally {
            socket.getSocket().close();
        }
    }

    public TransportConfig getTransportConfig() {
        return server.getConfig();
    }

    public TransportListener getTransportListener() {
        return transportListener;
    }

    public void setTransportListener(TransportListener transportListener) {
        this.transportListener = transportListener;
    }

    public String getRemoteAddress() {
        return getRemoteIP() + ":" + getRemotePort();
    }

    public String getRemoteIP() {
        Socket s = socket.getSocket();
        return s.getInetAddress() == null ? null : s.getInetAddress().getHostAddress();
    }

    public int getRemotePort() {
        return socket.getSocket().getPort();
    }

    public boolean isConnected() {
        return isRunning() && socket.getJeusSocketChannel().isOpen();
    }

    public void send(ByteBuffer[] data) throws IOException {
        send(data, 0L, null);
    }

    public void send(ByteBuffer[] data, long timeout) throws IOException {
        send(data, timeout, null);
    }

    public void send(ByteBuffer[] data, long timeout, CompletionHandler<Void> writeHandler) throws IOException {
        JeusSocketChannel channel = socket.getJeusSocketChannel();
        long start = System.currentTimeMillis();
        synchronized (this) {
            while (hasRemaining(data) || !channel.flush()) {
                if ((hasRemaining(data) ? channel.write(data) : 0) == 0) {
                    if (timeout > 0 && System.currentTimeMillis() - start >= timeout) {
                        throw new SocketTimeoutException("send timed out after " + timeout + " ms");
                    }
                    LockSupport.parkNanos(1_000_000L);
                }
            }
        }
        if (writeHandler != null) {
            writeHandler.completed(null);
        }
    }

    private static boolean hasRemaining(ByteBuffer[] data) {
        for (ByteBuffer b : data) {
            if (b.hasRemaining()) {
                return true;
            }
        }
        return false;
    }

    public String toString() {
        return "UnifiedServerTransport[" + socket.getSocket() + "]";
    }
}
