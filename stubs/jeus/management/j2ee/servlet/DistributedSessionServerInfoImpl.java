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

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getBackupName() {
		return backupName;
	}

	public void setBackupName(String backupName) {
		this.backupName = backupName;
	}

	public String getManagerScope() {
		return managerScope;
	}

	public void setManagerScope(String managerScope) {
		this.managerScope = managerScope;
	}

	public String getBackupTableInfo() {
		return backupTableInfo;
	}

	public void setBackupTableInfo(String backupTableInfo) {
		this.backupTableInfo = backupTableInfo;
	}

	public String getSharedSessionScope() {
		return sharedSessionScope;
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
