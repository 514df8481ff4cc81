// Stand-in for the host's live statistics set of one managed object, read as a JSR-77 Stats value object.
package jeus.management.j2ee.statistics;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.Stats;

public class StatsHolder {
	private final Map<String, StatisticHolder> statistics = new LinkedHashMap<>();

	public synchronized void setStatistic(StatisticHolder statistic) {
		statistics.put(statistic.getName(), statistic);
	}

	public synchronized StatisticHolder getStatistic(String name) {
		return statistics.get(name);
	}

	protected RangeStatisticHolder range(String name, String unit, String description) {
		RangeStatisticHolder holder = new RangeStatisticHolder(name, unit, description);
		setStatistic(holder);
		return holder;
	}

	public synchronized Stats toValueObject() {
		Map<String, Statistic> values = new LinkedHashMap<>();
		for (StatisticHolder holder : statistics.values()) {
			values.put(holder.getName(), holder.toValueObject());
		}
		return new StatsImpl(values);
	}

	static class StatsImpl implements Stats, Serializable {
		private final Map<String, Statistic> values;

		StatsImpl(Map<String, Statistic> values) {
			this.values = values;
		}

		public Statistic getStatistic(String name) {
			return values.get(name);
		}

		public String[] getStatisticNames() {
			return values.keySet().toArray(new String[0]);
		}

		public Statistic[] getStatistics() {
			return values.values().toArray(new Statistic[0]);
		}

		@Override
		public String toString() {
			return values.toString();
		}
	}
}
