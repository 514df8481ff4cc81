// Stand-in for the host's accepted connection of a unified transport server.
package jeus.transport.unification;

import java.net.Socket;

import jeus.io.impl.nio.JeusSocketChannel;

/** The socket (a WrappedSSLSocket on TLS ports) and the channel to read and write it through. */
public class UnifiedTransportSocket {
    private final Socket socket;
    private final JeusSocketChannel channel;

    public UnifiedTransportSocket(Socket socket, JeusSocketChannel channel) {
        this.socket = socket;
        this.channel = channel;
    }

    public Socket getSocket() {
        return socket;
    }

    public JeusSocketChannel getJeusSocketChannel() {
        return channel;
    }

    public String toString() {
        return "UnifiedTransportSocket[" + socket + "]";
    }
}
