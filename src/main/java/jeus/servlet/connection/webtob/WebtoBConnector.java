/*
 * Connects the web container to WebtoB by building one ConnectionPoolManager per configured HTH
 * count, each paired with a WebtoBListenerHandler. init must be called with the selector before
 * start, stop or any web server scale callback, because all of them loop over the pool array that
 * init creates. Each pool gets either a fixed host and a per-index port, or, when cloud addresses
 * are used, a WebtoBAllocator; only in that case does the connector also subscribe to auto-scale
 * events. Web server scale-out, scale-in and unlink events are passed on to every pool.
 */
package jeus.servlet.connection.webtob;

import java.net.Socket;
import java.net.SocketException;
import java.util.HashSet;
import java.util.Set;

import jeus.io.Selector;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connection.AutoScaleReceiver;
import jeus.servlet.connection.AutoScaleReceiverHandler;
import jeus.servlet.connection.WebAdaptor;
import jeus.servlet.engine.ContainerException;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.descriptor.WebtoBConnectionDescriptor;
import jeus.servlet.session.stickyrouter.JKStickyRouter;
import jeus.servlet.webtob.ConnectionPoolManager;
import jeus.servlet.webtob.WebtoBAllocator;
import jeus.servlet.webtob.transport.WebtoBTransportConfig;
import jeus.sessionmanager.stickyrouter.StickyRouter;
import jeus.util.logging.JeusLogger;

public class WebtoBConnector extends WebAdaptor implements AutoScaleReceiver {

    /** used for logging messages */
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger(WebtoBConnector.class);

    private final WebtoBConnectionDescriptor webtobDescriptor;
    /**
     * One pool per HTH index, filled by init and null until then.
     */
    private ConnectionPoolManager[] poolManagers;
    /**
     * Created on the first routing id request and reused after that.
     */
    private StickyRouter stickyRouter;

    public WebtoBConnector(WebContainerManager webContainerManager, WebtoBConnectionDescriptor webtobDescriptor) {
        super(webContainerManager, webtobDescriptor);
        this.webtobDescriptor = webtobDescriptor;
    }

    @Override
    public void run() {
    }

    /**
     * The array length equals the HTH count, so a count of 0 leaves the array empty, and start and
     * stop then do nothing.
     */
    public void init(Selector selector) {
        int hthCount = webtobDescriptor.getHthCount();
        this.poolManagers = new ConnectionPoolManager[hthCount];

        for (int i = 0; i < hthCount; i++) {
            this.poolManagers[i] = initConnectionPoolManager(selector, i);
        }

        // Only cloud-address mode subscribes to auto-scale events.
        if (this.webtobDescriptor.isUseCloudAddress()) {
            AutoScaleReceiverHandler.getInstance().addAutoScaleReceiver(this);
        }
    }

    @Override
    public ThreadPoolManager[] getThreadPoolManager() {
        return null;
    }

    @Override
    public void start() throws ContainerException {
        for (ConnectionPoolManager pm : this.poolManagers) {
            pm.start();
        }
    }

    @Override
    public void stop() {
        for (ConnectionPoolManager pm : this.poolManagers) {
            pm.stop();
        }
    }

    @Override
    public void destroy() {
    }

    /**
     * Sets the handler on the pool before poolManager.init(), so the handler is already in place
     * when the pool is initialised.
     */
    private ConnectionPoolManager initConnectionPoolManager(Selector selector, int hthId) {
        WebtoBTransportConfig config = new WebtoBTransportConfig();
        config.setSelector(selector);
        config.setServerName(getServerName());
        config.setServerGroupName(getServerGroupName());
        config.setRoutingId(getRoutingId());
        config.setRoutingName(getRoutingName());
        config.setConnectInterval(this.webtobDescriptor.getReconnectInterval());

        int poolSize = this.webtobDescriptor.getConnectionPoolDescriptor().getSize();

        if (this.webtobDescriptor.isUseCloudAddress()) {
            config.setWebtoBAllocator(new WebtoBAllocator(poolSize, hthId));
        } else {
            config.setHost(this.webtobDescriptor.getWebServerAddress());
            // Each HTH index gets its own port, offset from the base port: a base of 9900 with
            // hthId 2 gives 9902.
            config.setPort(this.webtobDescriptor.getPort() + hthId);
        }

        ConnectionPoolManager poolManager = new ConnectionPoolManager(poolSize, config);
        WebtoBListenerHandler handler = new WebtoBListenerHandler(selector, this, poolManager);
        poolManager.setRegisteredConnectionHandler(handler);
        poolManager.init();

        return poolManager;
    }

    /**
     * For a registration id of the form group:server this returns the part after the first colon,
     * so "g1:s1" gives "s1". With no colon, the whole id is the server name.
     */
    private String getServerName() {
        String registerId = this.webtobDescriptor.getRegistrationId();
        int separatorIndex = registerId.indexOf(':');

        if (separatorIndex >= 0) {
            return registerId.substring(separatorIndex + 1);
        }

        return registerId;
    }

    /**
     * Returns the part before the first colon ("g1" for "g1:s1"), or null when the id has no
     * colon.
     */
    private String getServerGroupName() {
        String registerId = this.webtobDescriptor.getRegistrationId();
        int separatorIndex = registerId.indexOf(':');

        if (separatorIndex >= 0) {
            return registerId.substring(0, separatorIndex);
        }

        return null;
    }

    /**
     * The router is built from the routing name and the container's session routing rule. It then
     * encodes that same name into the routing id.
     */
    private String getRoutingId() {
        if (stickyRouter == null) {
            stickyRouter = new JKStickyRouter(getRoutingName(),
                    webContainerManager.getWebContainerDescriptor().getSessionRoutingRule());
        }
        return stickyRouter.encodeSticky(getRoutingName());
    }

    private String getRoutingName() {
        return webContainerManager.getSessionRoutingName();
    }

    @Override
    public void scaleIn(String ipAddress) {
    }

    @Override
    public void scaleOut(String ipAddress) {
    }

    @Override
    public void webServerScaleIn(String ipAddress, int port) {
        for (ConnectionPoolManager pm : poolManagers) {
            pm.removeWebtoBAddress(ipAddress, port);
        }
    }

    @Override
    public void webServerScaleOut(String ipAddress, int port) {
        for (ConnectionPoolManager pm : poolManagers) {
            pm.addWebtoBAddress(ipAddress, port);
        }
    }

    /**
     * Drops the address from each pool. It also closes that pool's live connections whose remote
     * IP and port match, each with a SocketException.
     */
    @Override
    public void webServerUnlink(String ipAddress, int port) {
        for (ConnectionPoolManager pm : poolManagers) {
            pm.removeWebtoBAddress(ipAddress, port);

            Set<NIOStreamHandler> connectionSet = pm.getConnectionSet();
            // Matches are collected first, so the closes run outside the iteration over the pool's
            // connection set.
            Set<NIOStreamHandler> toBeClosed = new HashSet<NIOStreamHandler>();

            for (NIOStreamHandler handler : connectionSet) {
                Socket socket = handler.getSocket();
                if (ipAddress.equals(socket.getInetAddress().getHostAddress()) && port == socket.getPort()) {
                    toBeClosed.add(handler);
                }
            }

            for (NIOStreamHandler handler : toBeClosed) {
                handler.close(new SocketException("WebtoB unlinked."));
            }
        }

    }
}
