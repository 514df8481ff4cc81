/*
 * Keeps one registered WebtoB connection in use and sends through it. startInternal installs a
 * RegisteredConnectionHandler on the pool manager and starts it. On success, the registered socket
 * gets a new stream handler whose receiver passes each parsed message to the config's
 * ConnectionListener; connected is then set and the listener told. A failed registration sleeps
 * for the connect interval and asks the pool manager to reconnect. An IOException while building
 * the handler, or any receive exception, runs stopInternal followed by startInternal.
 */
package jeus.servlet.webtob.transport;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

import jeus.io.Selector;
import jeus.io.buffer.Buffer;
import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamContentReader;
import jeus.io.handler.StreamContentReceiver;
import jeus.io.handler.StreamContentWriter;
import jeus.io.handler.StreamHandler;
import jeus.io.handler.TimeoutAction;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.ServletLoggers;
import jeus.servlet.connection.webtob.RegisteredConnectionHandler;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.webtob.ConnectionPoolManager;
import jeus.servlet.webtob.WJP;
import jeus.transport.LifeCycleSupport;
import jeus.transport.Transport;
import jeus.transport.TransportConfig;
import jeus.transport.TransportListener;
import jeus.util.HostInfo;
import jeus.util.handler.CompletionHandler;
import jeus.util.logging.JeusLogger;

/**
 * Main class of transport components for WebtoB connections.
 *
 * <p>After connecting, the connection is registered and then used to send and receive WJP messages.
 * Connection events are reported to the {@link ConnectionListener}. When the connection breaks,
 * the transport is stopped and started again.</p>
 *
 * @see WebtoBRegister
 * @see RegisteredConnectionHandler
 */
public class WebtoBTransport extends LifeCycleSupport implements Transport {
    protected static final JeusLogger logger = ServletLoggers.getLogger(WebtoBTransport.class.getName());
    protected final WebtoBTransportConfig config;
    protected Selector selector;
    /**
     * Replaced on each successful registration and set to null on stop. send reads it once into a
     * local.
     */
    protected volatile NIOStreamHandler streamHandler;
    protected final WebtoBIOComponentCreator creator;
    protected final ConnectionPoolManager poolManager;
    /**
     * Gates start and stop: startInternal does nothing while this is true, and stopInternal does
     * nothing while it is false.
     */
    private volatile boolean connected;
    /**
     * Composed on first use and cached; concurrent first calls may each compose it, but they get
     * the same value.
     */
    private String remoteAddress;

    public WebtoBTransport(final WebtoBTransportConfig config) {
        this.config = config;
        selector = config.getSelector();
        // TLS is used only when the config supplies an SSLContext.
        creator = new WebtoBIOComponentCreator(1, config.getName(), config.getSSLContext());
        poolManager = new ConnectionPoolManager(1, 1, config);
    }

    @Override
    public TransportConfig getTransportConfig() {
        return config;
    }

    @Override
    public TransportListener getTransportListener() {
        return null;
    }

    @Override
    public void setTransportListener(final TransportListener transportListener) {

    }

    @Override
    public String getRemoteAddress() {
        if (remoteAddress == null) {
            remoteAddress = HostInfo.composeServerAddress(config.getHost(), config.getPort());
        }
        return remoteAddress;
    }

    @Override
    public String getRemoteIP() {
        try {
            // The host is resolved on every call, and an unknown host yields null.
            return Inet4Address.getByName(config.getHost()).getHostAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    @Override
    public int getRemotePort() {
        return config.getPort();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    protected void doStart(final Object... objects) throws Throwable {
        startInternal();
    }

    protected void startInternal() {
        // While connected, no new handler is installed and the pool manager is not restarted.
        if (connected) {
            return;
        }

        poolManager.setRegisteredConnectionHandler(new RegisteredConnectionHandler() {
            @Override
            public void completed(NIOStreamHandler result, WJP wjp) {
                try {
                    if (logger.isLoggable(JeusMessage_WebContainer2._3383_LEVEL)) {
                        logger.log(JeusMessage_WebContainer2._3383_LEVEL, JeusMessage_WebContainer2._3383, result);
                    }
                    final ConnectionListener listener = config.getConnectionListener();
                    // Reuses the socket from the registration handler under a new receiver and
                    // reader. The listener is read from the config at this moment.
                    streamHandler = creator.createStreamHandler(result.getSocket(), new WebtoBTransportContentReceiver(listener), new WebtoBTransportContentHandlerCreator());
                    streamHandler.registerTo(selector);
                    // Set only after selector registration succeeds, and before the listener is
                    // notified.
                    connected = true;
                    if (listener != null) {
                        listener.connectionRegistered(WebtoBTransport.this);
                    }
                } catch (IOException e) {
                    // If registerTo threw, connected is still false and stopInternal returns
                    // early. The explicit close below is what releases that half-built handler.
                    stopInternal();
                    if (streamHandler != null) {
                        streamHandler.close(null);
                        streamHandler = null;
                    }
                    startInternal();
                }
            }

            @Override
            public void failed(Throwable reason) {
                try {
                    // An interrupt ends the wait early and clears the thread's interrupt status;
                    // the reconnect still happens.
                    Thread.sleep(config.getConnectInterval());
                } catch (InterruptedException e) {
                    // ignore interruption
                }
                poolManager.reconnect(config.getHost(), config.getPort());
            }
        });

        poolManager.start();
    }

    @Override
    protected void doStop(final Object... objects) throws Throwable {
        stopInternal();
    }

    protected void stopInternal() {
        if (!connected) {
            return;
        }
        connected = false;
        // Closed with a null reason; clearing the field makes later sends fail with IOException.
        if (streamHandler != null) {
            streamHandler.close(null);
            streamHandler = null;
        }
    }

    @Override
    public void send(ByteBuffer[] data) throws IOException {
        // Long.MAX_VALUE places no practical limit on the write.
        send(data, Long.MAX_VALUE);
    }

    @Override
    public void send(ByteBuffer[] data, long timeout) throws IOException {
        send(data, timeout, null);
    }

    @Override
    public void send(ByteBuffer[] data, long timeout, CompletionHandler<Void> writeHandler) throws IOException {
        // Read once, so a stop that clears the field after the null check cannot produce a
        // NullPointerException here.
        final NIOStreamHandler handler = streamHandler;
        if (handler == null) {
            throw new IOException();
        }
        handler.write(data, timeout, writeHandler);
    }

    private class WebtoBTransportContentReceiver implements StreamContentReceiver {
        private ConnectionListener listener;

        public WebtoBTransportContentReceiver(ConnectionListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean requireSequentialProcess() {
            // Unlike the registration receiver, this receiver does not require content to be
            // processed sequentially.
            return false;
        }

        @Override
        public void receiveContent(Object content, StreamHandler streamHandler, byte[] delim) {
            if (listener != null) {
                listener.contentReceived(content, WebtoBTransport.this);
            }
        }

        @Override
        public void receiveException(Exception e, StreamHandler streamHandler) {
            if (listener != null) {
                listener.connectionClosed(e, WebtoBTransport.this);
            }
            // Closes the current handler and clears connected, then installs a new registration
            // handler and starts the pool manager again.
            stopInternal();
            startInternal();
        }
    }

    /**
     * Builds the same heap-buffered WJP reader setup as the registration creator.
     */
    private static class WebtoBTransportContentHandlerCreator implements StreamContentHandlerCreator {
        public StreamContentReader createContentReader(StreamHandler streamHandler, int selectorId) throws IOException {
            return new WebtoBStreamContentReader();
        }

        public StreamContentWriter createContentWriter(StreamHandler streamHandler, int selectorId) {
            return null;
        }

        public ByteBuffer createByteBuffer(int size) {
            return ByteBuffer.allocate(size);
        }

        public Buffer createBuffer(int size) {
            return Buffer.allocate(size);
        }

        public TimeoutAction createTimeoutAction() {
            return null;
        }
    }
}
