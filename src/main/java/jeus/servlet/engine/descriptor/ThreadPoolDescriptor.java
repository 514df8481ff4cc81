/*
 * Holds thread pool settings: auto-tuning flag, limit, minimum and maximum thread counts, idle
 * time, queue size, threshold and a thread-state notification descriptor. Most fields are
 * volatile, so a value written by one thread is seen by readers on others. Two setters guard their
 * input, and setMaxThreadNum depends on the minimum already set, so the minimum must be set first.
 */
package jeus.servlet.engine.descriptor;

import java.io.Serializable;

public class ThreadPoolDescriptor implements Serializable {
    private volatile boolean useAutoTuning;
    private volatile int limit;
    private volatile int minThreadNum;
    private volatile int maxThreadNum;
    /**
     * Starts at 300000, and setMaxIdleTime never lets it drop below 1000.
     */
    private volatile long maxIdleTime = 300000;
    /**
     * Starts at -1 until setMaxQueue is called.
     */
    private volatile int maxQueue = -1;
    private int threshold;
    private ThreadStateNotifyDescriptor tsnDesc;
    
    
    public void setUseAutoTuning(boolean useAutoTuning) {
        this.useAutoTuning = useAutoTuning;
    }
    
    public void setMinThreadNum(int num) {
        minThreadNum = num;
    }
    
    public void setMaxThreadNum(int num) {
        // Rejected values leave the old maximum in place without any signal. For example, after
        // setMinThreadNum(10), setMaxThreadNum(5) is ignored and the maximum stays 0.
        if (num < 0 || num < minThreadNum) {
            return;
        }
        maxThreadNum = num;
    }
    
    public void setMaxIdleTime(long time) {
        // Values under 1000 are raised to 1000, so 0 becomes 1000.
        if (time < 1000) {
            time = 1000;
        }
        maxIdleTime = time;
    }
    
    public void setMaxQueue(int queue) {
        this.maxQueue = queue;
    }
    
    public void setThreadStateNotifyDescriptor(ThreadStateNotifyDescriptor desc) {
        tsnDesc = desc;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }

    public boolean getUseAutoTuning() {
        return useAutoTuning;
    }
    
    public int getMinThreadNum() {
        return minThreadNum;
    }
    
    public int getMaxThreadNum() {
        return maxThreadNum;
    }

    public long getMaxIdleTime() {
        return maxIdleTime;
    }

    public int getMaxQueue() {
        return maxQueue;
    }

    public ThreadStateNotifyDescriptor getThreadStateNotifyDescriptor() {
        return tsnDesc;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }
}
