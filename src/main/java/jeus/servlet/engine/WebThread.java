package jeus.servlet.engine;

import jeus.management.j2ee.servlet.ThreadStateInfo;
import jeus.server.ResourceLeakSuspect;

/**
 * Worker thread that records what it is running so monitoring threads can read it. That is why the
 * state fields are volatile.
 */
public class WebThread extends Thread implements ResourceLeakSuspect {
	private final String webThreadName;

	private final WebThreadStatistic statistic;

	private final boolean hasDedicatedWork;

	private volatile GeneralRequestProcessor currentWork;

	private volatile HttpServletRequestImpl currentRequest;

	// This flag is used to check whether ThreadLocal objects created per request are removed or not.
	private volatile boolean neededThreadLocalRemove;

	// whether this thread is regarded as stuck
	private volatile boolean stuck;

	// whether this thread is currently executing requests for reloading web applications
	private volatile boolean reloadingRequester;

	public WebThread(Runnable target, String name, boolean hasDedicatedReadWork) {
		this(null, target, name, hasDedicatedReadWork);
	}

	public WebThread(ThreadGroup group, Runnable target, String name, boolean hasDedicatedReadWork) {
		super(group, target, name);
		this.webThreadName = name;
		this.hasDedicatedWork = hasDedicatedReadWork;
		this.statistic = new WebThreadStatistic(webThreadName);
	}

	////////////////////////// getters and setters

	/**
	 * Returns this thread's name which is assigned at creation.
	 * @return this thread's name.
	 */
	public String getWebThreadName() {
		return webThreadName;
	}

	/**
	 * Returns this thread's statistics.
	 * @return this thread's statistic.
	 */
	public WebThreadStatistic getStatistic() {
		return statistic;
	}

	/**
	 * Sets the request currently being executed by this thread.
	 * @param currentRequest currently executing request
	 */
	public void setCurrentRequest(HttpServletRequestImpl currentRequest) {
		this.currentRequest = currentRequest;
	}

	/**
	 * Returns a subject URI if this thread is currently executing a request.
	 */
	public String getSubject() {
		// Copied to a local, so the null check and the call see the same request even if another
		// thread clears the field in between.
		final HttpServletRequestImpl currentRequest = this.currentRequest;
		
		return (currentRequest != null) ? currentRequest.getRequestURI() : null;
	}

	/**
	 * Sets the work which is currently executed by this thread.
	 * @param work a request processor
	 */
	public void setCurrentWork(GeneralRequestProcessor work) {
		// Writes only on change, which avoids a needless volatile write.
		if (currentWork != work)
			currentWork = work;
	}

	/**
	 * Indicates whether this thread is currently executing a request.
	 * @return true if this thread is active
	 */
	public boolean isActive() {
		final GeneralRequestProcessor currentWork = this.currentWork;

		// A dedicated read work stays assigned while waiting for input, so the thread counts as
		// active only once a request has been read.
		if (hasDedicatedWork) {
			return currentWork != null && currentWork.isRequestSuccessfullyRead();
		} else {
			return currentWork != null;
		}
	}

	/**
	 * Returns ThreadStateInfo object with ThreadState information of this thread.
	 * @param mode a retrieve mode.
	 * @return ThreadStateInfo object
	 */
	public ThreadStateInfo getThreadStateInfo(int mode) {
		ThreadStateInfo threadInfo = new ThreadStateInfo(webThreadName, getId(), mode);
		threadInfo.alive = isAlive();
		long checkTime = 0;

		// Mode 0 fills state fields, mode 1 statistics and mode 2 both. checkTime is taken only in
		// modes 0 and 2, so any other mode reports 0 for it.
		if (mode == 0 || mode == 2) {

			threadInfo.active = isActive();

			// The threadInfo.runningApp value can be changed with meaningless data by asynchronous handling in executing request.
			// So, the currentRequest should be in the local variable.
			final HttpServletRequestImpl currentRequest = this.currentRequest;

			if (threadInfo.active && currentRequest != null) {
				threadInfo.runningApp = currentRequest.getRequestURI();
				threadInfo.qString = currentRequest.getQueryString();
			}

			checkTime = statistic.getStartTime();
			threadInfo.elapsedTime = System.currentTimeMillis() - checkTime;
			threadInfo.blocked = stuck;
			if (hasDedicatedWork) {
				GeneralRequestProcessor currentWork = this.currentWork;
				if (currentWork != null) {
					threadInfo.reconnecting = currentWork.isReconnecting();
					// The address is read only when not reconnecting.
					if (!threadInfo.reconnecting) {
						threadInfo.address = currentWork.getAddress();
					}
				}
			}

		}

		if (mode == 1 || mode == 2) {

			long avgProcTime = 0L;
 
			final int successfulRequestCountsPerMonitoring = statistic.getSumOfSuccessfulRequestCountsPerMonitoring();
			// Averages are skipped when there are no successes, avoiding division by zero. They
			// use integer division, for example 1000 ms over 3 requests gives 333.
			if (successfulRequestCountsPerMonitoring > 0) {
				avgProcTime = statistic.getSumOfSuccessfulProcessingTimePerMonitoring() / successfulRequestCountsPerMonitoring;
			}

			long totalAvgProcTime = 0L;

			final int totalSuccessfulRequestCount = statistic.getTotalSuccessfulRequestCount();
			if (totalSuccessfulRequestCount > 0) {
				totalAvgProcTime = statistic.getTotalSuccessfulRequestProcessingTime() / totalSuccessfulRequestCount;
			}

			threadInfo.requestCount = statistic.getSumOfRequestCountsPerMonitoring();
			threadInfo.successfulRequestCount = successfulRequestCountsPerMonitoring;
			threadInfo.avgProcTime = avgProcTime;
			threadInfo.totalRequestCount = statistic.getTotalRequestCount();
			threadInfo.totalSuccessfulRequestCount = totalSuccessfulRequestCount;
			threadInfo.totalAvgProcTime = totalAvgProcTime;

			threadInfo.totalProcTimePerMonitoring = statistic.getSumOfProcessingTimePerMonitoring();
			threadInfo.totalProcTime = statistic.getTotalRequestProcessingTime();
			threadInfo.totalAsynchronousProcessingCountPerMonitoring = statistic.getSumOfAsynchronousProcessingCountPerMonitoring();
			threadInfo.totalAsynchronousProcessingCount = statistic.getTotalAsynchronousProcessingCount();

			// Reading statistics resets the per-monitoring counters, so callers polling in mode 1
			// or 2 split the counts between them.
			statistic.resetCountersPerMornitoring();
		}

		if (mode == 2 || mode == ThreadStateInfo.GET_ALL2_INFO) {
			threadInfo.checkTime = checkTime;
		}

		return threadInfo;
	}

	public void setIdleStartedTime(long idleStartTime) {
		statistic.setStartTime(idleStartTime);
	}

	public void changeStuckStatus(boolean stuckStatus) {
		boolean currentStatus = stuck;
		if (currentStatus != stuckStatus) {
			stuck = stuckStatus;
		}
	}

	/**
	 * returns whether this WebThread has GeneralRequestProcessor that was dedicated to each thread.
	 *
	 * @return <code>true</code> if this WebThread has dedicated GeneralRequestProcessor
	 */
	public boolean hasDedicatedWork() {
		return hasDedicatedWork;
	}

	public GeneralRequestProcessor getCurrentWork() {
		return currentWork;
	}

	public boolean isNeededThreadLocalRemove() {
		return neededThreadLocalRemove;
	}

	public void setNeededThreadLocalRemove(boolean neededThreadLocalRemove) {
		this.neededThreadLocalRemove = neededThreadLocalRemove;
	}

	public boolean isReloadingRequester() {
		return reloadingRequester;
	}

	public void setReloadingRequester(boolean reloadingRequester) {
		this.reloadingRequester = reloadingRequester;
	}

}
