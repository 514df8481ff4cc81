// Stand-in for the host's snapshot of one worker thread: state (mode 0), statistics (mode 1) or both (mode 2).
package jeus.management.j2ee.servlet;

import java.io.Serializable;

public class ThreadStateInfo implements Serializable {
	public static final int GET_STATE_INFO = 0;
	public static final int GET_STATISTIC_INFO = 1;
	public static final int GET_ALL_INFO = 2;
	/** State and statistics plus the time the state was checked. */
	public static final int GET_ALL2_INFO = 3;

	public final String name;
	public final long id;
	public final int mode;
	public boolean alive, active, blocked, reconnecting;
	public String runningApp, qString, address;
	public long elapsedTime, checkTime, avgProcTime, totalAvgProcTime, totalProcTimePerMonitoring, totalProcTime;
	public int requestCount, successfulRequestCount, totalRequestCount, totalSuccessfulRequestCount;
	public int totalAsynchronousProcessingCountPerMonitoring, totalAsynchronousProcessingCount;

	public ThreadStateInfo(String name, long id, int mode) {
		this.name = name;
		this.id = id;
		this.mode = mode;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder(name).append('[').append(id).append("] alive=").append(alive);
		if (mode == GET_STATE_INFO || mode == GET_ALL_INFO || mode == GET_ALL2_INFO) {
			b.append(", active=").append(active).append(", blocked=").append(blocked).append(", elapsed=").append(elapsedTime);
			if (runningApp != null) {
				b.append(", app=").append(runningApp).append(qString == null ? "" : "?" + qString);
			}
			if (address != null) {
				b.append(", address=").append(address);
			}
		}
		if (mode == GET_STATISTIC_INFO || mode == GET_ALL_INFO || mode == GET_ALL2_INFO) {
			b.append(", requests=").append(requestCount).append('/').append(totalRequestCount)
					.append(", successful=").append(successfulRequestCount).append('/').append(totalSuccessfulRequestCount)
					.append(", avg=").append(avgProcTime).append('/').append(totalAvgProcTime)
					.append(", async=").append(totalAsynchronousProcessingCountPerMonitoring).append('/')
					.append(totalAsynchronousProcessingCount);
		}
		return b.toString();
	}
}
