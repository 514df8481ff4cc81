// Stand-in for the host's live range statistic: a current value with its low and high water marks.
package jeus.management.j2ee.statistics;

import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Statistic;

public class RangeStatisticHolder extends StatisticHolder {
	private long current, low, high;
	private boolean sampled;

	public RangeStatisticHolder(String name, String unit, String description) {
		super(name, unit, description);
	}

	public synchronized void setValue(long value) {
		current = value;
		low = sampled ? Math.min(low, value) : value;
		high = sampled ? Math.max(high, value) : value;
		sampled = true;
		lastSampleTime = System.currentTimeMillis();
	}

	public synchronized long getCurrent() {
		return current;
	}

	@Override
	public synchronized void reset() {
		super.reset();
		low = high = current;
	}

	@Override
	public synchronized Statistic toValueObject() {
		return new Value(this);
	}

	static class Value extends StatisticImpl implements RangeStatistic {
		private final long current, low, high;

		Value(RangeStatisticHolder h) {
			super(h);
			current = h.current;
			low = h.low;
			high = h.high;
		}

		public long getCurrent() {
			return current;
		}

		public long getLowWaterMark() {
			return low;
		}

		public long getHighWaterMark() {
			return high;
		}
	}
}
