/*
 * Presents a session manager's monitoring view through the distributed-session monitoring
 * interface, forwarding nearly every count, timeout, lookup and invalidation to the wrapped
 * SessionManagerMonitoring. The adaptor adds only what the wrapped object does not carry: the
 * manager scope and this server's name for getServerInfo, and the web context whose loader is
 * switched in around session removal. updateStats fills a statistics holder from these same
 * delegating getters, and sets the full set of router counters only when the holder is a
 * SessionRouterStatsHolder. The MBean hooks do nothing, so creating or destroying one here has no
 * effect.
 */
package jeus.servlet.common;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.management.ObjectName;
import javax.servlet.http.HttpSession;

import jeus.management.j2ee.servlet.DistributedSessionServerInfoImpl;
import jeus.management.j2ee.servlet.SessionContainerStatsHolder;
import jeus.management.j2ee.servlet.SessionRouterStatsHolder;
import jeus.management.j2ee.statistics.StatsHolder;
import jeus.servlet.engine.Context;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.sessionmanager.distributed.DistributedSessionMonitoring;
import jeus.sessionmanager.distributed.DistributedSessionServerInfo;
import jeus.sessionmanager.servlet.spi.monitoring.SessionManagerMonitoring;
import jeus.sessionmanager.session.monitor.SessionInfo;
import jeus.util.server.JeusEnvironment;

public class SessionManagerAdaptor implements DistributedSessionMonitoring {
    /**
     * Wrapped monitoring source: every session count, timeout setting and session lookup below is
     * read from or written to it.
     */
    SessionManagerMonitoring monitoring;
    /**
     * Web context whose loader is made current while expired sessions are removed.
     */
    Context context;
    /**
     * Manager scope label, copied unchanged into the server info.
     */
    String scope;

    /**
     * Stores the three collaborators as given; none is checked for null, so a null target fails
     * only on the first delegated call.
     */
    public SessionManagerAdaptor(SessionManagerMonitoring target, String scope, Context ctx) {
        this.monitoring = target;
        this.scope = scope;
        this.context = ctx;
    }


    /* (non-Javadoc)
     * @see jeus.sessionmanager.distributed.DistributedSessionMonitoring#getSessionInfo()
     */
    public SessionInfo getSessionInfo() {
        // Builds a new SessionInfo on each call and sets only its local size, taken from the
        // active-session count.
        SessionInfo sessionInfo = new SessionInfo();
        sessionInfo.setLocalSessionSize(monitoring.getActiveSessionCount());
        return sessionInfo;
    }

    /* (non-Javadoc)
     * @see jeus.sessionmanager.distributed.DistributedSessionMonitoring#getAllSessionsSize()
     */
    public int getAllSessionsSize() {
        return monitoring.getAllSessionCount();
    }

    /* (non-Javadoc)
     * @see jeus.sessionmanager.distributed.DistributedSessionMonitoring#getActiveSessionsSize()
     */
    public int getActiveSessionsSize() {
        return monitoring.getActiveSessionCount();
    }

    /* (non-Javadoc)
     * @see jeus.sessionmanager.distributed.DistributedSessionMonitoring#getPassivateSessionsSize()
     */
    public int getPassivateSessionsSize() {
        return monitoring.getPassivatedSessionCount();
    }

    /* (non-Javadoc)
     * @see jeus.sessionmanager.distributed.DistributedSessionMonitoring#getLocalSessionsSize()
     */
    public int getLocalSessionsSize() {
        // Reports the active-session count, the same figure getActiveSessionsSize returns.
        return monitoring.getActiveSessionCount();
    }

    /* (non-Javadoc)
     * @see jeus.sessionmanager.distributed.DistributedSessionMonitoring#createMBean(javax.management.ObjectName, java.lang.String)
     */
    public void createMBean(ObjectName parent, String exportName) {
        //nothing to do.
    }

    /* (non-Javadoc)
     * @see jeus.sessionmanager.distributed.DistributedSessionMonitoring#destroyMBean()
     */
    public void destroyMBean() {
    }

    /* (non-Javadoc)
    * @see jeus.sessionmanager.distributed.DistributedSessionMonitoring#updateStats(jeus.management.j2ee.servlet.SessionContainerStatsHolder)
    */
    public StatsHolder updateStats(SessionContainerStatsHolder statsHolder) {
        // Read before the type test but used only by the plain-holder branch; the router branch
        // fetches the same count again through getLocalSessionsSize.
        int active_size = getActiveSessionsSize();
        // A router holder gets seven counters filled from the wrapped monitor and is returned as
        // the same object; any other holder gets only its local count.
        if (statsHolder instanceof SessionRouterStatsHolder) {
            //for routercontainer ...
            SessionRouterStatsHolder holder = (SessionRouterStatsHolder) statsHolder;
            holder.getLocalSessionCount().setValue(getLocalSessionsSize());
            holder.getBackupSessionCount().setValue(getBackupSessionCount());
            holder.getPassivatedSessionCount().setValue(getPassivateSessionsSize());
            holder.getBackupFileDbSize().setValue(getBackupFileDbSize());
            holder.getConnectionCount().setValue(getConnectionCount());
            holder.getLocalFileDbSize().setValue(getLocalFileDbSize());
            holder.getPassivatedBackupSessionCount().setValue(getPassivatedBackupSessionCount());
            return holder;
        }
        // For example, with 12 active sessions a plain holder leaves this call with a local
        // session count of 12 and all its other counters untouched.
        statsHolder.getLocalSessionCount().setValue(active_size);
        return statsHolder;
    }

    /**
     * Private helper that feeds the router connection counter in updateStats.
     */
    private long getConnectionCount() {
        return monitoring.getConnectionCount();
    }

    /* (non-Javadoc)
     * @see jeus.sessionmanager.distributed.DistributedSessionMonitoring#isExist(java.lang.String)
     */
    public boolean isExist(String key) {
        return monitoring.isSessionExist(key);
    }

    /* (non-Javadoc)
     * @see jeus.sessionmanager.distributed.DistributedSessionMonitoring#getLocalSessionKeys()
     */
    public ArrayList getLocalSessionKeys() {
        // The wrapped monitor returns a List; the cast succeeds only when that list is an
        // ArrayList, otherwise a ClassCastException reaches the caller.
        return (ArrayList) monitoring.getLocalSessionKeys();
    }

    /* (non-Javadoc)
     * @see jeus.sessionmanager.distributed.DistributedSessionMonitoring#invalidateSession(java.lang.String)
     */
    public boolean invalidateSession(String id) {
        return monitoring.invalidateSession(id);
    }

    /* (non-Javadoc)
     * @see jeus.sessionmanager.distributed.DistributedSessionMonitoring#getConnectionStatus()
     */
    public Hashtable getConnectionStatus() {
        return null;
    }

    /**
     * Assembles a new info object per call, combining backup details from the wrapped monitor with
     * the current server name and the stored scope.
     */
    public DistributedSessionServerInfo getServerInfo() {
        DistributedSessionServerInfo info = new DistributedSessionServerInfoImpl();
        info.setBackupName(monitoring.getBackupServerName());
        info.setServerName(JeusEnvironment.getCurrentServerName());
        info.setManagerScope(scope);
        info.setBackupTableInfo(monitoring.getBackupTableInfo());
        info.setSharedSessionScope(monitoring.getSharedSessionScope());
        return info;
    }


    /* (non-Javadoc)
     * @see jeus.sessionmanager.distributed.DistributedSessionMonitoring#setPassivationTimeout(long)
     */
    public void setPassivationTimeout(long value) {
        monitoring.setPassivationTimeout(value);
    }

    /* (non-Javadoc)
     * @see jeus.sessionmanager.distributed.DistributedSessionMonitoring#getPassivationTimeout()
     */
    public long getPassivationTimeout() {
        // Returns -1 when the wrapped monitor does not use a file, so the real timeout is reported
        // only with file storage; setPassivationTimeout forwards its value either way.
        return monitoring.useFile() ? monitoring.getPassivationTimeout() : -1;
    }

    /* (non-Javadoc)
     * @see jeus.sessionmanager.distributed.DistributedSessionMonitoring#setReadTimeout(long)
     */
    public void setReadTimeout(long value) {
        monitoring.setReadTimeout(value);
    }

    /* (non-Javadoc)
     * @see jeus.sessionmanager.distributed.DistributedSessionMonitoring#setConnectTimeout(long)
     */
    public void setConnectTimeout(long value) {
        monitoring.setConnectTimeout(value);
    }

    /* (non-Javadoc)
     * @see jeus.sessionmanager.distributed.DistributedSessionMonitoring#getReadTimeout()
     */
    public long getReadTimeout() {
        return monitoring.getReadTimeout();
    }

    /* (non-Javadoc)
     * @see jeus.sessionmanager.distributed.DistributedSessionMonitoring#getConnectTimeout()
     */
    public long getConnectTimeout() {
        return monitoring.getConnectTimeout();
    }

    /* (non-Javadoc)
     * @see jeus.sessionmanager.distributed.DistributedSessionMonitoring#getBackupSessionCount()
     */
    public long getBackupSessionCount() {
        return monitoring.getBackupSessionCount();
    }

    /* (non-Javadoc)
     * @see jeus.sessionmanager.distributed.DistributedSessionMonitoring#getBackupFileDbSize()
     */
    public long getBackupFileDbSize() {
        return monitoring.getBackupFileDbSize();
    }

    /* (non-Javadoc)
     * @see jeus.sessionmanager.distributed.DistributedSessionMonitoring#getLocalFileDbSize()
     */
    public long getLocalFileDbSize() {
        return monitoring.getLocalFileDbSize();
    }

    /* (non-Javadoc)
     * @see jeus.sessionmanager.distributed.DistributedSessionMonitoring#getPassivatedBackupSessionCount()
     */
    public long getPassivatedBackupSessionCount() {
        return monitoring.getPassivatedBackupSessionCount();
    }

    /* (non-Javadoc)
     * @see jeus.sessionmanager.distributed.DistributedSessionMonitoring#removeTimeExceededSession(int)
     */
    public int removeTimeExceededSession(int timeMin) {
        // Makes the stored context's loader current before the removal runs, so session code
        // during removal sees the web application's loader.
        WebAppContextSwitch.preContextSwitch(this.context.getContextLoader());
        try {
            return monitoring.removeTimeExceededSession(timeMin);
        } finally {
            // Runs in finally so the prior context is restored even when the removal throws.
            WebAppContextSwitch.postContextSwitch();
        }
    }


    /* (non-Javadoc)
     * @see jeus.sessionmanager.distributed.DistributedSessionMonitoring#getMonitorableSessions(int, boolean)
     */
    public List<HttpSession> getMonitorableSessions(int maxCount, boolean onlyValid) {
        // Both arguments pass straight through; the limit and the validity filter are applied by
        // the wrapped monitor.
        return monitoring.getMonitorableSessions(maxCount, onlyValid);
    }

    /* (non-Javadoc)
     * @see jeus.sessionmanager.distributed.DistributedSessionMonitoring#getMonitorableSession(java.lang.String)
     */
    public HttpSession getMonitorableSession(String id) {
        return monitoring.getMonitorableSession(id);
    }

    /* (non-Javadoc)
     * @see jeus.sessionmanager.distributed.DistributedSessionMonitoring#getValidSessionCount()
     */
    public long getValidSessionCount() {
        return monitoring.getValidSessionCount();
    }

    /* (non-Javadoc)
     * @see jeus.sessionmanager.distributed.DistributedSessionMonitoring#getValidBackupSessionCount()
     */
    public long getValidBackupSessionCount() {
        return monitoring.getValidBackupSessionCount();
    }
}
