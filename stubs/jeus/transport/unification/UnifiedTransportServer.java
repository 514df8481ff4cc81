// Stand-in for the host's unified transport server: one listening port shared by the listeners registered on it.
package jeus.transport.unification;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import jeus.io.Selector;
import jeus.io.buffer.Buffer;
import jeus.io.handler.ParseResult;
import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamContentReader;
import jeus.io.handler.StreamContentReceiver;
import jeus.io.handler.StreamContentWriter;
import jeus.io.handler.StreamHandler;
import jeus.io.handler.TimeoutAction;
import jeus.io.impl.nio.JeusSocketChannel;
import jeus.io.impl.nio.NIOSelector;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.io.impl.nio.handler.SSLSocketChannel;
import jeus.transport.LifeCycleSupport;
import jeus.transport.TransportException;
import jeus.transport.TransportServer;
import jeus.transport.unification.protocol.NetworkProtocol;

/**
 * Created per listener name with create(), looked up by that name. start() binds the address and
 * port, starts the selector thread that serves every connection of the port and an accept
 * thread. A new connection goes to the only registered listener, or to an exclusive one; with
 * several, the first bytes are read and the listener whose protocol recognises them gets the
 * connection, those bytes included. TLS ports (with an SSLContext) hand out WrappedSSLSocket and
 * SSLSocketChannel, with ALPN chosen from the listeners' names. stop() closes the port and every
 * connection, and forgets the name.
 */
public class UnifiedTransportServer extends LifeCycleSupport implements TransportServer {
    private static final Logger logger = Logger.getLogger("jeus.transport");
    private static final Map<String, UnifiedTransportServer> servers = new ConcurrentHashMap<>();

    private final UnifiedTransportConfig config;
    private final CopyOnWriteArrayList<UnifiedTransportAcceptListener> listeners = new CopyOnWriteArrayList<>();
    private volatile NIOSelector selector;
    private volatile ServerSocketChannel serverChannel;
    private volatile Thread acceptor;

    protected UnifiedTransportServer(UnifiedTransportConfig config) throws IOException {
        this.config = config;
        this.selector = newSelector();
    }

    /**
     * Makes the server of a listener name and registers it under that name (not started yet).
     * address null or empty: every local address; port 0: a free port; sslContext null: plain.
     */
    public static UnifiedTransportServer create(String name, String address, int port, SSLContext sslContext)
            throws TransportException {
        try {
            UnifiedTransportServer server =
                    new UnifiedTransportServer(new UnifiedTransportConfig(name, address, port, sslContext));
            if (servers.putIfAbsent(name, server) != null) {
                throw new TransportException("a transport server named " + name + " exists");
            }
            return server;
        } catch (TransportException e) {
            throw e;
        } catch (IOException e) {
            throw new TransportException("cannot create transport server " + name, e);
        }
    }

    public static UnifiedTransportServer getUnifiedTransportServer(String name) {
        return name == null ? null : servers.get(name);
    }

    public UnifiedTransportConfig getConfig() {
        return config;
    }

    public Selector getSelector() {
        return selector;
    }

    /** The bound port (useful with port 0), or -1 before start. */
    public int getLocalPort() {
        ServerSocketChannel ch = serverChannel;
        return ch == null ? -1 : ch.socket().getLocalPort();
    }

    public void register(UnifiedTransportAcceptListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void unregister(UnifiedTransportAcceptListener listener) {
        listeners.remove(listener);
    }

    private NIOSelector newSelector() throws IOException {
        return new NIOSelector("UnifiedTransportServer-" + config.getName(), 1000L, config.getIdleTimeout());
    }

    @Override
    protected void doStart(Object... args) throws IOException {
        String address = config.getAddress();
        InetSocketAddress bindAddress = address == null || address.isEmpty()
                ? new InetSocketAddress(config.getPort()) : new InetSocketAddress(address, config.getPort());
        ServerSocketChannel ch = ServerSocketChannel.open();
        try {
            ch.socket().setReuseAddress(true);
            ch.bind(bindAddress, config.getBacklog());
        } catch (IOException e) {
            ch.close();
            throw new TransportException("cannot bind " + bindAddress + " for " + config.getName(), e);
        }
        serverChannel = ch;
        if (selector.getState() != Thread.State.NEW) {
            selector = newSelector();
        }
        selector.start();
        acceptor = new Thread(() -> acceptLoop(ch), "UnifiedTransportServer-" + config.getName() + "-acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    @Override
    protected void doStop(Object... args) throws IOException, InterruptedException {
        servers.remove(config.getName(), this);
        try {
            serverChannel.close();
            // the port is closed only once the acceptor's blocked accept has returned
            acceptor.join();
        } finally {
            selector.shutdown();
        }
    }

    private void acceptLoop(ServerSocketChannel ch) {
        while (ch.isOpen()) {
            SocketChannel sc;
            try {
                sc = ch.accept();
            } catch (ClosedChannelException e) {
                return;
            } catch (IOException e) {
                logger.log(Level.WARNING, "accept failed on " + config.getName(), e);
                continue;
            }
            try {
                accept(sc);
            } catch (Throwable t) {
                logger.log(Level.FINE, "connection dropped on " + config.getName(), t);
                try {
                    sc.close();
                } catch (IOException ignored) {
                    // dropped anyway
                }
            }
        }
    }

    private void accept(SocketChannel sc) throws IOException {
        List<UnifiedTransportAcceptListener> candidates = new ArrayList<>(listeners);
        if (candidates.isEmpty()) {
            sc.close();
            return;
        }
        sc.configureBlocking(false);
        sc.socket().setTcpNoDelay(true);
        Socket socket = sc.socket();
        JeusSocketChannel channel;
        SSLContext sslContext = config.getSSLContext();
        if (sslContext != null) {
            InetSocketAddress peer = (InetSocketAddress) sc.getRemoteAddress();
            SSLEngine engine = sslContext.createSSLEngine(peer.getHostString(), peer.getPort());
            engine.setUseClientMode(false);
            if (config.isNeedClientAuth()) {
                engine.setNeedClientAuth(true);
            } else if (config.isWantClientAuth()) {
                engine.setWantClientAuth(true);
            }
            engine.setHandshakeApplicationProtocolSelector((e, offered) -> chooseApplicationProtocol(offered));
            socket = new WrappedSSLSocket(sc.socket(), engine);
            channel = new SSLSocketChannel(socket, engine, NIOSelector.EVENT_EXECUTOR);
        } else {
            channel = new JeusSocketChannel(socket);
        }
        UnifiedTransportSocket accepted = new UnifiedTransportSocket(socket, channel);
        UnifiedTransportAcceptListener target = candidates.size() == 1 ? candidates.get(0) : null;
        for (UnifiedTransportAcceptListener l : candidates) {
            if (target == null && l.getProtocol() != null && l.getProtocol().isExclusive()) {
                target = l;
            }
        }
        if (target != null) {
            dispatch(target, accepted);
        } else {
            Recognizer recognizer = new Recognizer(accepted, candidates);
            new NIOStreamHandler(socket, channel, recognizer, recognizer, 0, 0, 1).registerTo(selector);
        }
    }

    private String chooseApplicationProtocol(List<String> offered) {
        for (UnifiedTransportAcceptListener l : listeners) {
            String name = l.getNameForALPN();
            if (name != null && offered.contains(name)) {
                return name;
            }
        }
        return offered.contains("http/1.1") ? "http/1.1" : "";
    }

    private void dispatch(UnifiedTransportAcceptListener listener, UnifiedTransportSocket accepted) {
        listener.onAccept(this, new UnifiedServerTransport(this, accepted));
    }

    public String toString() {
        return "UnifiedTransportServer[" + config.getName() + " " + config.getAddress() + ":" + config.getPort() + "]";
    }

    /**
     * Reads the first bytes of a connection on a shared port, hands them back to the channel and
     * the connection to the listener whose protocol recognises them; closes it when none does or
     * when nothing arrives within the idle timeout.
     */
    private final class Recognizer implements StreamContentHandlerCreator, StreamContentReader, StreamContentReceiver,
            TimeoutAction {
        private final UnifiedTransportSocket accepted;
        private final List<UnifiedTransportAcceptListener> candidates;

        Recognizer(UnifiedTransportSocket accepted, List<UnifiedTransportAcceptListener> candidates) {
            this.accepted = accepted;
            this.candidates = candidates;
        }

        public StreamContentReader createContentReader(StreamHandler handler, int selectorType) {
            return this;
        }

        public StreamContentWriter createContentWriter(StreamHandler handler, int selectorType) {
            return null;
        }

        public ByteBuffer createByteBuffer(int size) {
            return ByteBuffer.allocate(size);
        }

        public Buffer createBuffer(int size) {
            return Buffer.allocate(size);
        }

        public TimeoutAction createTimeoutAction() {
            return this;
        }

        public boolean hasOwnBuffer() {
            return false;
        }

        public Object parseMessage(Buffer readBuffer) throws TransportException {
            readBuffer.flip();
            try {
                boolean underflow = false;
                for (UnifiedTransportAcceptListener l : candidates) {
                    NetworkProtocol protocol = l.getProtocol();
                    NetworkProtocol.Result r = protocol == null ? NetworkProtocol.Result.NOT_RECOGNIZED
                            : protocol.recognize(readBuffer.slice());
                    if (r == NetworkProtocol.Result.OK) {
                        ByteBuffer bytes = ByteBuffer.allocate(readBuffer.remaining());
                        bytes.put(readBuffer.byteBuffer()).flip();
                        accepted.getJeusSocketChannel().unread(bytes);
                        return l;
                    }
                    underflow |= r == NetworkProtocol.Result.UNDERFLOW;
                }
                if (underflow) {
                    return ParseResult.underflow(0);
                }
                throw new TransportException("no listener of " + config.getName() + " speaks the protocol of " + accepted);
            } finally {
                readBuffer.compact();
            }
        }

        public void close() {
            // the connection is handed on or closed by the handler; nothing is held here
        }

        public boolean requireSequentialProcess() {
            return true;
        }

        public void receiveContent(Object listener, StreamHandler handler, byte[] lastProcessed) {
            handler.unregister();
            dispatch((UnifiedTransportAcceptListener) listener, accepted);
        }

        public void receiveException(Exception exception, StreamHandler handler) {
            logger.log(Level.FINE, "connection dropped on " + config.getName(), exception);
        }

        public void runTimeout(StreamHandler handler) {
            handler.close(null);
        }
    }
}
