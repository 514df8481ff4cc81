// Stand-in for the host server's shared scheduler, on ScheduledThreadPoolExecutor (daemon threads).
package jeus.util.pool;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ScheduledExecutor extends ScheduledThreadPoolExecutor {
	private static final ScheduledExecutor INSTANCE = new ScheduledExecutor();

	private ScheduledExecutor() {
		super(2, new ThreadPoolThreadFactory("jeus-scheduler", true));
		setRemoveOnCancelPolicy(true);
	}

	public static ScheduledExecutor getInstance() {
		return INSTANCE;
	}

	@Override
	public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
		return bind(command, super.scheduleWithFixedDelay(command, initialDelay, delay, unit));
	}

	@Override
	public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
		return bind(command, super.scheduleAtFixedRate(command, initialDelay, period, unit));
	}

	@Override
	public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
		return bind(command, super.schedule(command, delay, unit));
	}

	private static ScheduledFuture<?> bind(Runnable command, ScheduledFuture<?> future) {
		if (command instanceof ScheduleTask) {
			((ScheduleTask) command).bind(future);
		}
		return future;
	}
}
