// Stand-in for the host server's global transaction id of the request a thread serves.
package jeus.util.trace;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class GID {
	/** Off unless jeus.gid.use=true. */
	public static final boolean useGID = Boolean.getBoolean("jeus.gid.use");
	private static final ThreadLocal<GID> CURRENT = new ThreadLocal<>();

	private final String id = UUID.randomUUID().toString();
	private final AtomicLong seqNumber = new AtomicLong();

	public static void setCurrentGID(GID gid) {
		CURRENT.set(gid);
	}

	/** Counts one more step of the current thread's GID. */
	public static void increaseSeqNumber() {
		GID gid = CURRENT.get();
		if (gid != null) {
			gid.seqNumber.incrementAndGet();
		}
	}

	@Override
	public String toString() {
		return id + "-" + seqNumber.get();
	}
}
