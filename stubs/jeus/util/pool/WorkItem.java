// Stand-in for the host server's handle of a work scheduled on a pool.
package jeus.util.pool;

import java.util.concurrent.Future;

public class WorkItem {
	private final Future<?> future;

	public WorkItem(Future<?> future) {
		this.future = future;
	}

	/** Cancels the work, interrupting it when it already runs. */
	public boolean cancel() {
		return future.cancel(true);
	}

	public boolean isDone() {
		return future.isDone();
	}
}
