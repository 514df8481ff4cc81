/*
 * Singleton that routes WebSocket output of upgraded clients to WebtoB. Each client id maps to its
 * WebtoB target, and each target to one WebtoBTransport created on that target's first register,
 * all driven by one lazily started NIOSelector. WebtoBClientWriter.write hands bundles to offer,
 * which waits for the transport to connect, tries one reconnect with the same config, then sends.
 * The manager is the listener of every transport it creates: connection registration wakes waiters
 * in offer, and pings get a pong. Clients must be registered before their writes are delivered.
 */
package jeus.servlet.webtob.upgrade;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

import jeus.io.impl.nio.NIOSelector;
import jeus.servlet.ServletLoggers;
import jeus.servlet.connection.UpgradeHandler;
import jeus.servlet.logger.message.JeusMessage_WebContainer5;
import jeus.servlet.webtob.WebtoBSocket;
import jeus.servlet.webtob.transport.ConnectionListener;
import jeus.servlet.webtob.transport.WebtoBTransport;
import jeus.servlet.webtob.transport.WebtoBTransportConfig;
import jeus.servlet.webtob.transport.WebtoBTransportFactory;
import jeus.servlet.webtob.v2.WJPV2Message;
import jeus.servlet.webtob.v2.WJPV2Response;
import jeus.util.handler.CompletionHandler;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusNetProperties;

public class WriteManager implements ConnectionListener {

    protected static final JeusLogger logger = ServletLoggers.getLogger(WriteManager.class.getName());

    /**
     * Shared by every transport this manager creates. It is created in register and replaced there
     * if it is no longer alive.
     */
    private NIOSelector selector;

    private ConcurrentHashMap<InternalClientId, UpgradeHandler> upgradeHandlerMap;

    /**
     * Clients of the same WebtoB target share the single transport held in webtobConnectionMap.
     */
    private ConcurrentHashMap<InternalClientId, InternalClientId.WebtoB> clientWebtobMap = new ConcurrentHashMap<>();
    private ConcurrentHashMap<InternalClientId.WebtoB, WebtoBTransport> webtobConnectionMap = new ConcurrentHashMap<>();

    /**
     * The instance is built when getInstance first loads Holder, and the JVM's class
     * initialization makes this thread-safe.
     */
    private static class Holder {
        private static final WriteManager instance = new WriteManager();
    }

    private WriteManager() {
        upgradeHandlerMap = new ConcurrentHashMap<>();
    }

    public static WriteManager getInstance() {
        return Holder.instance;
    }

    public void addUpgradeHandler(InternalClientId clientId, UpgradeHandler upgradeHandler) {
        upgradeHandlerMap.put(clientId, upgradeHandler);
    }

    public void removeUpgradeHandler(InternalClientId clientId) {
        upgradeHandlerMap.remove(clientId);
    }

    public UpgradeHandler getUpgradeHandler(InternalClientId clientId) {
        return upgradeHandlerMap.get(clientId);
    }

    public synchronized void register(InternalClientId clientId, WebtoBSocket webtobSocket) {
        if (logger.isLoggable(JeusMessage_WebContainer5._5702_LEVEL)) {
            logger.log(JeusMessage_WebContainer5._5702_LEVEL, JeusMessage_WebContainer5._5702, clientId);
        }
        try {
            // A dead selector is replaced only when no clients are mapped or no selector exists
            // yet.
            if (clientWebtobMap.isEmpty() || selector == null) {
                if (logger.isLoggable(JeusMessage_WebContainer5._5700_LEVEL)) {
                    logger.log(JeusMessage_WebContainer5._5700_LEVEL, JeusMessage_WebContainer5._5700);
                }
                if (selector == null || !selector.isAlive()) {
                    selector = new NIOSelector(WriteManager.class.getSimpleName() + "-selector",
                            JeusNetProperties.SELECT_TIMEOUT, 0);
                    selector.start();
                }
            }

            InternalClientId.WebtoB targetWebtoB = clientId.getWebtoB();

            clientWebtobMap.put(clientId, targetWebtoB);

            WebtoBTransport webtoBTransport = webtobConnectionMap.get(targetWebtoB);

            // Push type 1 and this manager as listener are set so that connectionRegistered can
            // wake writers waiting in offer.
            if (webtoBTransport == null) {
                WebtoBTransportFactory factory = new WebtoBTransportFactory();

                WebtoBTransportConfig config = (WebtoBTransportConfig) factory.createTransportConfig(webtobSocket.getHost() + ":" + webtobSocket.getPort());
                config.setSelector(selector);
                config.setSSLContext(webtobSocket.getSSLContext());
                config.setServerName(webtobSocket.getServerName());
                config.setRoutingId(webtobSocket.getRoutingId());
                config.setRoutingName(webtobSocket.getRoutingName());
                config.setPushType(1);
                config.setConnectionListener(this);

                WebtoBTransport transport = (WebtoBTransport) factory.connect(config);
                transport.start();

                webtobConnectionMap.put(targetWebtoB, transport);
            }

        } catch (Throwable th) {
            // Any failure, including checked exceptions, is rethrown unchecked to the caller.
            throw new RuntimeException(th);
        }
    }

    /**
     * Reuses the old transport's config, so host, SSL context, selector and listener carry over.
     * Returns false only when no transport was mapped.
     */
    private synchronized boolean recreateWebSocketConnection(WebtoBTransport webtoBTransport,
                                                             InternalClientId.WebtoB targetWebtoB) {
        if (webtoBTransport == null) {
            return false;
        }
        try {
            WebtoBTransportFactory factory = new WebtoBTransportFactory();

            WebtoBTransportConfig config = (WebtoBTransportConfig) webtoBTransport.getTransportConfig();
            WebtoBTransport transport = (WebtoBTransport) factory.connect(config);
            transport.start();

            webtobConnectionMap.put(targetWebtoB, transport);
            return true;
        } catch (Throwable th) {
            throw new RuntimeException(th);
        }
    }

    private synchronized WebtoBTransport closeWebSocketConnection(InternalClientId.WebtoB targetWebtob) {

        // Only the mapping is removed. The returned transport, or null, is not stopped here.
        return webtobConnectionMap.remove(targetWebtob);
    }


    /**
     * Runs from the close write's handler, after unregister has already removed the WebtoB
     * mapping.
     */
    private void doUnregister(final InternalClientId clientId) {
        clientWebtobMap.remove(clientId);
        removeUpgradeHandler(clientId);
        if (logger.isLoggable(JeusMessage_WebContainer5._5703_LEVEL)) {
            logger.log(JeusMessage_WebContainer5._5703_LEVEL, JeusMessage_WebContainer5._5703, clientId);
        }
    }

    /**
     * Sends a WebSocket close with a 30 s timeout. The client's WebtoB mapping is removed before the
     * close is sent, and the upgrade handler only after that write completes or fails. Unknown
     * clients are ignored.
     */
    public synchronized void unregister(final InternalClientId clientId) {
        final InternalClientId.WebtoB webtoB = clientWebtobMap.remove(clientId);
        if (webtoB != null) {
            ByteBuffer requestDoneMessage =
                    WJPV2Response.writeWebSocketClose(clientId.getClientId(), 0);

            ByteBuffer[] buffers = new ByteBuffer[1];
            buffers[0] = requestDoneMessage;

            WriteBundle closeMessage = new WriteBundle(clientId, buffers, 30 * 1000, new CompletionHandler<Void>() {

                @Override
                public void completed(Void result) {
                    doUnregister(clientId);
                }

                @Override
                public void failed(Throwable throwable) {
                    doUnregister(clientId);
                }
            });
            this.offer(closeMessage);
        }
    }

    public void offer(WriteBundle bundle) {
        InternalClientId clientId = bundle.getInternalClientId();

        // Without a transport for the client's target, the bundle is dropped and its handler is
        // never called.
        WebtoBTransport transport = webtobConnectionMap.get(clientId.getWebtoB());

        // just return if connection does not exist.
        if (transport == null) {
            return;
        }

        // send pong message
        if (bundle == null) {
            ByteBuffer pong = WJPV2Response.PONG;
            try {
                transport.send(new ByteBuffer[]{pong});
            } catch (IOException e) {
                // ignore
            }

            return;
        }

        long timeout = bundle.getTimeOut();
        long elapsed = 0L;
        // Waits on the transport's monitor, which connectionRegistered notifies. For example, with
        // a timeout of 30000 and a wake-up at 12000 ms still unconnected, elapsed becomes 12000
        // and the next wait is 18000. Interrupts are swallowed and the loop goes on.
        synchronized (transport) {
            if (!transport.isConnected()) {
                long startMillis = System.currentTimeMillis();
                while (elapsed < timeout) {
                    try {
                        transport.wait(timeout - (int) elapsed);
                    } catch (InterruptedException e) {
                        // ignore
                        ;
                    }

                    if (transport.isConnected()) {
                        break;
                    }

                    elapsed = System.currentTimeMillis() - startMillis;
                }
            }
        }

        if (!transport.isConnected()) {
            // Still disconnected after waiting, so one reconnect is tried with the time left,
            // timeout - elapsed.
            WebtoBTransport webtoBTransport = closeWebSocketConnection(clientId.getWebtoB());

            if (recreateWebSocketConnection(webtoBTransport, clientId.getWebtoB())) {
                webtoBTransport = webtobConnectionMap.get(clientId.getWebtoB());

                assert webtoBTransport != null;
                try {
                    webtoBTransport.send(bundle.getBuffers(), timeout - elapsed, bundle.getHandler());
                } catch (IOException ee) {
                    bundle.getHandler().failed(ee);
                    return;
                }
                return;
            } else {
                // Reached only when another thread already removed the target's transport. The
                // client's mapping is dropped.
                clientWebtobMap.remove(clientId);
            }
        }

        try {
            // When the transport was connected from the start, elapsed is 0 and the full timeout
            // is passed on.
            transport.send(bundle.getBuffers(), timeout - elapsed, bundle.getHandler());
        } catch (IOException e) {
            // Unregistering first queues the close frame and removes the mapping before the
            // caller's handler hears of the failure.
            unregister(clientId);
            bundle.getHandler().failed(e);
        }
    }

    @Override
    public void connectionRegistered(WebtoBTransport transport) {
        synchronized (transport) {
            transport.notifyAll();
        }
    }

    @Override
    public void connectionClosed(Exception ex, WebtoBTransport transport) {
    }

    @Override
    public void contentReceived(Object msg, WebtoBTransport transport) {
        // Pings are answered with a pong, and a failed pong send is ignored. Any other message is
        // only logged.
        if (msg instanceof WJPV2Message.Ping) {
            ByteBuffer pong = WJPV2Response.PONG;
            try {
                transport.send(new ByteBuffer[]{pong});
            } catch (IOException e) {
                ;
            }
        } else {
            if (logger.isLoggable(JeusMessage_WebContainer5._5706_LEVEL)) {
                logger.log(JeusMessage_WebContainer5._5706_LEVEL, JeusMessage_WebContainer5._5706, msg);
            }
        }
    }
}
