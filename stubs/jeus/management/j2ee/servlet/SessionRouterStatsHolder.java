// Stand-in for the host's statistics of a distributed (routing) session container.
package jeus.management.j2ee.servlet;

import jeus.management.j2ee.statistics.RangeStatisticHolder;

public class SessionRouterStatsHolder extends SessionContainerStatsHolder {
	private final RangeStatisticHolder backupSessionCount = range("BackupSessionCount", "COUNT", "backup sessions");
	private final RangeStatisticHolder passivatedSessionCount = range("PassivatedSessionCount", "COUNT", "passivated sessions");
	private final RangeStatisticHolder backupFileDbSize = range("BackupFileDbSize", "BYTE", "backup file store size");
	private final RangeStatisticHolder connectionCount = range("ConnectionCount", "COUNT", "connections to other servers");
	private final RangeStatisticHolder localFileDbSize = range("LocalFileDbSize", "BYTE", "local file store size");
	private final RangeStatisticHolder passivatedBackupSessionCount = range("PassivatedBackupSessionCount", "COUNT",
			"passivated backup sessions");

	public RangeStatisticHolder getBackupSessionCount() {
		return backupSessionCount;
	}

	public RangeStatisticHolder getPassivatedSessionCount() {
		return passivatedSessionCount;
	}

	public RangeStatisticHolder getBackupFileDbSize() {
		return backupFileDbSize;
	}

	public RangeStatisticHolder getConnectionCount() {
		return connectionCount;
	}

	public RangeStatisticHolder getLocalFileDbSize() {
		return localFileDbSize;
	}

	public RangeStatisticHolder getPassivatedBackupSessionCount() {
		return passivatedBackupSessionCount;
	}
}
