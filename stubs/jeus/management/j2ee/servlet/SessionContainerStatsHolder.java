// Stand-in for the host's statistics of a session container.
package jeus.management.j2ee.servlet;

import jeus.management.j2ee.statistics.RangeStatisticHolder;
import jeus.management.j2ee.statistics.StatsHolder;

public class SessionContainerStatsHolder extends StatsHolder {
	private final RangeStatisticHolder localSessionCount = range("LocalSessionCount", "COUNT", "sessions held here");

	public RangeStatisticHolder getLocalSessionCount() {
		return localSessionCount;
	}
}
