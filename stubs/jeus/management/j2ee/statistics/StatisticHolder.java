// Stand-in for the host's live statistic: counted by the engine, read as a JSR-77 value object.
package jeus.management.j2ee.statistics;

import java.io.Serializable;

import javax.management.j2ee.statistics.Statistic;

public abstract class StatisticHolder {
	protected final String name;
	protected final String unit;
	protected final String description;
	protected volatile long startTime = System.currentTimeMillis();
	protected volatile long lastSampleTime = startTime;

	protected StatisticHolder(String name, String unit, String description) {
		this.name = name;
		this.unit = unit;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	/** Starts counting anew. */
	public synchronized void reset() {
		startTime = lastSampleTime = System.currentTimeMillis();
	}

	public abstract Statistic toValueObject();

	/** Snapshot of a statistic, handed to MBean clients. */
	public static class StatisticImpl implements Statistic, Serializable {
		private final String name, unit, description;
		private final long startTime, lastSampleTime;

		protected StatisticImpl(StatisticHolder h) {
			name = h.name;
			unit = h.unit;
			description = h.description;
			startTime = h.startTime;
			lastSampleTime = h.lastSampleTime;
		}

		public String getName() {
			return name;
		}

		public String getUnit() {
			return unit;
		}

		public String getDescription() {
			return description;
		}

		public long getStartTime() {
			return startTime;
		}

		public long getLastSampleTime() {
			return lastSampleTime;
		}
	}
}
