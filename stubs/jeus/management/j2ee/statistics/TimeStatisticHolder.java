// Stand-in for the host's live time statistic: count, total, minimum and maximum of timed operations.
package jeus.management.j2ee.statistics;

import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.TimeStatistic;

public class TimeStatisticHolder extends StatisticHolder {
	private long count, totalTime, minTime, maxTime;

	public TimeStatisticHolder(String name, String unit, String description) {
		super(name, unit, description);
	}

	/** Counts one operation that took the given time (milliseconds). */
	public synchronized void addData(long time) {
		minTime = count == 0 ? time : Math.min(minTime, time);
		maxTime = count == 0 ? time : Math.max(maxTime, time);
		count++;
		totalTime += time;
		lastSampleTime = System.currentTimeMillis();
	}

	public synchronized long getCount() {
		return count;
	}

	public synchronized long getTotalTime() {
		return totalTime;
	}

	public synchronized long getMinTime() {
		return minTime;
	}

	public synchronized long getMaxTime() {
		return maxTime;
	}

	@Override
	public synchronized void reset() {
		super.reset();
		count = totalTime = minTime = maxTime = 0;
	}

	@Override
	public synchronized Statistic toValueObject() {
		return new Value(this);
	}

	static class Value extends StatisticImpl implements TimeStatistic {
		private final long count, totalTime, minTime, maxTime;

		Value(TimeStatisticHolder h) {
			super(h);
			count = h.count;
			totalTime = h.totalTime;
			minTime = h.minTime;
			maxTime = h.maxTime;
		}

		public long getCount() {
			return count;
		}

		public long getMaxTime() {
			return maxTime;
		}

		public long getMinTime() {
			return minTime;
		}

		public long getTotalTime() {
			return totalTime;
		}
	}
}
