/*
 * Opens asynchronous socket connections to a backend server and keeps re-opening them, registering
 * each one through a register helper and passing the registered stream handler to a handler
 * supplied by the caller. start makes minPoolSize connect calls. When the config has an allocator,
 * each address is chosen on one background thread; otherwise the config's fixed host and port are
 * used. A failed connect or registration schedules reconnect on a single-thread executor for that
 * host:port, and a per-key ticket lets only one logged sleep of the connect interval be pending at
 * a time. setRegisteredConnectionHandler must be called before any connection completes, and
 * destroy shuts down every executor.
 */
package jeus.servlet.webtob;

import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.net.asynchronous.AsynchronousConnector;
import jeus.servlet.connection.webtob.RegisteredConnectionHandler;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.webtob.transport.WebtoBIOComponentCreator;
import jeus.servlet.webtob.transport.WebtoBRegister;
import jeus.servlet.webtob.transport.WebtoBTransportConfig;
import jeus.util.HostInfo;
import jeus.util.handler.CompletionHandler;
import jeus.util.logging.JeusLogger;

public class ConnectionPoolManager {

    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger(ConnectionPoolManager.class);

    private int minPoolSize;

    private int maxPoolSize;

    private int poolSize;

    private final WebtoBTransportConfig config;

    private final WebtoBIOComponentCreator creator;

    private final WebtoBRegister register;

    private RegisteredConnectionHandler handler;

    /**
     * A single thread runs every allocator-based address choice, so allocate calls and their
     * interval sleeps from connect and reconnect run one at a time, in submission order.
     */
    private final Executor noAddressExecutor = Executors.newSingleThreadExecutor();

    /**
     * Holds one single-thread executor per "host:port" key, created on the first failure for that
     * address. It makes the back-off sleep run before the reconnect tasks queued after it.
     */
    private final ConcurrentMap<String, Executor> retryExecutorMap = new ConcurrentHashMap<String, Executor>();

    /**
     * Per "host:port" flag that is true while a back-off sleep is queued or running for that key.
     * The flag object is also the lock used to check and set it.
     */
    private final ConcurrentMap<String, AtomicBoolean> retryTicket = new ConcurrentHashMap<String, AtomicBoolean>();

    /**
     * Stream handlers whose registration completed and which have not failed since; read through
     * getConnectionSet.
     */
    private final Set<NIOStreamHandler> connectionSet = new HashSet<NIOStreamHandler>();

    public ConnectionPoolManager(int poolSize, WebtoBTransportConfig config) {
        // Fixed-size form: both minimum and maximum are poolSize.
        this(poolSize, poolSize, config);
    }

    public ConnectionPoolManager(int minPoolSize, int maxPoolSize, WebtoBTransportConfig config) {
        this.minPoolSize = minPoolSize;
        this.maxPoolSize = maxPoolSize;
        this.config = config;
        this.creator = new WebtoBIOComponentCreator(1, config.getName(), config.getSSLContext());
        this.register = new WebtoBRegister(config.getSelector(), creator, config);
    }

    public void setRegisteredConnectionHandler(RegisteredConnectionHandler handler) {
        this.handler = handler;
    }

    public int getMinPoolSize() {
        return minPoolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public int getPoolSize() {
        return poolSize;
    }

    public void init() {
    }

    public void start() {
        // Each connect call returns at once because connections open asynchronously, so start does
        // not wait for any connection to be established.
        for (int i = 0; i < minPoolSize; i++) {
            connect();
        }
    }

    public void stop() {
    }

    /**
     * Interrupts the allocation thread and every retry executor and discards their queued tasks.
     * The casts hold because every executor here comes from Executors.newSingleThreadExecutor.
     * Tickets and the connection set are left unchanged.
     */
    public void destroy() {
        ((ExecutorService) noAddressExecutor).shutdownNow();
        for (Executor executor : retryExecutorMap.values()) {
            ((ExecutorService) executor).shutdownNow();
        }
        retryExecutorMap.clear();
    }

    public void connect() {
        // With an allocator, the address is chosen off the caller's thread. Without one, the
        // config's fixed host and port are dialed directly.
        WebtoBAllocator webtobAllocator = config.getWebtoBAllocator();
        if (webtobAllocator != null) {
            noAddressExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // The second argument is null because there is no earlier address, unlike
                    // reconnect, which passes the address that failed.
                    final HostInfo hostInfo = webtobAllocator.allocate(false, null);
                    if (hostInfo != null) {
                        connect(hostInfo.getHostname(), hostInfo.getPort(), config.getConnectTimeout());
                    } else {
                        if (logger.isLoggable(JeusMessage_WebContainer2._3384_LEVEL)) {
                            logger.log(JeusMessage_WebContainer2._3384_LEVEL, JeusMessage_WebContainer2._3384);
                        }

                        // When no address is available, this waits the connect interval and
                        // submits a new connect to the same thread, so the cycle repeats until the
                        // allocator returns an address.
                        try {
                            Thread.sleep(config.getConnectInterval());
                        } catch (InterruptedException ex) {
                            // do nothing
                        }

                        connect();
                    }
                }
            });
        } else {
            final String host = config.getHost();
            final int port = config.getPort();
            connect(host, port, config.getConnectTimeout());
        }
    }

    /**
     * Retries after a failure on host:port. The allocator receives the failed address and may
     * return a different one; without an allocator, the same address is dialed again.
     */
    public void reconnect(final String host, final int port) {
        WebtoBAllocator webtobAllocator = config.getWebtoBAllocator();
        if (webtobAllocator != null) {
            noAddressExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    final HostInfo alternate = webtobAllocator.allocate(false, new HostInfo(host, port));
                    if (alternate != null) {
                        connect(alternate.getHostname(), alternate.getPort(), config.getConnectTimeout());
                    } else {
                        if (logger.isLoggable(JeusMessage_WebContainer2._3384_LEVEL)) {
                            logger.log(JeusMessage_WebContainer2._3384_LEVEL, JeusMessage_WebContainer2._3384);
                        }

                        try {
                            Thread.sleep(config.getConnectInterval());
                        } catch (InterruptedException ex) {
                            // do nothing
                        }

                        reconnect(host, port);
                    }
                }
            });
        } else {
            connect(host, port, config.getConnectTimeout());
        }
    }

    private void connect(final String host, final int port, final long timeout) {
        final String key = host + ":" + port;

        // A ticket must exist before the connect starts so that failed can always find one for
        // this key. putIfAbsent keeps the first ticket if two threads race.
        AtomicBoolean ticket = retryTicket.get(key);
        if (ticket == null) {
            ticket = new AtomicBoolean();

            retryTicket.putIfAbsent(key, ticket);
        }

        AsynchronousConnector.connect(host, port, new CompletionHandler<SocketChannel>() {
            @Override
            public void completed(SocketChannel result) {
                // Kept so that a registration failure goes through the same failed path as a
                // connect failure, which schedules the retry.
                final CompletionHandler<SocketChannel> outer = this;
                register.regist(result.socket(), timeout, new RegisteredConnectionHandler() {
                    // Set only after registration completes, so a failure before that point has
                    // nothing to remove from connectionSet.
                    private NIOStreamHandler nioStreamHandler;

                    @Override
                    public void completed(NIOStreamHandler result, WJP wjp) {
                        nioStreamHandler = result;
                        connectionSet.add(result);
                        // handler must already have been set through
                        // setRegisteredConnectionHandler by this point.
                        handler.completed(result, wjp);
                    }

                    @Override
                    public void failed(Throwable reason) {
                        if (nioStreamHandler != null) {
                            connectionSet.remove(nioStreamHandler);
                        }

                        outer.failed(reason);
                    }
                });
            }

            @Override
            public void failed(final Throwable reason) {
                String key = host + ":" + port;
                // Created the same race-tolerant way as the ticket: if another thread stored an
                // executor first, that one is used and the new one is never used.
                Executor executor = retryExecutorMap.get(key);
                if (executor == null) {
                    executor = Executors.newSingleThreadExecutor();
                    Executor preexecutor = retryExecutorMap.putIfAbsent(key, executor);
                    if (preexecutor != null) {
                        executor = preexecutor;
                    }
                }

                final AtomicBoolean ticket = retryTicket.get(key);
                // The check and set happen under the ticket's lock, so concurrent failures for one
                // key queue only one back-off sleep. The flag is cleared only when that sleep
                // ends.
                synchronized (ticket) {
                    if (ticket.get() == false) {
                        ticket.set(true);

                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (logger.isLoggable(JeusMessage_WebContainer2._3347_LEVEL)) {
                                    logger.log(JeusMessage_WebContainer2._3347_LEVEL, JeusMessage_WebContainer2._3347, host + ":" + port, reason.toString());
                                }

                                try {
                                    Thread.sleep(config.getConnectInterval());
                                }
                                catch (InterruptedException ex) {
                                    // do nothing
                                }

                                ticket.set(false);
                            }
                        });
                    }
                }

                // Queued on the same single thread after any pending sleep, so each retry for this
                // key waits out the interval. It is queued even when the ticket was already taken.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        reconnect(host, port);
                    }
                });
            }
        }, timeout);
    }

    public void addWebtoBAddress(String host, int port) {
        WebtoBAllocator webtobAllocator = config.getWebtoBAllocator();
        // Without an allocator, adding and removing addresses does nothing.
        if (webtobAllocator != null) {
            webtobAllocator.addWebtoB(host, port);
        }
    }

    public void removeWebtoBAddress(String host, int port) {
        WebtoBAllocator webtobAllocator = config.getWebtoBAllocator();
        if (webtobAllocator != null) {
            webtobAllocator.removeWebtoB(host, port);
        }
    }

    public Set<NIOStreamHandler> getConnectionSet() {
        // Returns a read-only view of the live set, not a copy, so later additions and removals
        // show through it.
        return Collections.unmodifiableSet(connectionSet);
    }
}
