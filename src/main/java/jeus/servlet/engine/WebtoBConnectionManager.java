/*
 * Manages the sockets this container holds to one WebtoB handler thread, identified by hthId, and
 * leaves it to subclasses to open the raw socket. connect gets a socket from getSocket, applies
 * TCP options and runs the WJP registration handshake in register. It then wraps the result in a
 * WebtoBSocket and offers it to a blocking queue that rent hands out. Callers give sockets back
 * with retrieve, or drop them with discard, which asks the connector to reconnect using the old
 * socket so its connection id, svri and push type carry over. The registration object, server
 * names and routing values are computed on first use and cached.
 */
package jeus.servlet.engine;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import jeus.servlet.connection.UpgradeHandler;
import jeus.servlet.connection.WebtoBConnector;
import jeus.servlet.connection.WebtoBSecureClientSocketFactory;
import jeus.servlet.engine.descriptor.WebtoBConnectionDescriptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.util.LatchMap;
import jeus.servlet.util.Rent;
import jeus.servlet.webtob.AbstractWJP;
import jeus.servlet.webtob.FutureWebtoBSocket;
import jeus.servlet.webtob.WebtoBSocket;
import jeus.servlet.webtob.v1.WJPV1;
import jeus.servlet.webtob.v2.WJPV2;
import jeus.util.HostInfo;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

/**
 * Implements Rent so sockets can be rented, returned and discarded; subclasses differ in getSocket
 * and in the domain and byte-order flags written into the registration header.
 */
public abstract class WebtoBConnectionManager implements Rent<WebtoBSocket> {

    protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.connection.webtob");

    /**
     * Milliseconds used as the connect timeout and as the read timeout while waiting for the
     * registration reply; read from the jeus.servlet.webtobRegistrationTimeout system property,
     * default 5000.
     */
    private static final int WEBTOB_REGISTRATION_TIMEOUT = Integer.getInteger("jeus.servlet.webtobRegistrationTimeout", 5000);

    protected final WebtoBConnector webtobConnector;

    protected final WebtoBConnectionDescriptor connectionDescriptor;

    protected final WebtoBConnectionDescriptor backupDescriptor;

    protected final int hthId;

    protected final int hthPort;

    /**
     * Supplies ids only for connections with no earlier id to reuse, so new connections are
     * numbered 0, 1, 2 and so on per manager.
     */
    private final AtomicInteger webtobConnectionIdGenerator = new AtomicInteger();

    private WJPRegistration wjpRegistration;

    protected WebtoBConnectionManager backupConnectionManager;

    private Set<WebtoBSocket> connectionSet;

    /**
     * Set from the most recently registered socket, so this reflects the last registration rather
     * than every open connection.
     */
    private boolean isSuspendSupported;

    private boolean isLongTypeLengthSupported;

    /**
     * Upgrade handlers keyed by client id; getUpgradeHandler waits up to 3000 ms for a matching
     * put.
     */
    protected LatchMap<Integer, UpgradeHandler> upgradeHandlerMap;

    protected WebtoBSecureClientSocketFactory secureClientSocketFactory;

    public String serverName;
    public String serverGroupName;
    public String routingId;
    public String routingName;

    public WebtoBConnectionManager(
            WebtoBConnector webtobConnector,
            WebtoBConnectionDescriptor connectionDescriptor,
            WebtoBConnectionDescriptor backupDescriptor,
            int hthId,
            WebtoBSecureClientSocketFactory secureClientSocketFactory) {

        this.webtobConnector = webtobConnector;
        this.connectionDescriptor = connectionDescriptor;
        this.backupDescriptor = backupDescriptor;
        this.hthId = hthId;
        // The handler port is the base port plus the handler id, e.g. port 9900 with hthId 2 gives
        // 9902.
        this.hthPort = connectionDescriptor.getPort() + hthId;

        this.secureClientSocketFactory = secureClientSocketFactory;
        this.connectionSet = new HashSet<WebtoBSocket>();
        this.upgradeHandlerMap = new LatchMap<Integer, UpgradeHandler>();
    }

    /**
     * Each request goes to the connector with a null previous socket, so every initial connection
     * gets a new id; zero or a negative count requests nothing.
     */
    public void start(int initialConnection) {

        for (int i = 0; i < initialConnection; ++i) {
            webtobConnector.requestConnect(hthId, null);
        }
    }

    /**
     * Returns null when getSocket yields no socket or registration throws an IOException; on
     * success the socket is already queued for rent and tracked in the connection set.
     */
    public WebtoBSocket connect(WebtoBSocket prevSocket) {

        int connectionId = -1;
        int svri = -1;
        int pushType = 0;
        boolean shutdownReason = false;
        HostInfo hostInfo = null;

        // A previous socket whose port is -1 is treated as having no usable address, so connect
        // proceeds as for a brand-new connection.
        if (prevSocket != null && prevSocket.getPort() != -1) {
            connectionId = prevSocket.getConnectionId();
            svri = prevSocket.getSvri();
            pushType = prevSocket.getPushType();
            shutdownReason = prevSocket.hasShutdownReason();
            hostInfo = HostInfo.fromServerAddressToHostInfo(prevSocket.getHost() + ":" + prevSocket.getPort(), 9900);
        }

        Socket socket = getSocket(hthId, hostInfo, shutdownReason, WEBTOB_REGISTRATION_TIMEOUT);
        if (socket == null) {
            return null;
        }

        try {
            setSocketOptions(socket);

            if (logger.isLoggable(JeusMessage_WebContainer2._3382_LEVEL)) {
                logger.log(
                    JeusMessage_WebContainer2._3382_LEVEL, JeusMessage_WebContainer2._3382,
                    socket, WEBTOB_REGISTRATION_TIMEOUT);
            }

            // A reconnect keeps the previous id; only new connections draw from the generator.
            if (connectionId < 0) {
                connectionId = webtobConnectionIdGenerator.getAndIncrement();
            }

            WebtoBSocket webtobSocket = register(socket, connectionId, svri, pushType, WEBTOB_REGISTRATION_TIMEOUT);
            offer(webtobSocket);

            return webtobSocket;

        } catch (IOException e) {
            // SocketExceptions are not logged here; other IOExceptions are logged with their stack
            // trace.
            if (logger.isLoggable(JeusMessage_WebContainer2._3346_LEVEL) && !(e instanceof SocketException)) {
                if (logger.isLoggable(JeusMessage_WebContainer2._3346_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3346_LEVEL, JeusMessage_WebContainer2._3346,
                               socket, e.toString(), e);
                }
            }
            // The socket was never wrapped or queued, so it is closed here or nothing would close
            // it.
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        return null;
    }

    /**
     * Writes the registration header, reads the reply, then builds the version-specific WJP
     * handler and the WebtoBSocket around it; any IOException propagates to connect, which closes
     * the socket.
     */
    private WebtoBSocket register(
            Socket socket, int connectionId, int svri, int pushType, int timeout)
            throws IOException {

        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();

        WJPRegistration wjpRegistration = getWJPRegistration();

        byte[] registrationHeader
                = wjpRegistration.makeRegistrationMessage(isLittleEndian(), connectionId, svri, isDomainSocket(), pushType);
        out.write(registrationHeader);
        out.flush();
        // The registration timeout is set after the header is sent so it bounds only the wait for
        // the reply.
        socket.setSoTimeout(timeout);

        WJPRegistration.Reply reply = wjpRegistration.readRegstrationReply(in, registrationHeader);

        int readTimeout = getConnectionDescriptor().getReadTimeout();

        // A negative read timeout leaves the registration timeout in effect for later reads; zero
        // means reads never time out.
        if (readTimeout >= 0) {
            socket.setSoTimeout(readTimeout);
        }

        AbstractWJP wjp;
        // The reply's concrete type matches this version because getWJPRegistration built the
        // registration from the same descriptor version and throws for versions other than 1 and
        // 2.
        int wjpVersion = connectionDescriptor.getWjpVersion();
        if (wjpVersion == 1) {
            WJPV1Registration.WJPV1Reply v1Reply = (WJPV1Registration.WJPV1Reply) reply;
            WJPV1.WJPV1Reply wjpv1Reply
                    = new WJPV1.WJPV1Reply(
                        v1Reply.getSvri(), v1Reply.getClid(), v1Reply.getSpri(), v1Reply.getRflag());
            wjp = new WJPV1(wjpv1Reply);
        } else {
            WJPV2Registration.WJPV2Reply v2Reply = (WJPV2Registration.WJPV2Reply) reply;
            WJPV2.WJPV2Reply wjpv2Reply = new WJPV2.WJPV2Reply(v2Reply.getSvri());
            wjp = new WJPV2(wjpv2Reply);
        }

        wjp.setServerName(getServerName());
        wjp.setRoutingId(getRoutingId());
        wjp.setRoutingName(getRoutingName());

        WebtoBSocket webtobSocket = new WebtoBSocket(socket, connectionDescriptor, wjp, this);
        webtobSocket.setConnectionId(connectionId);
        webtobSocket.setSvri(reply.getSvri());
        webtobSocket.setPushType(pushType);

        // These manager-wide flags are overwritten by every registration, so the latest socket's
        // capabilities win.
        isSuspendSupported = webtobSocket.isSuspendSupported();
        isLongTypeLengthSupported = webtobSocket.isLongTypeLengthSupported();

        if (logger.isLoggable(JeusMessage_WebContainer2._3383_LEVEL)) {
            logger.log(JeusMessage_WebContainer2._3383_LEVEL, JeusMessage_WebContainer2._3383, webtobSocket);
        }

        return webtobSocket;
    }

    protected abstract Socket getSocket(int hthId, HostInfo hostInfo, boolean hasShutdownReason, int timeout);

    /**
     * Network connections register as non-domain and big-endian; the domain subclass overrides
     * both.
     */
    protected boolean isDomainSocket() {
        return false;
    }

    protected boolean isLittleEndian() {
        return false;
    }

    /**
     * Null when no secure socket factory was supplied, as for domain connections.
     */
    public SSLContext getSSLContext() {
        if (secureClientSocketFactory != null) {
            return secureClientSocketFactory.getSSLContext();
        }

        return null;
    }

    /**
     * Created on first call; the backup manager is built with a null backup descriptor, so it has
     * no backup of its own.
     */
    public WebtoBConnectionManager getBackupConnectionManager() {
        if (backupConnectionManager == null) {
            backupConnectionManager = getBackupManager(backupDescriptor);
        }

        return backupConnectionManager;
    }

    /**
     * Version 1 registration gets the thread pool threshold and version 2 its minimum thread
     * count; any other version throws IllegalStateException.
     */
    private WJPRegistration makeWJPRegistration() {
        PropertyUtil.getContextPropertiesFromCurrentThread();
        int wjpVersion = connectionDescriptor.getWjpVersion();
        switch (wjpVersion) {
            case 1:
                return new WJPV1Registration(
                    connectionDescriptor,
                    webtobConnector.getEncodedSessionRoutingName(),
                    getServerGroupName(), getServerName(),
                    connectionDescriptor.getThreadPoolDescriptor().getThreshold());
            case 2:
                return new WJPV2Registration(
                    connectionDescriptor,
                    webtobConnector.getEncodedSessionRoutingName(),
                    getServerGroupName(), getServerName(),
                    connectionDescriptor.getThreadPoolDescriptor().getMinThreadNum());
            default:
                throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3386));
        }
    }

    /**
     * Disables Nagle's algorithm so small WJP messages go out at once. Buffer sizes change only
     * when configured positive and different from the current value. The log shows the old size
     * next to the size the socket reports afterwards, which the platform may adjust.
     */
    protected void setSocketOptions(Socket socket) throws SocketException {
        socket.setTcpNoDelay(true);

        int sendBufferSize = connectionDescriptor.getSocketSendBufferSize();
        if (sendBufferSize > 0) {
            int prevSendBufferSize = socket.getSendBufferSize();
            if (prevSendBufferSize != sendBufferSize) {
                socket.setSendBufferSize(sendBufferSize);
                if (logger.isLoggable(JeusMessage_WebContainer2._3349_LEVEL)) {
                    logger.log(
                        JeusMessage_WebContainer2._3349_LEVEL,
                        JeusMessage_WebContainer2._3349,
                        prevSendBufferSize, socket.getSendBufferSize());
                }
            }
        }

        int receiveBufferSize = connectionDescriptor.getSocketReceiveBufferSize();

        if (receiveBufferSize > 0) {
            int prevReceiveBufferSize = socket.getReceiveBufferSize();
            if (prevReceiveBufferSize != receiveBufferSize) {
                socket.setReceiveBufferSize(receiveBufferSize);
                if (logger.isLoggable(JeusMessage_WebContainer2._3350_LEVEL)) {
                    logger.log(
                        JeusMessage_WebContainer2._3350_LEVEL,
                        JeusMessage_WebContainer2._3350,
                        prevReceiveBufferSize, socket.getReceiveBufferSize());
                }
            }
        }
    }

    /**
     * Splits the registration id at the first colon, e.g. "group1:server1" gives group "group1"
     * and server "server1", while "server1" gives a null group; both are cached after the first
     * call.
     */
    public String getServerName() {
        if (serverName == null) {
            String registerId = connectionDescriptor.getRegistrationId();
            int colonIndex = registerId.indexOf(':');
            if (colonIndex >= 0) {
                serverGroupName = registerId.substring(0, colonIndex);
                serverName = registerId.substring(colonIndex + 1);
            } else {
                serverGroupName = null;
                serverName = registerId;
            }
        }
        return serverName;
    }

    /**
     * When the group stays null after parsing, later calls return null without reparsing, since
     * serverName is already set.
     */
    public String getServerGroupName() {
        if (serverGroupName == null) {
            getServerName();
        }

        return serverGroupName;
    }

    /**
     * Version 2 takes index 1 of the encoded session routing name; for version 1 the value stays
     * null and the lookup repeats on each call.
     */
    public String getRoutingId () {
        if (routingId == null) {

            String[] encodedSessionRoutingName = webtobConnector.getEncodedSessionRoutingName();
            int wjpVersion = connectionDescriptor.getWjpVersion();

            // WJP version 1 has no routing id
            if (wjpVersion != 1 && wjpVersion == 2) {
                routingId = encodedSessionRoutingName[1];
            }
        }

        return routingId;
    }

    /**
     * Version 2 takes index 0 of the encoded session routing name; version 1 returns null without
     * caching.
     */
    public String getRoutingName() {
        if (routingName == null) {
            String[] encodedSessionRoutingName = webtobConnector.getEncodedSessionRoutingName();
            int wjpVersion = connectionDescriptor.getWjpVersion();

            if (wjpVersion == 1) {
                return null;
            } else if (wjpVersion == 2) {
                routingName = encodedSessionRoutingName[0];
            }
        }

        return routingName;
    }

    public WebtoBConnectionDescriptor getConnectionDescriptor() {
        return connectionDescriptor;
    }

    public int getHthId() {
        return hthId;
    }

    /**
     * Built once on first use and reused for every later registration from this manager.
     */
    public WJPRegistration getWJPRegistration() {
        if (wjpRegistration == null) {
            wjpRegistration = makeWJPRegistration();
        }
        return wjpRegistration;
    }

    /**
     * The domain socket setting takes precedence over the cloud address setting; the domain
     * manager is never given the secure socket factory.
     */
    public static WebtoBConnectionManager getManager(
            WebtoBConnector connector,
            WebtoBConnectionDescriptor descriptor,
            WebtoBConnectionDescriptor backupDescriptor,
            WebtoBSecureClientSocketFactory secureClientSocketFactory,
            int hthId) {

        boolean useDomainSocket = descriptor.isUseDomainSocket();
        boolean useCloudAddress = descriptor.isUseCloudAddress();

        if (useDomainSocket) {
            return new WebtoBDomainConnectionManager(connector, descriptor, backupDescriptor, hthId);
        } else if (useCloudAddress) {
            return new WebtoBCloudConnectionManager(connector, descriptor, backupDescriptor, hthId, secureClientSocketFactory);
        } else {
            return new WebtoBNetworkConnectionManager(connector, descriptor, backupDescriptor, hthId, secureClientSocketFactory);
        }
    }

    /**
     * Backup managers ignore the cloud address setting and get no secure factory, so a non-domain
     * backup always uses a plain TCP socket.
     */
    protected WebtoBConnectionManager getBackupManager(WebtoBConnectionDescriptor descriptor) {
        boolean useDomainSocket = descriptor.isUseDomainSocket();

        WebtoBConnectionManager backupManager;
        if (useDomainSocket) {
            backupManager = new WebtoBDomainConnectionManager(webtobConnector, descriptor, null, hthId);
        } else {
            backupManager = new WebtoBNetworkConnectionManager(webtobConnector, descriptor, null, hthId,null);
        }

        return backupManager;
    }

    /**
     * A negative timeout closes every tracked socket at once. Otherwise only SO_TIMEOUT is set, so
     * blocked reads end after that many milliseconds, and zero means no timeout. Failures on one
     * socket are ignored so the rest are still processed.
     */
    public void closeAllConnection(int timeout) {
        boolean forcible = false;
        if (timeout < 0) {
            forcible = true;
        }

        for (WebtoBSocket connection : connectionSet) {
            Socket socket = connection.getSocket();
            try {
                if (forcible) {
                    socket.close();
                } else {
                    socket.setSoTimeout(timeout);
                }
            } catch (IOException e) {

            }
        }
    }

    /**
     * Read-only view that still reflects later offers and discards.
     */
    public Set<WebtoBSocket> getConnectionSet() {
        return Collections.unmodifiableSet(connectionSet);
    }

    boolean isSuspendSupported() {
        return isSuspendSupported;
    }

    boolean isLongTypeLengthSupported() {
        return isLongTypeLengthSupported;
    }

    /**
     * Addresses come only from the descriptor, so adding one at runtime has no effect.
     */
    public void addWebtoBAddress(String address, int port) {
        // dynamic not support
    }

    /**
     * Likewise a no-op; removing an address at runtime has no effect.
     */
    public void removeWebtoBAddress(String address, int port) {
        // dynamic not support
    }

    public void addUpgradeHandler(int clientId, UpgradeHandler upgradeHandler) {
        upgradeHandlerMap.put(clientId, upgradeHandler);
    }

    public UpgradeHandler getUpgradeHandler(int clientId) {
        return upgradeHandlerMap.get(clientId, 3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Idle registered sockets waiting to be rented; unbounded, so offer never rejects an item.
     */
    private LinkedBlockingQueue<WebtoBSocket> socketQueue = new LinkedBlockingQueue<WebtoBSocket>();
    @Override
    public Future<WebtoBSocket> rent() {
        // Each rent wraps the shared queue, so every renter draws from the same pool of idle
        // sockets.
        return new FutureWebtoBSocket(socketQueue);
    }
    @Override
    public void offer(WebtoBSocket item) {
        if (logger.isLoggable(JeusMessage_WebContainer2._3390_LEVEL)) {
            logger.log(JeusMessage_WebContainer2._3390_LEVEL, JeusMessage_WebContainer2._3390, item);
        }
        // offer is for newly registered sockets, so it records them in the set as well as queueing
        // them, whereas retrieve only re-queues a socket that is already tracked.
        connectionSet.add(item);
        socketQueue.offer(item);
    }
    @Override
    public void retrieve(WebtoBSocket item) {
        if (logger.isLoggable(JeusMessage_WebContainer2._3391_LEVEL)) {
            logger.log(JeusMessage_WebContainer2._3391_LEVEL, JeusMessage_WebContainer2._3391, item);
        }
        socketQueue.offer(item);
    }

    @Override
    public void discard(WebtoBSocket item) {
        if (logger.isLoggable(JeusMessage_WebContainer2._3392_LEVEL)) {
            logger.log(JeusMessage_WebContainer2._3392_LEVEL, JeusMessage_WebContainer2._3392, item);
        }
        // Dropped from the tracking set; unless the socket is marked unregistered, the connector
        // is asked to reconnect with it as the previous socket, so connect reuses its id, svri and
        // push type.
        connectionSet.remove(item);
        if (!item.getUnRegister()) {
            webtobConnector.requestConnect(hthId, item);
        }
    }
}
