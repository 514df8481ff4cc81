// Stand-in for the host session manager's monitoring view of a web session manager. The backup, passivation, file and connection figures belong to distributed managers; a stand-alone manager reports none.
package jeus.sessionmanager.servlet.spi.monitoring;

import java.util.List;

import javax.servlet.http.HttpSession;

public interface SessionManagerMonitoring {
    int getAllSessionCount();

    int getActiveSessionCount();

    int getPassivatedSessionCount();

    long getValidSessionCount();

    long getConnectionCount();

    boolean isSessionExist(String id);

    /** An ArrayList of the ids of the sessions this server holds. */
    List<String> getLocalSessionKeys();

    boolean invalidateSession(String id);

    String getBackupServerName();

    String getBackupTableInfo();

    /** The name the manager is shared under, or null when it serves one module. */
    String getSharedSessionScope();

    boolean useFile();

    void setPassivationTimeout(long millis);

    long getPassivationTimeout();

    void setReadTimeout(long millis);

    long getReadTimeout();

    void setConnectTimeout(long millis);

    long getConnectTimeout();

    long getBackupSessionCount();

    long getValidBackupSessionCount();

    long getPassivatedBackupSessionCount();

    long getBackupFileDbSize();

    long getLocalFileDbSize();

    /** Invalidates the sessions idle for longer than the minutes; returns how many. */
    int removeTimeExceededSession(int minutes);

    /** At most maxCount sessions (all when maxCount is not positive), optionally only those not expired. */
    List<HttpSession> getMonitorableSessions(int maxCount, boolean onlyValid);

    HttpSession getMonitorableSession(String id);
}
