/*
 * Keeps request counters and processing times for one web thread, in two sets: running totals that
 * are never reset, and per-monitoring sums that resetCountersPerMornitoring sets back to zero.
 * startTime marks when the current processing began, and updateProcessingTime measures from it to
 * the completion time. Callers pass the measured time to the success or failure counter update,
 * which adds it to both sets.
 */
package jeus.servlet.engine;

public class WebThreadStatistic {
	private final String threadName;
	/**
	 * Duration of the last completed processing, set by updateProcessingTime and zeroed by
	 * initializeProcessingTime.
	 */
	private long processingTime;
	/**
	 * Creation time by default; setStartTime moves it to the start of new work, and every
	 * elapsed-time calculation here is measured from it.
	 */
	private volatile long startTime;
	private volatile long lastCompletionTime;
	/**
	 * The totals in this group and the asynchronous total grow for the life of the object and are
	 * never reset.
	 */
	private volatile long totalUnsuccessfulRequestProcessingTime;
	private volatile long totalSuccessfulRequestProcessingTime;
	private volatile int totalUnsuccessfulRequestCount;
	private volatile int totalSuccessfulRequestCount;
	/**
	 * The per-monitoring sums in this group are zeroed together by resetCountersPerMornitoring.
	 */
	private volatile long sumOfSuccessfulProcessingTimePerMonitoring;
	private volatile long sumOfUnsuccessfulProcessingTimePerMonitoring;
	private volatile int sumOfSuccessfulRequestCountsPerMonitoring;
	private volatile int sumOfUnsuccessfulRequestCountsPerMonitoring;
	private volatile int sumOfAsynchronousProcessingCountPerMonitoring;
	private volatile int totalAsynchronousProcessingCount;

	public WebThreadStatistic(String threadName) {
		this(threadName, System.currentTimeMillis());
	}
		
	public WebThreadStatistic(String threadName, long startTime) {
		this.threadName = threadName;
		this.startTime = startTime;
	}

	/**
	 * Elapsed time of work still in progress; for example, a start at 1000 read at 1250 gives 250.
	 */
	public long getProcessingTimeNow() {
		return (System.currentTimeMillis() - this.startTime);
	}
	
	/**
	 * Returns the completion timestamp, not the duration; for example, a start at 1000 finishing
	 * at 1400 stores 400 as processingTime and returns 1400.
	 */
	public long updateProcessingTime() {
		long lastCompletionTime = System.currentTimeMillis();
		long processingTime = lastCompletionTime - this.startTime;
		
		this.lastCompletionTime = lastCompletionTime;
		this.processingTime = processingTime;
		return lastCompletionTime;
	}
	
	/**
	 * Each call adds one request and the given time to both the per-monitoring and the total
	 * counters.
	 */
	public void updateCountersForSuccessfulRequest(long processingTime) {
		this.sumOfSuccessfulRequestCountsPerMonitoring++; 
		this.sumOfSuccessfulProcessingTimePerMonitoring = this.sumOfSuccessfulProcessingTimePerMonitoring + processingTime;
		this.totalSuccessfulRequestCount++;
		this.totalSuccessfulRequestProcessingTime = this.totalSuccessfulRequestProcessingTime + processingTime;
	}
	
	public void updateCountersForUnsuccessfulRequest(long processingTime) {
		this.sumOfUnsuccessfulRequestCountsPerMonitoring++;
		this.sumOfUnsuccessfulProcessingTimePerMonitoring = this.sumOfUnsuccessfulProcessingTimePerMonitoring + processingTime;
		this.totalUnsuccessfulRequestCount++;
		this.totalUnsuccessfulRequestProcessingTime = this.totalUnsuccessfulRequestProcessingTime + processingTime;		
	}

	/**
	 * Only the per-monitoring sums are cleared; the totals and processingTime keep their values.
	 */
	public void resetCountersPerMornitoring() {
		this.sumOfSuccessfulRequestCountsPerMonitoring = 0;
		this.sumOfUnsuccessfulRequestCountsPerMonitoring = 0;
		this.sumOfSuccessfulProcessingTimePerMonitoring =0;
		this.sumOfUnsuccessfulProcessingTimePerMonitoring = 0;
		this.sumOfAsynchronousProcessingCountPerMonitoring = 0;
	}

	public long getTotalRequestProcessingTime() {
		return this.totalSuccessfulRequestProcessingTime+this.totalUnsuccessfulRequestProcessingTime;
	}
	
	public int getSumOfRequestCountsPerMonitoring(){
		return this.sumOfSuccessfulRequestCountsPerMonitoring+this.sumOfUnsuccessfulRequestCountsPerMonitoring;
	}

	public long getTotalSuccessfulRequestProcessingTime() {
		return totalSuccessfulRequestProcessingTime;
	}
	
	public int getTotalSuccessfulRequestCount() {
		return totalSuccessfulRequestCount;
	}

	public long getSumOfSuccessfulProcessingTimePerMonitoring() {
		return sumOfSuccessfulProcessingTimePerMonitoring;
	}

	public int getSumOfSuccessfulRequestCountsPerMonitoring() {
		return sumOfSuccessfulRequestCountsPerMonitoring;
	}
	
	public String getThreadName() {
		return threadName;
	}
	
	public int getTotalRequestCount() {
		return this.totalSuccessfulRequestCount+this.totalUnsuccessfulRequestCount;
	}
	
	public long getSumOfProcessingTimePerMonitoring() {
		return this.sumOfSuccessfulProcessingTimePerMonitoring+this.sumOfUnsuccessfulProcessingTimePerMonitoring;
	}
	
	public long getProcessingTime() {
		return processingTime;
	}
	
	public void initializeProcessingTime() {
	    this.processingTime = 0L;
	}

	public long getStartTime() {
		return startTime;
	}
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}	
	
	/**
	 * Counts one asynchronous processing in both the current monitoring window and the running
	 * total.
	 */
	public void updateAsynchronousProcessingCount() {
		sumOfAsynchronousProcessingCountPerMonitoring++;
		totalAsynchronousProcessingCount++;
	}
	
	public int getSumOfAsynchronousProcessingCountPerMonitoring() {
		return sumOfAsynchronousProcessingCountPerMonitoring;
	}
	
	public int getTotalAsynchronousProcessingCount() {
		return totalAsynchronousProcessingCount;
	}
}
