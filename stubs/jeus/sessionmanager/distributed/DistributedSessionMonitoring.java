// Stand-in for the host session manager's management view of a session manager.
package jeus.sessionmanager.distributed;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.management.ObjectName;
import javax.servlet.http.HttpSession;

import jeus.management.j2ee.servlet.SessionContainerStatsHolder;
import jeus.management.j2ee.statistics.StatsHolder;
import jeus.sessionmanager.session.monitor.SessionInfo;

public interface DistributedSessionMonitoring {
    SessionInfo getSessionInfo();

    int getAllSessionsSize();

    int getActiveSessionsSize();

    int getPassivateSessionsSize();

    int getLocalSessionsSize();

    void createMBean(ObjectName parent, String exportName);

    void destroyMBean();

    StatsHolder updateStats(SessionContainerStatsHolder statsHolder);

    boolean isExist(String key);

    ArrayList getLocalSessionKeys();

    boolean invalidateSession(String id);

    Hashtable getConnectionStatus();

    DistributedSessionServerInfo getServerInfo();

    void setPassivationTimeout(long value);

    long getPassivationTimeout();

    void setReadTimeout(long value);

    void setConnectTimeout(long value);

    long getReadTimeout();

    long getConnectTimeout();

    long getBackupSessionCount();

    long getBackupFileDbSize();

    long getLocalFileDbSize();

    long getPassivatedBackupSessionCount();

    int removeTimeExceededSession(int timeMin);

    List<HttpSession> getMonitorableSessions(int maxCount, boolean onlyValid);

    HttpSession getMonitorableSession(String id);

    long getValidSessionCount();

    long getValidBackupSessionCount();
}
