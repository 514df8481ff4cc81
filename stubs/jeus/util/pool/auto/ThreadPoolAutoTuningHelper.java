// Stand-in for the host server's pool auto-tuner: raises a busy pool's maximum up to a limit, and lowers it back when calm.
package jeus.util.pool.auto;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jeus.util.pool.ScheduledExecutor;
import jeus.util.pool.ThreadPoolExecutor;

public class ThreadPoolAutoTuningHelper {
	/** Seconds between two looks at the pool. */
	private static final long PERIOD = Long.getLong("jeus.threadpool.autoTuningPeriod", 5);
	private int limit;
	private Future<?> tuner;

	/** The highest maximum the tuner may set; by default twice the pool's maximum when attached. */
	public void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * Every period: when every thread is busy at the maximum and tasks wait, the maximum grows by a
	 * quarter (at least 1) up to the limit; when the queue is empty and fewer than half the
	 * threads are busy, it shrinks by one step back toward the configured maximum.
	 */
	public synchronized void attachAutoTuner(ThreadPoolExecutor executor) {
		final int configuredMax = executor.getMaximumPoolSize();
		final int max = limit > 0 ? Math.max(limit, configuredMax) : configuredMax * 2;
		final int step = Math.max(1, configuredMax / 4);
		tuner = ScheduledExecutor.getInstance().scheduleWithFixedDelay(() -> {
			if (executor.isShutdown()) {
				tuner.cancel(false);
				return;
			}
			int current = executor.getMaximumPoolSize();
			int active = executor.getActiveCount();
			if (!executor.getQueue().isEmpty() && active >= current && current < max) {
				executor.setMaximumPoolSize(Math.min(max, current + step));
			} else if (executor.getQueue().isEmpty() && active < current / 2 && current > configuredMax) {
				executor.setMaximumPoolSize(Math.max(configuredMax, current - step));
			}
		}, PERIOD, PERIOD, TimeUnit.SECONDS);
	}
}
