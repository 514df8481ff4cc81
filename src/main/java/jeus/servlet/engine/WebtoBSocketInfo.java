/*
 * Keeps one WebtoB connection's socket together with its connection id, a display string and a
 * counter shared with the code that counts open connections. destroy lowers that counter and
 * closes the socket only on its first call, so repeated destroys cannot lower the count twice.
 */
package jeus.servlet.engine;

import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import jeus.servlet.ServletLoggers;
import jeus.util.io.IOUtil;
import jeus.util.logging.JeusLogger;

public final class WebtoBSocketInfo {
    /**
     * Logging support
     */
    protected static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine");

    private final int connectionId;

    /**
     * Shared counter, lowered once per instance by destroy.
     */
    private final AtomicInteger currentConnectionCountRef;

    private final String socketInfo;

    private Socket socket;

    /**
     * Guards destroy so the decrement and close happen once, even when destroy is called
     * concurrently.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean();

    private int svri;

    @Deprecated
    private int clid;

    @Deprecated
    private int spri;

    @Deprecated
    private int rflag;

    WebtoBSocketInfo(Socket socket, String socketInfoString, int connectionId, AtomicInteger currentConnectionCount) {
        this.socket = socket;
        this.socketInfo = socketInfoString;
        this.connectionId = connectionId;
        this.currentConnectionCountRef = currentConnectionCount;
    }

    /**
     * Updates only svri; clid, spri and rflag keep their earlier values.
     */
    void setSocketInfo(int svri) {
        this.svri = svri;
    }

    void setSocketInfo(int svri, int clid, int spri, int rflag) {
        this.svri = svri;
        this.clid = clid;
        this.spri = spri;
        this.rflag = rflag;
    }

    public int getConnectionId() {
        return connectionId;
    }

    Socket getSocket() {
        return socket;
    }

    public int getSvri() {
        return svri;
    }

    public int getClid() {
        return clid;
    }

    public int getSpri() {
        return spri;
    }

    public String toString() {
        return socketInfo;
    }

    public void destroy() {
        /* It may be closed twice, so
         * be very careful not to close duplicably
         */
        if (destroyed.compareAndSet(false, true)) {
            // The count is lowered before the close, so it drops even though closeSilently hides
            // any close failure.
            currentConnectionCountRef.decrementAndGet();
            IOUtil.closeSilently(socket);
        }
    }

    public boolean isClosed() {
        // Reports the socket's own state rather than the destroyed flag, so it can be true before
        // destroy runs.
        return socket.isClosed();
    }

    public int getRflag() {
        return rflag;
    }
}
