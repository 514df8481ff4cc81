// Stand-in for the host server's thread pool factory: the shared system pool and stack trace text.
package jeus.util.pool;

import java.util.concurrent.TimeUnit;

public final class ManagedThreadPoolFactory {
	private ManagedThreadPoolFactory() {
	}

	private static final class SystemThreadPool extends ThreadPoolExecutor implements ManagedThreadPool {
		SystemThreadPool() {
			super(0, Integer.getInteger("jeus.systemThreadPool.max", 256), 60, TimeUnit.SECONDS,
					new java.util.concurrent.LinkedBlockingQueue<>(), new ThreadPoolThreadFactory("jeus-system", true));
		}

		/** Shared by the whole server: a user's shutdown (as after a JSP precompile) leaves it running; idle threads end by themselves. */
		@Override
		public void shutdown() {
		}
	}

	private static final class Holder {
		static final SystemThreadPool POOL = new SystemThreadPool();
	}

	/** The server-wide pool for short system work; threads are made on demand and end when idle. */
	public static ManagedThreadPool getSystemThreadPool() {
		return Holder.POOL;
	}

	/** A thread's stack in thread dump form: "name" id=N STATE, then one "at" line a frame. */
	public static String convertStackTraceElementsToString(long id, String name, Thread.State state,
			StackTraceElement[] elements) {
		StringBuilder sb = new StringBuilder().append('"').append(name).append("\" id=").append(id).append(' ')
				.append(state).append('\n');
		for (StackTraceElement element : elements) {
			sb.append("\tat ").append(element).append('\n');
		}
		return sb.toString();
	}
}
