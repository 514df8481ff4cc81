// Stand-in for the host server's thread factory: named threads "name-N", daemon or not.
package jeus.util.pool;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolThreadFactory implements ThreadFactory {
	protected final String name;
	protected final boolean daemon;
	private final AtomicInteger count = new AtomicInteger();

	public ThreadPoolThreadFactory(String name, boolean daemon) {
		this.name = name;
		this.daemon = daemon;
	}

	protected String nextThreadName() {
		return name + "-" + count.incrementAndGet();
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread t = new Thread(r, nextThreadName());
		t.setDaemon(daemon);
		return t;
	}
}
