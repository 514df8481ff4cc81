// Stand-in for the host server's user hook told about a stuck thread.
package jeus.util.pool;

public interface Warning {
	/** Called once when a worker thread has run one task longer than the pool's maximum. */
	void warning(Thread stuckThread, long activeMillis);
}
