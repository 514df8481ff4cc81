/*
 * Runs web requests on a pool whose threads are WebThread instances and whose workers are
 * WebRequestWorker, so the hooks below can track per-thread work. Before each task the executor
 * records the request processor as the thread's current work, unwrapping the wrapper that
 * newTaskFor adds, and clears leftover thread locals when the thread asks for it. After each task
 * it clears the current request, and it clears the current work unless the thread has dedicated
 * work. A worker with dedicated work gets that same processor back from getTask for as long as it
 * is running, instead of taking from the shared queue. checkDump writes a thread dump when the
 * pool grows past a configured size, at most once per interval.
 */
package jeus.servlet.engine;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import jeus.servlet.ServletLoggers;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.CUtility;
import jeus.util.RejectedExecutionHandler;
import jeus.util.logging.JeusLogger;
import jeus.util.pool.StuckThreadHandlingActionType;
import jeus.util.pool.ThreadLocalLeakPreventer;
import jeus.util.pool.ThreadPoolExecutor;
import jeus.util.pool.Warning;

public class WebThreadPoolExecutor extends ThreadPoolExecutor {
	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.threadpool");

	/**
	 * Set through setThreadPoolManager; workerExitCallback uses it to deregister a dedicated
	 * processor, and does nothing there while it is null.
	 */
	private ThreadPoolManager manager;
	
	public WebThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
			BlockingQueue<Runnable> workQueue, WebThreadPoolThreadFactory threadFactory) {
		// keepAliveTime is always taken as milliseconds by every constructor here.
		super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, workQueue, threadFactory);
	}

	public WebThreadPoolExecutor(int corePoolSize,
			int maximumPoolSize,
			long keepAliveTime,
	        BlockingQueue<Runnable> workQueue,
	        WebThreadPoolThreadFactory threadFactory,
	        RejectedExecutionHandler handler) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, workQueue, threadFactory,
				handler);
	}

	/**
	 * Creates a new ThreadPool Object for StuckThreadDetection
	 * 
	 * @param corePoolSize
	 *            the number of threads to keep in the pool
	 * @param maximumPoolSize
	 *            the maximum number of threads to allow in the pool.
	 * @param keepAliveTime
	 *            the keep-alive time of excess idle threads, in milliseconds
	 * @param workQueue
	 *            the queue to use for holding tasks before they are executed.
	 * @param threadFactory
	 *            the factory to use when the executor creates a new thread.
	 * @param handler
	 *            the handler to use when execution is rejected
	 * @param maxStuckThreadTime
	 *            It means that a thread has been working for at least this
	 *            amount of time
	 * @param stuckThreadHandlingAction
	 * 			  Action object to do in the stucked thread
	 * @param stuckThreadCheckPeriod
	 *            The period for check the stucked thread
	 */
	public WebThreadPoolExecutor(int corePoolSize,
			int maximumPoolSize,
			long keepAliveTime,
	        BlockingQueue<Runnable> workQueue,
	        WebThreadPoolThreadFactory threadFactory,
	        RejectedExecutionHandler handler,
	        long maxStuckThreadTime,
	        StuckThreadHandlingActionType stuckThreadHandlingAction,
	        long stuckThreadCheckPeriod ) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, workQueue, threadFactory,
				handler, maxStuckThreadTime, stuckThreadHandlingAction, stuckThreadCheckPeriod);
	}

	public WebThreadPoolExecutor(int corePoolSize,
			int maximumPoolSize,
			long keepAliveTime,
	        BlockingQueue<Runnable> workQueue,
	        WebThreadPoolThreadFactory threadFactory,
	        RejectedExecutionHandler handler,
	        long maxStuckThreadTime,
	        StuckThreadHandlingActionType stuckThreadHandlingAction,
	        long stuckThreadCheckPeriod,
	        Warning userWarningclass) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, workQueue, threadFactory,
				handler, maxStuckThreadTime, stuckThreadHandlingAction, stuckThreadCheckPeriod, userWarningclass);
	}

	public void setThreadPoolManager(ThreadPoolManager manager) {
		this.manager = manager;
	}

	public ThreadPoolManager getThreadPoolManager() {
		return manager;
	}

	/**
	 * getTask and the other hooks cast workers to WebRequestWorker, so this override must keep
	 * producing that type.
	 */
	protected Worker createWorker(Runnable firstTask) {
		return new WebRequestWorker(firstTask);
	}

	protected void beforeGettingTask(Thread t) {
		// The cast assumes the thread factory creates WebThread instances; any other thread type
		// fails here with ClassCastException.
		WebThread webThread = (WebThread)t;

		webThread.setIdleStartedTime(System.currentTimeMillis());
	}

	/**
	 * The default of 0 turns thread dumps off, because checkDump requires a positive boundary.
	 */
	private static final Integer MAKE_THREAD_DUMP_BOUNDARY_SIZE = Integer.getInteger("jeus.servlet.makeThreadDumpBoundarySize", 0);
	/**
	 * Minimum gap between two dumps, in seconds; checkDump multiplies it by 1000, so the default
	 * 300 becomes 300000 ms.
	 */
	private static final Integer MAKE_THREAD_DUMP_INTERVAL_SECOND = Integer.getInteger("jeus.servlet.makeThreadDumpIntervalSecond", 300);
	
	@Override
	protected Runnable getTask(Worker worker) {
		WebRequestWorker webRequestWorker = (WebRequestWorker)worker;
		
		GeneralRequestProcessor work = webRequestWorker.getDedicatedWork();
		// A thread with dedicated work never takes a task from the queue: it reruns its own
		// processor while isRunning is true, and returns null once the processor has stopped.
		if(work != null) {
			return work.isRunning()? work: null;
		}
		
		return super.getTask(worker);
	}
	
	/**
	 * Starts at 0, so the first check that finds the pool over the boundary dumps immediately.
	 */
	private volatile long lastDumpTime;
	
	protected void checkDump(int poolSize, int corePoolSize, int maxPoolSize) {
		// Example: with a boundary of 50, a pool of 51 threads qualifies and a pool of exactly 50
		// does not.
		if( (MAKE_THREAD_DUMP_BOUNDARY_SIZE > 0) && MAKE_THREAD_DUMP_BOUNDARY_SIZE < poolSize) {
			//Current Thread Dump
			if((lastDumpTime + (MAKE_THREAD_DUMP_INTERVAL_SECOND * 1000)) < System.currentTimeMillis()) {
				logger.log(Level.WARNING, "[WEB-DUMP] Make thread dump for this server (PID: "+ CUtility.thisProcessPID + 
						", because worker thread pool size is over Boundry size(size: "+ MAKE_THREAD_DUMP_BOUNDARY_SIZE +" )" );
				
				CUtility.dumpThreadStack(CUtility.thisProcessPID);
				lastDumpTime = System.currentTimeMillis();
			}
		}
	}
	
	protected void beforeExecute(Thread t, Runnable r) {
		WebThread webThread = (WebThread)t;
		
		// Tasks sent through submit arrive wrapped by newTaskFor, so the processor is taken from
		// the wrapper; any other runnable must itself be a GeneralRequestProcessor, or the cast
		// throws.
		if(r instanceof WebFutureTask) {
			Runnable original = ((WebFutureTask<?>)r).getOriginal();
			webThread.setCurrentWork((GeneralRequestProcessor)original);
		} else {
			webThread.setCurrentWork((GeneralRequestProcessor)r);
		}

		if (webThread.isNeededThreadLocalRemove()) {
			// Thread locals whose classes start with these prefixes are kept; all other thread
			// locals on the thread are cleared.
			final String[] exceptionalClasses = 
					new String[]{"java.", "javax.", "jeus.", "sun.nio.ch.Util"};
			// The clearing runs inside doPrivileged, so it uses this code's own permissions rather
			// than those of its callers.
			AccessController.doPrivileged(new PrivilegedAction<Object>() {
				@Override
				public Object run() {
					ThreadLocalLeakPreventer.clearThreadLocal(t, exceptionalClasses);
					return null;
				}
			});
			// Resetting the flag means the clearing runs only once, until something requests it
			// again.
			webThread.setNeededThreadLocalRemove(false);
		}
	}

	protected void afterExecute(Runnable r, Throwable t) {
		WebThread webThread = (WebThread)Thread.currentThread();
		
		// Dedicated threads keep their current work, because getDedicatedWork reads it back on the
		// next getTask; clearing it would send the thread to the shared queue.
		if( !webThread.hasDedicatedWork() ) {
			webThread.setCurrentWork(null);
		}
		webThread.setCurrentRequest(null);
	}

	@Override
	protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
		// The future behaviour comes entirely from the superclass task; the wrapper only adds the
		// original runnable so beforeExecute can find the processor.
		RunnableFuture<T> runnableFuture = super.newTaskFor(runnable, value);
		return new WebFutureTask<T>(runnable, runnableFuture); 
	}
	
	/**
	 * Forwards every Future method to the wrapped task and keeps the submitted runnable for
	 * getOriginal.
	 */
	private final class WebFutureTask<V> implements RunnableFuture<V> {
		private final Runnable original;
		private final RunnableFuture<V> runnableFuture;
		
		WebFutureTask(Runnable original, RunnableFuture<V> runnableFuture) {
			this.original = original;
			this.runnableFuture = runnableFuture;
		}
		
		@Override
		public void run() {
			runnableFuture.run();
		}
	
		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			return runnableFuture.cancel(mayInterruptIfRunning);
		}
	
		@Override
		public boolean isCancelled() {
			return runnableFuture.isCancelled();
		}
	
		@Override
		public boolean isDone() {
			return runnableFuture.isDone();
		}
	
		@Override
		public V get() throws InterruptedException, ExecutionException {
			return runnableFuture.get();
		}
	
		@Override
		public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
			return runnableFuture.get(timeout, unit);
		}
	
		public Runnable getOriginal() {
			return original;
		}
	}
	
	public final class WebRequestWorker extends Worker {
		WebRequestWorker(Runnable firstTask) {
			super(WebThreadPoolExecutor.this, firstTask);
		}

		/**
		 * Returns the thread's current work only when it is flagged as dedicated, and null
		 * otherwise.
		 */
		GeneralRequestProcessor getDedicatedWork() {
			WebThread webThread = (WebThread)thread;
			if(webThread.hasDedicatedWork()) {
				return webThread.getCurrentWork();	
			}
			return null;
		}
		
		protected void interruptIfIdle() {
			// Only idle workers are interrupted, and a worker never interrupts its own thread;
			// idle here follows the stricter isActive override below.
			if ( !isActive() && thread != Thread.currentThread() ) {
				thread.interrupt();
			}
		}
		
		protected void workerExitCallback() {
			WebThread webThread = (WebThread)thread;
			
			// afterExecute clears the current work of threads without dedicated work, so here it
			// is the dedicated processor or a task that was still set when the thread exited.
			final GeneralRequestProcessor permanentWork = webThread.getCurrentWork();
			if(permanentWork != null) {
				// Thread Exit Callback
				permanentWork.threadExitCallback();
				
				final ThreadPoolManager manager = WebThreadPoolExecutor.this.getThreadPoolManager();
				if(manager != null) {
					manager.removeRequestProcessor(permanentWork);	
				}
			}
			
			if (logger.isLoggable(JeusMessage_WebContainer2._3324_LEVEL)) 
				logger.log(JeusMessage_WebContainer2._3324_LEVEL, JeusMessage_WebContainer2._3324, webThread.getWebThreadName());
		}
		
		@Override
		public long getBeginningTime() {
			WebThread webThread = (WebThread)thread;
			// A dedicated thread keeps the same processor for a long time, so while it is active
			// its stuck age is measured from the statistic start time rather than from the
			// worker's own beginning time.
			if(webThread.hasDedicatedWork() && webThread.isActive()) { // stuck check
				return webThread.getStatistic().getStartTime();
			}
			return super.getBeginningTime();
		}
		
		@Override
		protected boolean isActive() {
			// A worker counts as active only when both the base worker state and the WebThread
			// report it active.
			return super.isActive() && ( (WebThread)thread).isActive();
		}
		
		protected void changeStuckStatus(boolean stuck) { 
			((WebThread)thread).changeStuckStatus(stuck);
		}
	}
}
