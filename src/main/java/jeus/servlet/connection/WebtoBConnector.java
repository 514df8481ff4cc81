/*
 * Connects this web container to a set of web servers: one connection manager and one thread pool
 * manager per HTH, paired by index. startConnector starts every connection manager, builds the
 * pools and launches a daemon listener thread that runs run(). Components ask for a new connection
 * through requestConnect; the listener takes each request from an unbounded deque and connects
 * through the matching manager. A request that fails is queued again. When a backup server is
 * configured, repeated failures switch all connecting to the backup managers, and a scheduled
 * FailbackCheckTask switches back once the active server accepts a connection again.
 */
package jeus.servlet.connection;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import jeus.security.base.SecurityCommonService;
import jeus.security.base.ServiceException;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.ContainerException;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.WebtoBConnectionManager;
import jeus.servlet.engine.WebtoBThreadPoolManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.descriptor.WebtoBConnectionDescriptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.logger.message.JeusMessage_WebContainer1;
import jeus.servlet.webtob.WebtoBSocket;
import jeus.util.io.IOUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.pool.ScheduleTask;
import jeus.util.pool.ScheduledExecutor;

public class WebtoBConnector extends WebAdaptor implements AutoScaleReceiver {
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.connection.webtob");

    /**
     * Read once from a system property, default 1000; FailbackCheckTask passes it to
     * closeAllConnection on every backup manager.
     */
    private static final int BACKUP_MANAGER_CLOSE_TIMEOUT = Integer
            .getInteger("jeus.servlet.connection.webtob.backupCloseTimeout", 1000);

    /**
     * Indexed by HTH id; entry i wraps connectionManagers[i], so both arrays have the same length.
     */
    private WebtoBThreadPoolManager[] poolManagers;

    /**
     * one connection manager per HTH.
     */
    private WebtoBConnectionManager[] connectionManagers;

    private final WebtoBConnectionDescriptor webServerDesc;

    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    /**
     * Unbounded, so requestConnect never blocks its caller; only the listener thread takes from
     * it.
     */
    private final BlockingDeque<ConnectionRequest> connectionRequestDeque = new LinkedBlockingDeque<ConnectionRequest>();

    private WebtoBSecureClientSocketFactory secureClientSocketFactory;

    /**
     * Set when the secure factory cannot be built during construction; init rethrows it as a
     * ContainerException instead of the constructor failing.
     */
    private Exception secureClientSocketFactoryException;

    private final WebtoBConnectionDescriptor backupServerDesc;

    /**
     * Read and written only by the listener thread in run(), so it needs no synchronization.
     */
    private int connectFailCount = 0;

    /**
     * initial value is false.
     */
    private volatile boolean delegateToBackup;

    private Thread thread;

    public WebtoBConnector(WebContainerManager webContainerManager, ConnectionDescriptor desc)
            throws ContainerException {
        super(webContainerManager, desc);
        backupServerDesc = (WebtoBConnectionDescriptor) desc.getBackupServerDescriptor();
        webServerDesc = (WebtoBConnectionDescriptor) desc;
        // Auto-scale registration only happens for cloud addresses; otherwise the webServerScale*
        // and webServerUnlink callbacks reach this connector only if called directly.
        if (webServerDesc.isUseCloudAddress()) {
            AutoScaleReceiverHandler.getInstance().addAutoScaleReceiver(this);
        }
        // Must run before the pool managers are built, because each pool manager is given
        // connectionManagers[i].
        createWebtoBConnectionManagers();
        createWebtoBThreadPoolManagers();
    }

    @Override
    public void start() throws ContainerException {
        startConnector();
    }

    @Override
    public void stop() {

    }

    @Override
    public void init() throws ContainerException {
        super.init();

        // If the constructor already built a factory, even a failed one, it is kept, and any
        // stored failure is reported by the check below.
        if (webServerDesc.isSecure() && (secureClientSocketFactory == null)) {
            secureClientSocketFactory = new WebtoBSecureClientSocketFactory(webServerDesc);
            try {
                secureClientSocketFactory.create();
            } catch (Exception e) {
                String msg = JeusMessageBundles.getMessage(JeusMessage_WebContainer1._2054, new Object[]{id});
                throw new ContainerException(msg, e);
            }
        }

        if (secureClientSocketFactoryException != null) {
            String msg = JeusMessageBundles.getMessage(JeusMessage_WebContainer1._2054, new Object[]{id});
            throw new ContainerException(msg, secureClientSocketFactoryException);
        }

        registerPoolManagerMBean();
    }

    private void createWebtoBConnectionManagers() {
        // Each manager's index i becomes its HTH id, which later selects it in run() via
        // request.id.
        int hthNum = webServerDesc.getHthCount();
        connectionManagers = new WebtoBConnectionManager[hthNum];

        // The same factory instance is shared by every connection manager created below.
        if (webServerDesc.isSecure()) {
            secureClientSocketFactory = new WebtoBSecureClientSocketFactory(webServerDesc);
            try {
                secureClientSocketFactory.create();
            } catch (Exception e) {
                secureClientSocketFactoryException = e;
                if (logger.isLoggable(JeusMessage_WebContainer1._2054_LEVEL)) {
                    logger.log(JeusMessage_WebContainer1._2054_LEVEL, JeusMessage_WebContainer1._2054, id);
                }
            }
        }

        for (int i = 0; i < hthNum; i++) {
            connectionManagers[i] =
                    WebtoBConnectionManager.getManager(this, webServerDesc, backupServerDesc,
                            secureClientSocketFactory, i);

        }
    }

    private void createWebtoBThreadPoolManagers() {
        int hthNum = webServerDesc.getHthCount();
        poolManagers = new WebtoBThreadPoolManager[hthNum];

        for (int i = 0; i < hthNum; i++) {
            poolManagers[i] =
                    new WebtoBThreadPoolManager(webContainerManager, this, webServerDesc, i, connectionManagers[i]);
        }
        webContainerManager.addThreadPoolManager(id, poolManagers);
    }

    private void registerPoolManagerMBean() {
        try {
            // MBean registration runs under the code subject; logout in finally ends that login
            // even when registration throws.
            SecurityCommonService.loginCodeSubject();

            if (poolManagers != null) {
                for (ThreadPoolManager thPoolMgr : poolManagers) {
                    thPoolMgr.registerMBean(webListenerMo);
                }
            }
        } catch (jeus.security.base.SecurityException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        } finally {
            try {
                SecurityCommonService.logout();
            } catch (jeus.security.base.SecurityException e) {
                e.printStackTrace();
            } catch (ServiceException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Order matters: connection managers start with the pool's minimum thread count, pools are
     * created, and only then does the listener begin serving queued requests.
     */
    public void startConnector() {
        // a destroyed connector must not be started again
        if (destroyed.get()) {
            return;
        }

        for (WebtoBConnectionManager connectionManager : connectionManagers) {
            connectionManager.start(webServerDesc.getThreadPoolDescriptor().getMinThreadNum());
        }

        for (WebtoBThreadPoolManager poolManager : poolManagers) {
            poolManager.createPool();
        }

        Thread listener = new Thread(this);
        listener.setName(id + "-connector");
        // Daemon, so this thread alone does not keep the JVM alive.
        listener.setDaemon(true);
        listener.start();
        this.thread = listener;
    }

    @Override
    public void destroy() {
        // compareAndSet lets only the first call tear down; later calls return at once.
        if (!destroyed.compareAndSet(false, true)) {
            return;
        }

        for (WebtoBThreadPoolManager poolManager : poolManagers) {
            poolManager.destroy();
        }

        if (thread != null) {
            // Interrupting breaks the listener out of take(); run() swallows the exception and
            // exits on its destroyed check.
            thread.interrupt();
        }
    }

    @Override
    public ThreadPoolManager[] getThreadPoolManager() {
        if (destroyed.get()) {
            // After destroy, callers get an empty array rather than the destroyed pools.
            return new ThreadPoolManager[0];
        }

        return poolManagers;
    }

    public WebtoBConnectionManager[] getConnectionManagers() {
        return connectionManagers;
    }

    /**
     * prev is the socket being replaced, or null; it is passed on to the manager's connect.
     */
    public void requestConnect(int hthId, WebtoBSocket prev) {
        connectionRequestDeque.offer(new ConnectionRequest(hthId, prev));
    }

    /**
     * Processes queued connection requests. After enough consecutive failures the requests are
     * delegated to the backup server until a failback check succeeds.
     */
    @Override
    public void run() {
        // needFailover is fixed for the thread's lifetime: without a backup descriptor, failures
        // are never counted.
        BlockingDeque<ConnectionRequest> connectionRequestDeque = this.connectionRequestDeque;
        boolean needFailover = backupServerDesc != null;

        while (!destroyed.get()) {
            ConnectionRequest request;
            try {
                request = connectionRequestDeque.take();
                int hthId = request.id;

                // Requests with an id outside the manager array are silently dropped.
                if (hthId >= 0 && hthId < connectionManagers.length) {
                    WebtoBConnectionManager connectionManager = connectionManagers[hthId];
                    WebtoBSocket socket = null;
                    if (delegateToBackup) {
                        // get a backup connection manager
                        WebtoBConnectionManager backupManager = connectionManager.getBackupConnectionManager();
                        socket = connect(backupManager, request.webtobSocket);
                        if (socket == null) {
                            // A failed backup connection was already requeued by connect();
                            // continue skips the failure counting, so failures are counted only
                            // against the active server.
                            continue;
                        }
                    } else {
                        // connect to the active server
                        socket = connect(connectionManager, request.webtobSocket);
                    }
                    long reconnectInterval = webServerDesc.getReconnectInterval();
                    if (socket == null) {
                        if (needFailover) {
                            // Example with getReconnectCountForBackup() = 3: the third counted
                            // failure resets the count to 0, sets delegateToBackup, and schedules
                            // a failback check every reconnectInterval milliseconds.
                            connectFailCount++;
                            if (connectFailCount >= webServerDesc.getReconnectCountForBackup()) {
                                if (logger.isLoggable(JeusMessage_WebContainer0._1047_LEVEL)) {
                                    logger.log(JeusMessage_WebContainer0._1047_LEVEL,
                                            JeusMessage_WebContainer0._1047, this);
                                }

                                connectFailCount = 0;

                                delegateToBackup = true;

                                ScheduledExecutor.getInstance().scheduleWithFixedDelay(
                                        new FailbackCheckTask(this, connectionManager), reconnectInterval,
                                        reconnectInterval, TimeUnit.MILLISECONDS);
                            }
                        }
                    }
                }

            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * On failure the request is queued again for the same HTH before sleeping, so the listener
     * retries each failed request indefinitely, pausing one reconnect interval per failure.
     */
    private WebtoBSocket connect(WebtoBConnectionManager manager, WebtoBSocket prev) {
        WebtoBSocket socket = manager.connect(prev);
        if (socket != null) {
            return socket;
        } else {
            requestConnect(manager.getHthId(), prev);
            try {
                Thread.sleep(manager.getConnectionDescriptor().getReconnectInterval());
            } catch (InterruptedException e) {
            }
            return null;
        }
    }

    public String[] getEncodedSessionRoutingName() {
        return webContainerManager.getEncodedSessionRoutingName();
    }

    public void webServerScaleIn(String address, int port) {
        if (connectionManagers != null) {
            for (WebtoBConnectionManager connectionManager : connectionManagers) {
                connectionManager.removeWebtoBAddress(address, port);
            }
        }
    }

    public void webServerScaleOut(String address, int port) {
        if (connectionManagers != null) {
            for (WebtoBConnectionManager connectionManager : connectionManagers) {
                connectionManager.addWebtoBAddress(address, port);
            }
        }
    }

    /**
     * Unlike webServerScaleIn, this also closes open connections to the removed host and port.
     */
    public void webServerUnlink(String address, int port) {
        if (connectionManagers != null) {
            for (WebtoBConnectionManager connectionManager : connectionManagers) {
                connectionManager.removeWebtoBAddress(address, port);

                Set<WebtoBSocket> connectionSet = connectionManager.getConnectionSet();
                Set<WebtoBSocket> toBeClosed = new HashSet<WebtoBSocket>();
                // Matches are collected first and closed afterwards, so closing happens only after
                // the walk over the live set ends.
                for (WebtoBSocket webtobSocket : connectionSet) {
                    if (address.equals(webtobSocket.getHost()) && (port == webtobSocket.getPort())) {
                        toBeClosed.add(webtobSocket);
                    }
                }

                for (WebtoBSocket webtobSocket : toBeClosed) {
                    IOUtil.closeSilently(webtobSocket.getSocket());
                }
            }
        }
    }

    /**
     * The address-only scale callbacks are ignored; only the webServer variants with a port act.
     */
    public void scaleIn(String address) {
        // do nothing
    }

    public void scaleOut(String address) {
        // do nothing
    }

    private class ConnectionRequest {
        private int id;
        private WebtoBSocket webtobSocket;

        public ConnectionRequest(int id, WebtoBSocket webtobSocket) {
            this.id = id;
            this.webtobSocket = webtobSocket;
        }
    }

    /**
     * Runs on the ScheduledExecutor at a fixed delay until it cancels itself, either on destroy or
     * after a successful failback.
     */
    private class FailbackCheckTask extends ScheduleTask {
        private WebtoBConnector connector;
        private WebtoBConnectionManager connectionManager;

        public FailbackCheckTask(WebtoBConnector connector, WebtoBConnectionManager connectionManager) {
            this.connector = connector;
            this.connectionManager = connectionManager;
        }

        @Override
        public void run() {
            // a destroyed connector stops its failback check
            if (destroyed.get()) {
                cancel();
                return;
            }

            // only the active server is checked; the health of the backup is not checked
            WebtoBSocket socket = connectionManager.connect(null);

            if (socket == null) {
                if (logger.isLoggable(JeusMessage_WebContainer0._1045_LEVEL)) {
                    logger.log(JeusMessage_WebContainer0._1045_LEVEL, JeusMessage_WebContainer0._1045, connector);
                }
                return;
            }

            // The probe socket is not kept; closing it leaves the actual reconnection to later
            // requests.
            IOUtil.closeSilently(socket);
            delegateToBackup = false;

            // Every HTH's backup connections are closed, not only the one probed, since
            // delegateToBackup is shared by all HTHs.
            for (WebtoBConnectionManager connectionManager : connector.getConnectionManagers()) {
                WebtoBConnectionManager backupManager = connectionManager.getBackupConnectionManager();
                backupManager.closeAllConnection(BACKUP_MANAGER_CLOSE_TIMEOUT);
            }

            cancel();

            if (logger.isLoggable(JeusMessage_WebContainer0._1046_LEVEL)) {
                logger.log(JeusMessage_WebContainer0._1046_LEVEL, JeusMessage_WebContainer0._1046, connector);
            }
        }
    }
}
