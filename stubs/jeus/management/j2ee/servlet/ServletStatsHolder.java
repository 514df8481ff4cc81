// Stand-in for the host's statistics of one servlet: its service time.
package jeus.management.j2ee.servlet;

import jeus.management.j2ee.statistics.StatsHolder;
import jeus.management.j2ee.statistics.TimeStatisticHolder;

public class ServletStatsHolder extends StatsHolder {
	public static final String SERVICE_TIME = "SERVICE_TIME";

	public TimeStatisticHolder getSERVICE_TIME() {
		return (TimeStatisticHolder) getStatistic(SERVICE_TIME);
	}

	public synchronized TimeStatisticHolder createSERVICE_TIME() {
		TimeStatisticHolder holder = new TimeStatisticHolder(SERVICE_TIME, "MILLISECOND", "service time of the servlet");
		setStatistic(holder);
		return holder;
	}
}
