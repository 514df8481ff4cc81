// Stand-in for the host's statistics of the web engine: the JVM memory it reports.
package jeus.management.j2ee.servlet;

import jeus.management.j2ee.statistics.RangeStatisticHolder;
import jeus.management.j2ee.statistics.StatsHolder;

public class WebEngineStatsHolder extends StatsHolder {
	private final RangeStatisticHolder totalMemory = range("TotalMemory", "BYTE", "total memory of the JVM");
	private final RangeStatisticHolder freeMemory = range("FreeMemory", "BYTE", "free memory of the JVM");

	public RangeStatisticHolder getTotalMemory() {
		return totalMemory;
	}

	public RangeStatisticHolder getFreeMemory() {
		return freeMemory;
	}
}
