// Stand-in for the host's management view of the server a session manager runs on.
package jeus.management.j2ee.servlet;

import java.io.Serializable;

import jeus.sessionmanager.distributed.DistributedSessionServerInfo;

public class DistributedSessionServerInfoImpl implements DistributedSessionServerInfo, Serializable {
	private String serverName;
	private String backupName;
	private String managerScope;
	private String backupTableInfo;
	private String sharedSessionScope;

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public void setBackupName(String backupName) {
		this.backupName = backupName;
	}

	public void setManagerScope(String managerScope) {
		this.managerScope = managerScope;
	}

	public void setBackupTableInfo(String backupTableInfo) {
		this.backupTableInfo = backupTableInfo;
	}

	public void setSharedSessionScope(String sharedSessionScope) {
		this.sharedSessionScope = sharedSessionScope;
	}

	@Override
	public String toString() {
		return "server=" + serverName + ", backup=" + backupName + ", scope=" + managerScope + ", shared scope="
				+ sharedSessionScope + ", backup table=" + backupTableInfo;
	}
}
