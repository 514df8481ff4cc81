// Stand-in for the host server's countdown of a time budget in milliseconds.
package jeus.util;

public class LeftTime {
	private final long deadline;
	private volatile long left;

	public LeftTime(long millis) {
		this.left = Math.max(0, millis);
		this.deadline = System.currentTimeMillis() + left;
	}

	/** The time left as of the last check (or the start). */
	public long leftTime() {
		return left;
	}

	/** Recomputes and returns the time left now, never below 0. */
	public long check() {
		left = Math.max(0, deadline - System.currentTimeMillis());
		return left;
	}
}
