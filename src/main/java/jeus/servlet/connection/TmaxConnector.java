package jeus.servlet.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jeus.server.classloader.RootClassLoaderHelper;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.ContainerException;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.TmaxThreadPoolManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.io.TmaxHeader;
import jeus.servlet.engine.io.TmaxHeaderVer3;
import jeus.servlet.engine.io.TmaxUtil;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.tcp.TCPDispatcherConfig;
import jeus.util.io.IOUtil;
import jeus.util.message.JeusMessageBundles;

/**
 * Serves a Tmax transaction monitor. The connector registers this server on the monitor's port
 * and learns from the reply its server process index (spri), its client id, the ports of the
 * monitor's CLH processes and how many connections each takes. It then runs one thread pool per
 * CLH, whose request processors connect to the CLH port, and keeps the registration connection to
 * answer pings. When the monitor cannot be reached, it retries every reconnect interval and, after
 * the configured count of failures, turns to the backup address.
 * <p>
 * Registration: message 100 with TYPE 25 (26 for a TMS), the server group name in SUBTYPE.
 * The reply 1100 carries spri in SVCICD, the client id in RCODE, the connection count per CLH in
 * ETC, the CLH count in ASIZE and, as its body, each CLH port as a 4-byte int. 2100 refuses.
 */
public class TmaxConnector extends Connector {
    public static final int TM_SVR_REG = 100;
    public static final int TM_PING = 203;
    public static final int TM_DOWN_REQUEST = 108;

    private final TmaxHeader tmaxHeader = new TmaxHeaderVer3();

    private TCPDispatcherConfig dispatcherConfig;
    private XAResource xar;
    private final Vector<Vector<Xid>> xidVector = new Vector<Vector<Xid>>();
    private boolean recover;

    private volatile ConnectionDescriptor currentConnectionDescriptor;
    private volatile int spri;
    private volatile int clid;
    private volatile int cpcCount;
    private volatile int[] clhPorts = new int[0];
    private volatile TmaxThreadPoolManager[] poolManagers = new TmaxThreadPoolManager[0];

    private volatile Socket socket;
    private volatile boolean destroyed;
    private Thread thread;

    public TmaxConnector(WebContainerManager webContainerManager, ConnectionDescriptor desc) throws ContainerException {
        super(webContainerManager, desc);
        currentConnectionDescriptor = desc;
    }

    /**
     * Makes the dispatcher config (and the XA resource, when one is configured).
     */
    @Override
    public void init() throws ContainerException {
        String className = connDesc.getDispatcherConfigClass();
        try {
            dispatcherConfig = (TCPDispatcherConfig) RootClassLoaderHelper.loader.loadClass(className).newInstance();
            dispatcherConfig.init();
        } catch (Throwable t) {
            throw new ContainerException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3059,
                    new Object[]{listenerId, className}), t);
        }

        String xaResourceClass = connDesc.getXAResourceClass();
        if (xaResourceClass != null && !xaResourceClass.isEmpty()) {
            try {
                xar = (XAResource) RootClassLoaderHelper.loader.loadClass(xaResourceClass).newInstance();
            } catch (Throwable t) {
                throw new ContainerException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3059,
                        new Object[]{listenerId, xaResourceClass}), t);
            }
        }
    }

    /**
     * Registration and the pools start on the connector's own thread, so a monitor that is down
     * does not hold up the server.
     */
    @Override
    public synchronized void startConnector() throws ContainerException {
        if (destroyed || thread != null) {
            return;
        }
        if (dispatcherConfig == null) {
            init();
        }
        thread = new Thread(this, listenerId + "-connector");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Registers (again, after a lost connection) and answers the monitor until destroyed.
     */
    @Override
    public void run() {
        int failures = 0;
        while (!destroyed) {
            ConnectionDescriptor desc = currentConnectionDescriptor;
            String target = desc.getWebServerAddress() + ":" + desc.getPort();
            try {
                if (logger.isLoggable(JeusMessage_WebContainer2._3903_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3903_LEVEL, JeusMessage_WebContainer2._3903,
                            new String[]{Thread.currentThread().getName(), target});
                }
                register(desc);
                failures = 0;
                if (logger.isLoggable(JeusMessage_WebContainer2._3904_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3904_LEVEL, JeusMessage_WebContainer2._3904,
                            new String[]{Thread.currentThread().getName(), target});
                }
                if (poolManagers.length == 0) {
                    startPools();
                }
                serve();
            } catch (Throwable t) {
                IOUtil.closeSilently(socket);
                socket = null;
                if (destroyed) {
                    return;
                }
                if (logger.isLoggable(JeusMessage_WebContainer2._3905_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3905_LEVEL, JeusMessage_WebContainer2._3905,
                            new String[]{Thread.currentThread().getName(), target}, t);
                }
                ConnectionDescriptor backup = connDesc.getBackupServerDescriptor();
                if (backup != null && ++failures >= connDesc.getReconnectCountForBackup()) {
                    // primary and backup take turns
                    currentConnectionDescriptor = (desc == connDesc) ? backup : connDesc;
                    failures = 0;
                }
                try {
                    Thread.sleep(connDesc.getReconnectInterval());
                } catch (InterruptedException e) {
                    // destroyed is checked by the loop
                }
            }
        }
    }

    private void register(ConnectionDescriptor desc) throws IOException {
        Socket socket = new Socket(desc.getWebServerAddress(), desc.getPort());
        this.socket = socket;
        if (destroyed) {
            socket.close();
        }
        OutputStream out = socket.getOutputStream();
        InputStream in = socket.getInputStream();

        byte[] header = TmaxUtil.makeHeader(tmaxHeader, TM_SVR_REG);
        TmaxUtil.writeInt(header, connDesc.isTms() ? 26 : 25, tmaxHeader.TYPE_OFFSET());
        String svgname = connDesc.getServerGroupName();
        if (svgname != null) {
            TmaxUtil.writeString(tmaxHeader, header, svgname, tmaxHeader.SUBTYPE_OFFSET());
        }
        out.write(header);
        out.flush();

        byte[] reply = TmaxUtil.recvHeader(tmaxHeader, in);
        int msgtype = TmaxUtil.readInt(reply, tmaxHeader.MSGTYPE_OFFSET());
        if (msgtype != TM_SVR_REG + 1000) {
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3920,
                    new Object[]{Integer.valueOf(msgtype)}));
        }
        int clhCount = TmaxUtil.readInt(reply, tmaxHeader.ASIZE_OFFSET());
        byte[] body = TmaxUtil.recvData(in, TmaxUtil.readInt(reply, tmaxHeader.SVCILEN_OFFSET()));
        if (clhCount < 1 || body == null || body.length < clhCount * 4) {
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3920,
                    new Object[]{Integer.valueOf(msgtype)}));
        }
        int[] ports = new int[clhCount];
        for (int i = 0; i < clhCount; i++) {
            ports[i] = TmaxUtil.readInt(body, i * 4);
        }
        spri = TmaxUtil.readInt(reply, tmaxHeader.SVCICD_OFFSET());
        clid = TmaxUtil.readInt(reply, tmaxHeader.RCODE_OFFSET());
        cpcCount = TmaxUtil.readInt(reply, tmaxHeader.ETC_OFFSET());
        clhPorts = ports;
    }

    /**
     * Answers pings on the registration connection until it ends or the monitor goes down.
     */
    private void serve() throws IOException {
        Socket socket = this.socket;
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        while (!destroyed) {
            byte[] header = TmaxUtil.recvHeader(tmaxHeader, in);
            int msgtype = TmaxUtil.readInt(header, tmaxHeader.MSGTYPE_OFFSET());
            TmaxUtil.recvData(in, TmaxUtil.readInt(header, tmaxHeader.SVCILEN_OFFSET()));
            if (msgtype == TM_PING) {
                TmaxUtil.writeInt(header, TM_PING + 1000, tmaxHeader.MSGTYPE_OFFSET());
                TmaxUtil.writeInt(header, 0, tmaxHeader.SVCILEN_OFFSET());
                out.write(header);
                out.flush();
            } else if (msgtype == TM_DOWN_REQUEST) {
                throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3920,
                        new Object[]{Integer.valueOf(msgtype)}));
            }
        }
    }

    /**
     * After the first registration: finds the transactions left in doubt, then starts one pool
     * per CLH.
     */
    private void startPools() throws ContainerException {
        recoverXids();
        int[] ports = clhPorts;
        TmaxThreadPoolManager[] managers = new TmaxThreadPoolManager[ports.length];
        for (int i = 0; i < ports.length; i++) {
            managers[i] = new TmaxThreadPoolManager(webContainerMngr, this, connDesc, i);
        }
        try {
            for (TmaxThreadPoolManager manager : managers) {
                manager.createPool();
            }
        } catch (ContainerException e) {
            for (TmaxThreadPoolManager manager : managers) {
                manager.destroy();
            }
            throw e;
        }
        synchronized (this) {
            if (destroyed) {
                for (TmaxThreadPoolManager manager : managers) {
                    manager.destroy();
                }
                return;
            }
            webContainerMngr.addThreadPoolManager(listenerId, managers);
            poolManagers = managers;
        }
        registerPoolManagerMBean();
    }

    /**
     * Sorts the in-doubt branches of the XA resource by connection: the first 4 bytes of the
     * branch qualifier name the connection index within a CLH.
     */
    private void recoverXids() {
        int count = Math.max(cpcCount, 1);
        xidVector.clear();
        for (int i = 0; i < count; i++) {
            xidVector.add(new Vector<Xid>());
        }
        recover = false;
        if (xar == null) {
            return;
        }
        try {
            Xid[] xids = xar.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN);
            if (xids != null) {
                for (Xid xid : xids) {
                    byte[] bqual = xid.getBranchQualifier();
                    int cpcId = (bqual != null && bqual.length >= 4) ? (TmaxUtil.readInt(bqual, 0) & 0x7fffffff) % count : 0;
                    xidVector.get(cpcId).add(xid);
                    recover = true;
                }
            }
        } catch (XAException e) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3905_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3905_LEVEL, JeusMessage_WebContainer2._3905,
                        new String[]{Thread.currentThread().getName(), String.valueOf(xar)}, e);
            }
        }
    }

    @Override
    public synchronized void destroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        IOUtil.closeSilently(socket);
        if (thread != null) {
            thread.interrupt();
        }
        for (TmaxThreadPoolManager manager : poolManagers) {
            manager.destroy();
        }
    }

    @Override
    public ThreadPoolManager[] getThreadPoolManager() {
        return poolManagers;
    }

    public TmaxHeader getTmaxHeader() {
        return tmaxHeader;
    }

    public TCPDispatcherConfig getDispatcherConfig() {
        return dispatcherConfig;
    }

    /**
     * The address of the monitor in use, primary or backup.
     */
    public String getWebServerAddress() {
        return currentConnectionDescriptor.getWebServerAddress();
    }

    public ConnectionDescriptor getCurrentConnectionDescriptor() {
        return currentConnectionDescriptor;
    }

    public int getSpri() {
        return spri;
    }

    public int getClid() {
        return clid;
    }

    /**
     * Connections each CLH takes; the pools start at most this many processors.
     */
    public int getCpcCount() {
        return cpcCount;
    }

    public int getClhPort(int clhId) {
        return clhPorts[clhId];
    }

    public XAResource getXar() {
        return xar;
    }

    /**
     * The in-doubt branches, one list per connection index.
     */
    public Vector<Vector<Xid>> getXidVector() {
        return xidVector;
    }

    public boolean isRecover() {
        return recover;
    }
}
