// Stand-in for the host's statistics of a web thread pool.
package jeus.management.j2ee.servlet;

import jeus.management.j2ee.statistics.RangeStatisticHolder;
import jeus.management.j2ee.statistics.StatsHolder;

public class ThreadPoolStatsHolder extends StatsHolder {
	private final RangeStatisticHolder activeThreadCount = range("ActiveThreadCount", "COUNT", "threads serving a request");
	private final RangeStatisticHolder blockThreadCount = range("BlockThreadCount", "COUNT", "threads regarded as stuck");
	private final RangeStatisticHolder allThreadCount = range("AllThreadCount", "COUNT", "threads in the pool");
	private final RangeStatisticHolder minThreadCount = range("MinThreadCount", "COUNT", "minimum pool size");
	private final RangeStatisticHolder maxThreadCount = range("MaxThreadCount", "COUNT", "maximum pool size");
	private final RangeStatisticHolder waitQueueCount = range("WaitQueueCount", "COUNT", "requests waiting for a thread");

	public RangeStatisticHolder getActiveThreadCount() {
		return activeThreadCount;
	}

	public RangeStatisticHolder getBlockThreadCount() {
		return blockThreadCount;
	}

	public RangeStatisticHolder getAllThreadCount() {
		return allThreadCount;
	}

	public RangeStatisticHolder getMinThreadCount() {
		return minThreadCount;
	}

	public RangeStatisticHolder getMaxThreadCount() {
		return maxThreadCount;
	}

	public RangeStatisticHolder getWaitQueueCount() {
		return waitQueueCount;
	}
}
