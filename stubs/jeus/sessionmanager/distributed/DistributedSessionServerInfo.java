// Stand-in for the host session manager's description of the server a session manager runs on.
package jeus.sessionmanager.distributed;

public interface DistributedSessionServerInfo {
    void setServerName(String serverName);

    void setBackupName(String backupName);

    void setManagerScope(String managerScope);

    void setBackupTableInfo(String backupTableInfo);

    void setSharedSessionScope(String sharedSessionScope);
}
