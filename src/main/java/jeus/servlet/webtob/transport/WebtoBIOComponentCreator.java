/*
 * Builds the NIO stream handler for a connected socket, adding TLS when an SSLContext is
 * configured. With a context, it creates a client-mode SSLEngine, begins its handshake, wraps the
 * socket and uses an SSL channel run on the system thread pool. Without one, it uses a plain
 * channel over the raw socket. In both cases the handler gets its write limit, restart and repeat
 * count from JeusNetProperties.
 */
package jeus.servlet.webtob.transport;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamContentReceiver;
import jeus.io.helper.IOComponentCreator;
import jeus.io.impl.nio.JeusSocketChannel;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.io.impl.nio.handler.SSLSocketChannel;
import jeus.transport.unification.WrappedSSLSocket;
import jeus.util.pool.ManagedThreadPoolFactory;
import jeus.util.properties.JeusNetProperties;

/**
 * @see WebtoBTransport
 */
public class WebtoBIOComponentCreator extends IOComponentCreator {
    /**
     * Null selects plain connections for every handler this creator builds.
     */
    private SSLContext sslContext;

    public WebtoBIOComponentCreator(int selectorType, String creatorName, SSLContext sslContext) {
        super(selectorType, creatorName);
        this.sslContext = sslContext;
    }

    @Override
    public NIOStreamHandler createStreamHandler(
            final Socket socket,
            final StreamContentReceiver receiver,
            final StreamContentHandlerCreator handlerCreator
    ) throws IOException {
        final JeusSocketChannel socketChannel;
        Socket channelSocket = socket;
        if (sslContext != null) {
            final SSLEngine engine = sslContext.createSSLEngine();
            // On this socket the engine takes the TLS client role.
            engine.setUseClientMode(true);
            // The handshake is begun before the wrapper and channel exist, so both receive an
            // engine that is already handshaking.
            engine.beginHandshake();
            // channelSocket is reassigned so that the channel and the NIOStreamHandler share the
            // wrapped socket, not the raw one.
            channelSocket = new WrappedSSLSocket(socket, engine);
            socketChannel = new SSLSocketChannel(channelSocket, engine, ManagedThreadPoolFactory.getSystemThreadPool());
        } else {
            socketChannel = new JeusSocketChannel(channelSocket);
        }
        return new NIOStreamHandler(
                channelSocket, socketChannel,
                receiver, handlerCreator,
                JeusNetProperties.WRITE_LIMIT, JeusNetProperties.WRITE_RESTART, JeusNetProperties.WRITE_REPEAT_COUNT
        );
    }
}
