/*
 * Opens a TCP connection to WebtoB at the descriptor's web server address on the descriptor port
 * plus the handler id, using the secure socket factory when one was given and a plain socket
 * otherwise.
 */
package jeus.servlet.engine;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import jeus.servlet.connection.WebtoBConnector;
import jeus.servlet.connection.WebtoBSecureClientSocketFactory;
import jeus.servlet.engine.descriptor.WebtoBConnectionDescriptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.HostInfo;

public class WebtoBNetworkConnectionManager extends WebtoBConnectionManager {

    /**
     * Holds the same factory passed to the superclass constructor and is the one getSocket uses.
     */
    private WebtoBSecureClientSocketFactory secureClientSocketFactory;

    public WebtoBNetworkConnectionManager(
            WebtoBConnector connector,
            WebtoBConnectionDescriptor connectionDescriptor,
            WebtoBConnectionDescriptor backupDescriptor,
            int hthId,
            WebtoBSecureClientSocketFactory secureClientSocketFactory) {

        super(connector, connectionDescriptor, backupDescriptor, hthId, secureClientSocketFactory);
        this.secureClientSocketFactory = secureClientSocketFactory;
    }

    @Override
    public Socket getSocket(int hthId, HostInfo hostInfo, boolean hasShutdownReason, int timeout) {
        Socket socket = null;
        // The previous host info and shutdown flag are ignored, so a reconnect always targets the
        // configured address; port 9900 with hthId 3 gives 9903.
        InetSocketAddress socketAddress
                = new InetSocketAddress(
                connectionDescriptor.getWebServerAddress(), connectionDescriptor.getPort() + hthId);

        try {

            if (secureClientSocketFactory != null) {
                socket = secureClientSocketFactory.getSocket();
            } else {
                socket = new Socket();
            }

            socket.connect(socketAddress, timeout);
            return socket;

        } catch (IOException e) {
            // The socket is closed on failure, and null tells connect that no connection was made.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            if (logger.isLoggable(JeusMessage_WebContainer2._3347_LEVEL)) {
                logger.log(
                    JeusMessage_WebContainer2._3347_LEVEL, JeusMessage_WebContainer2._3347,
                    socketAddress, e.toString() );
                return null;
            }
        }

        return null;
    }
}
