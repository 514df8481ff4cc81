// Stand-in for the host server's scheduled task that can cancel its own schedule.
package jeus.util.pool;

import java.util.concurrent.Future;

public abstract class ScheduleTask implements Runnable {
	private volatile Future<?> future;
	private volatile boolean cancelled;

	void bind(Future<?> future) {
		this.future = future;
		if (cancelled) {
			future.cancel(false);
		}
	}

	/** Stops further runs; a run in progress completes. */
	public void cancel() {
		cancelled = true;
		Future<?> f = future;
		if (f != null) {
			f.cancel(false);
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
