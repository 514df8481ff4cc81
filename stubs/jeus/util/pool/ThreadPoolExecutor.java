// Stand-in for the host server's thread pool: an ExecutorService with overridable workers and stuck-thread handling.
package jeus.util.pool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import jeus.util.RejectedExecutionHandler;

/**
 * Runs tasks on worker threads: up to corePoolSize threads are always made; beyond that a task
 * waits in the queue while idle threads can take it, else a new thread is made up to
 * maximumPoolSize, and only then is it queued (rejected when the queue is full). Threads above the
 * core size end after keepAliveTime idle. Subclasses can change the worker (createWorker) and hook
 * into its loop (beforeGettingTask, getTask, beforeExecute, afterExecute, checkDump).
 */
public class ThreadPoolExecutor extends AbstractExecutorService {
	private static final int RUNNING = 0, SHUTDOWN = 1, STOP = 2, TERMINATED = 3;

	private volatile int corePoolSize;
	private volatile int maximumPoolSize;
	private final long keepAliveNanos;
	private final BlockingQueue<Runnable> workQueue;
	private final ThreadFactory threadFactory;
	private final RejectedExecutionHandler handler;
	private final long maxStuckThreadTime;
	private final StuckThreadHandlingActionType stuckThreadHandlingAction;
	private final Warning warning;
	private Future<?> stuckChecker;

	private final ReentrantLock mainLock = new ReentrantLock();
	private final Condition termination = mainLock.newCondition();
	private final Set<Worker> workers = new HashSet<>();
	/** Stuck workers taken out of the pool by ACTION_IGNORE_AND_REPLACE; they end after their task. */
	private final Set<Worker> ignoredWorkers = new HashSet<>();
	private final AtomicInteger activeCount = new AtomicInteger();
	private volatile int runState = RUNNING;

	public ThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
		this(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, new AbortPolicy());
	}

	public ThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
		this(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler, 0,
				StuckThreadHandlingActionType.ACTION_NONE, 0, null);
	}

	public ThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, RejectedExecutionHandler handler,
			long maxStuckThreadTime, StuckThreadHandlingActionType stuckThreadHandlingAction,
			long stuckThreadCheckPeriod) {
		this(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler,
				maxStuckThreadTime, stuckThreadHandlingAction, stuckThreadCheckPeriod, null);
	}

	/**
	 * With a positive maxStuckThreadTime (ms), every stuckThreadCheckPeriod ms (the max time when
	 * not positive) a worker running one task that long is marked stuck and handled by the action.
	 */
	public ThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, RejectedExecutionHandler handler,
			long maxStuckThreadTime, StuckThreadHandlingActionType stuckThreadHandlingAction,
			long stuckThreadCheckPeriod, Warning userWarning) {
		if (corePoolSize < 0 || maximumPoolSize <= 0 || maximumPoolSize < corePoolSize || keepAliveTime < 0) {
			throw new IllegalArgumentException();
		}
		if (workQueue == null || threadFactory == null || handler == null) {
			throw new NullPointerException();
		}
		this.corePoolSize = corePoolSize;
		this.maximumPoolSize = maximumPoolSize;
		this.keepAliveNanos = unit.toNanos(keepAliveTime);
		this.workQueue = workQueue;
		this.threadFactory = threadFactory;
		this.handler = handler;
		this.maxStuckThreadTime = maxStuckThreadTime;
		this.stuckThreadHandlingAction = stuckThreadHandlingAction == null ? StuckThreadHandlingActionType.ACTION_NONE
				: stuckThreadHandlingAction;
		this.warning = userWarning;
		if (maxStuckThreadTime > 0) {
			long period = stuckThreadCheckPeriod > 0 ? stuckThreadCheckPeriod : maxStuckThreadTime;
			stuckChecker = ScheduledExecutor.getInstance().scheduleWithFixedDelay(this::checkStuckWorkers, period,
					period, TimeUnit.MILLISECONDS);
		}
	}

	/** A pool thread and its loop. The constructor registers the worker with its pool and starts its thread. */
	protected static class Worker implements Runnable {
		protected final ThreadPoolExecutor pool;
		protected final Thread thread;
		private Runnable firstTask;
		private volatile long beginningTime;
		private volatile boolean active;
		private volatile boolean stuck;
		private volatile boolean ignored;
		private boolean removed;

		protected Worker(ThreadPoolExecutor pool, Runnable firstTask) {
			this.pool = pool;
			this.firstTask = firstTask;
			this.thread = pool.threadFactory.newThread(this);
			if (thread == null) {
				throw new RejectedExecutionException("the thread factory made no thread");
			}
			pool.mainLock.lock();
			try {
				pool.workers.add(this);
			} finally {
				pool.mainLock.unlock();
			}
			thread.start();
		}

		@Override
		public void run() {
			pool.runWorker(this);
		}

		/** When the running task started (0 while idle). */
		public long getBeginningTime() {
			return beginningTime;
		}

		protected boolean isActive() {
			return active;
		}

		protected void interruptIfIdle() {
			if (!isActive() && thread != Thread.currentThread()) {
				thread.interrupt();
			}
		}

		/** Called on the worker's thread when it ends. */
		protected void workerExitCallback() {
		}

		/** Called when the worker becomes stuck or leaves that state. */
		protected void changeStuckStatus(boolean stuck) {
		}
	}

	protected Worker createWorker(Runnable firstTask) {
		return new Worker(this, firstTask);
	}

	protected void beforeGettingTask(Thread t) {
	}

	protected void beforeExecute(Thread t, Runnable r) {
	}

	protected void afterExecute(Runnable r, Throwable t) {
	}

	/** Called each time the pool grows, with the new size. */
	protected void checkDump(int poolSize, int corePoolSize, int maxPoolSize) {
	}

	/**
	 * The next task of a worker: null when it should end (the pool stops, the pool is above its
	 * maximum size, or it stayed idle keepAliveTime while the pool is above its core size).
	 */
	protected Runnable getTask(Worker worker) {
		for (;;) {
			int state = runState;
			if (state >= STOP || (state == SHUTDOWN && workQueue.isEmpty()) || worker.ignored) {
				return null;
			}
			boolean surplus = poolSize() > maximumPoolSize;
			try {
				Runnable r = surplus ? null : poolSize() > corePoolSize ? workQueue.poll(keepAliveNanos, TimeUnit.NANOSECONDS)
						: workQueue.take();
				if (r != null) {
					return r;
				}
			} catch (InterruptedException e) {
				continue;
			}
			mainLock.lock();
			try {
				if (surplus ? workers.size() > maximumPoolSize : workers.size() > corePoolSize && workQueue.isEmpty()) {
					workers.remove(worker);
					worker.removed = true;
					return null;
				}
			} finally {
				mainLock.unlock();
			}
		}
	}

	private int poolSize() {
		mainLock.lock();
		try {
			return workers.size();
		} finally {
			mainLock.unlock();
		}
	}

	private void runWorker(Worker w) {
		Runnable task = w.firstTask;
		w.firstTask = null;
		try {
			while (task != null || (task = nextTask(w)) != null) {
				if (runState >= STOP) {
					w.thread.interrupt();
				} else {
					Thread.interrupted();
				}
				w.beginningTime = System.currentTimeMillis();
				w.active = true;
				activeCount.incrementAndGet();
				try {
					beforeExecute(w.thread, task);
					Throwable thrown = null;
					try {
						task.run();
					} catch (Throwable t) {
						thrown = t;
					} finally {
						afterExecute(task, thrown);
					}
					if (thrown != null) {
						w.thread.getUncaughtExceptionHandler().uncaughtException(w.thread, thrown);
					}
				} finally {
					activeCount.decrementAndGet();
					w.active = false;
					w.beginningTime = 0;
					if (w.stuck) {
						w.stuck = false;
						w.changeStuckStatus(false);
					}
					task = null;
				}
			}
		} finally {
			workerExit(w);
		}
	}

	private Runnable nextTask(Worker w) {
		beforeGettingTask(w.thread);
		return getTask(w);
	}

	private void workerExit(Worker w) {
		try {
			w.workerExitCallback();
		} finally {
			boolean replace;
			mainLock.lock();
			try {
				if (!w.removed) {
					workers.remove(w);
				}
				ignoredWorkers.remove(w);
				replace = runState == RUNNING && workers.isEmpty() && !workQueue.isEmpty();
			} finally {
				mainLock.unlock();
			}
			if (replace) {
				addWorker(null);
			}
			tryTerminate();
		}
	}

	/** Makes a worker when the pool is running; false when it does not (shut down or the factory failed). */
	private boolean addWorker(Runnable firstTask) {
		mainLock.lock();
		try {
			if ((runState != RUNNING && !(runState == SHUTDOWN && firstTask == null && !workQueue.isEmpty()))
					|| workers.size() >= maximumPoolSize) {
				return false;
			}
			createWorker(firstTask);
		} catch (RejectedExecutionException e) {
			return false;
		} finally {
			mainLock.unlock();
		}
		checkDump(poolSize(), corePoolSize, maximumPoolSize);
		return true;
	}

	@Override
	public void execute(Runnable command) {
		if (command == null) {
			throw new NullPointerException();
		}
		if (runState == RUNNING) {
			boolean queueFirst;
			boolean canGrow;
			mainLock.lock();
			try {
				int size = workers.size();
				canGrow = size < maximumPoolSize;
				queueFirst = size >= corePoolSize && (workQueue.size() < size - activeCount.get() || !canGrow);
			} finally {
				mainLock.unlock();
			}
			if (queueFirst ? (enqueue(command) || (canGrow && addWorker(command))) : (addWorker(command) || enqueue(command))) {
				return;
			}
		}
		reject(command);
	}

	private boolean enqueue(Runnable command) {
		if (!workQueue.offer(command)) {
			return false;
		}
		if (runState != RUNNING && workQueue.remove(command)) {
			reject(command);
		} else if (poolSize() == 0) {
			addWorker(null);
		}
		return true;
	}

	private void reject(Runnable command) {
		handler.rejectedExecution(command, this);
	}

	public void shutdown() {
		mainLock.lock();
		try {
			if (runState == RUNNING) {
				runState = SHUTDOWN;
			}
			interruptIdleWorkers();
		} finally {
			mainLock.unlock();
		}
		cancelStuckChecker();
		tryTerminate();
	}

	public List<Runnable> shutdownNow() {
		List<Runnable> pending = new ArrayList<>();
		mainLock.lock();
		try {
			if (runState < STOP) {
				runState = STOP;
			}
			for (Worker w : allWorkers()) {
				w.thread.interrupt();
			}
			workQueue.drainTo(pending);
		} finally {
			mainLock.unlock();
		}
		cancelStuckChecker();
		tryTerminate();
		return pending;
	}

	private void cancelStuckChecker() {
		if (stuckChecker != null) {
			stuckChecker.cancel(false);
		}
	}

	private List<Worker> allWorkers() {
		List<Worker> list = new ArrayList<>(workers);
		list.addAll(ignoredWorkers);
		return list;
	}

	private void tryTerminate() {
		mainLock.lock();
		try {
			if (runState == TERMINATED || runState == RUNNING || !workers.isEmpty() || !ignoredWorkers.isEmpty()
					|| (runState == SHUTDOWN && !workQueue.isEmpty())) {
				return;
			}
			runState = TERMINATED;
			termination.signalAll();
		} finally {
			mainLock.unlock();
		}
	}

	public boolean isShutdown() {
		return runState != RUNNING;
	}

	public boolean isTerminated() {
		return runState == TERMINATED;
	}

	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		long nanos = unit.toNanos(timeout);
		mainLock.lock();
		try {
			while (runState != TERMINATED) {
				if (nanos <= 0) {
					return false;
				}
				nanos = termination.awaitNanos(nanos);
			}
			return true;
		} finally {
			mainLock.unlock();
		}
	}

	/** Asks every idle worker to look at the pool state again (so it can end). */
	public void interruptIdleWorkers() {
		mainLock.lock();
		try {
			for (Worker w : workers) {
				w.interruptIfIdle();
			}
		} finally {
			mainLock.unlock();
		}
	}

	/** Interrupts the worker thread of that id: when force is false, only while it runs a task. */
	public boolean interruptWorker(long threadId, boolean force) {
		Worker w = findWorker(threadId);
		if (w == null || (!force && !w.isActive())) {
			return false;
		}
		w.thread.interrupt();
		return true;
	}

	/** The stack of the worker thread of that id, its state and name into the one-element arrays; null when no such worker. */
	public StackTraceElement[] getStackTrace(long threadId, Thread.State[] state, String[] name) {
		Worker w = findWorker(threadId);
		if (w == null) {
			return null;
		}
		if (state != null && state.length > 0) {
			state[0] = w.thread.getState();
		}
		if (name != null && name.length > 0) {
			name[0] = w.thread.getName();
		}
		return w.thread.getStackTrace();
	}

	private Worker findWorker(long threadId) {
		mainLock.lock();
		try {
			for (Worker w : allWorkers()) {
				if (w.thread.getId() == threadId) {
					return w;
				}
			}
			return null;
		} finally {
			mainLock.unlock();
		}
	}

	/** Whether the current thread is interrupted, read while holding the pool's lock (after any pool interrupt is done). */
	public boolean checkInterruptedUnderMainLock() {
		mainLock.lock();
		try {
			return Thread.currentThread().isInterrupted();
		} finally {
			mainLock.unlock();
		}
	}

	public Set<Thread> getWorkerThreadsSnapshot() {
		Set<Thread> threads = new HashSet<>();
		mainLock.lock();
		try {
			for (Worker w : workers) {
				threads.add(w.thread);
			}
		} finally {
			mainLock.unlock();
		}
		return threads;
	}

	/** Marks workers running one task longer than the maximum as stuck and applies the action to each, once. */
	private void checkStuckWorkers() {
		long now = System.currentTimeMillis();
		List<Worker> newlyStuck = new ArrayList<>();
		mainLock.lock();
		try {
			for (Worker w : workers) {
				long begin = w.getBeginningTime();
				if (w.isActive() && !w.stuck && begin > 0 && now - begin >= maxStuckThreadTime) {
					w.stuck = true;
					newlyStuck.add(w);
				}
			}
		} finally {
			mainLock.unlock();
		}
		StuckThreadHandlingActionType action = stuckThreadHandlingAction;
		boolean all = action == StuckThreadHandlingActionType.ACTION_ALL;
		for (Worker w : newlyStuck) {
			w.changeStuckStatus(true);
			if ((all || action == StuckThreadHandlingActionType.ACTION_WARNING) && warning != null) {
				try {
					warning.warning(w.thread, now - w.getBeginningTime());
				} catch (RuntimeException ignore) {
				}
			}
			if (all || action == StuckThreadHandlingActionType.ACTION_INTERRUPT) {
				w.thread.interrupt();
			}
			if (all || action == StuckThreadHandlingActionType.ACTION_IGNORE_AND_REPLACE) {
				boolean replace = false;
				mainLock.lock();
				try {
					if (workers.remove(w)) {
						w.ignored = true;
						w.removed = true;
						ignoredWorkers.add(w);
						replace = true;
					}
				} finally {
					mainLock.unlock();
				}
				if (replace) {
					addWorker(null);
				}
			}
		}
	}

	public int getStuckWorkersCount() {
		int count = 0;
		mainLock.lock();
		try {
			for (Worker w : allWorkers()) {
				if (w.stuck) {
					count++;
				}
			}
		} finally {
			mainLock.unlock();
		}
		return count;
	}

	public int prestartAllCoreThreads() {
		int n = 0;
		while (poolSize() < corePoolSize && addWorker(null)) {
			n++;
		}
		return n;
	}

	public void setCorePoolSize(int corePoolSize) {
		if (corePoolSize < 0) {
			throw new IllegalArgumentException();
		}
		int old = this.corePoolSize;
		this.corePoolSize = corePoolSize;
		if (this.maximumPoolSize < corePoolSize) {
			this.maximumPoolSize = corePoolSize;
		}
		if (corePoolSize < old) {
			interruptIdleWorkers();
		} else {
			int waiting = workQueue.size();
			while (waiting-- > 0 && poolSize() < corePoolSize && addWorker(null)) {
				// start threads for the queued tasks
			}
		}
	}

	public void setMaximumPoolSize(int maximumPoolSize) {
		if (maximumPoolSize <= 0 || maximumPoolSize < corePoolSize) {
			throw new IllegalArgumentException();
		}
		this.maximumPoolSize = maximumPoolSize;
		if (poolSize() > maximumPoolSize) {
			interruptIdleWorkers();
		}
	}

	public int getCorePoolSize() {
		return corePoolSize;
	}

	public int getMaximumPoolSize() {
		return maximumPoolSize;
	}

	public int getPoolSize() {
		return poolSize();
	}

	public int getActiveCount() {
		return activeCount.get();
	}

	public BlockingQueue<Runnable> getQueue() {
		return workQueue;
	}

	/** Throws RejectedExecutionException. */
	public static class AbortPolicy implements RejectedExecutionHandler {
		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
			throw new RejectedExecutionException("Task " + r + " rejected from " + executor);
		}
	}

	/** Drops the task. */
	public static class DiscardPolicy implements RejectedExecutionHandler {
		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
		}
	}

	@Override
	public String toString() {
		return super.toString() + "[pool size = " + getPoolSize() + ", active = " + getActiveCount() + ", queued = "
				+ workQueue.size() + ", core = " + corePoolSize + ", max = " + maximumPoolSize + "]";
	}
}
