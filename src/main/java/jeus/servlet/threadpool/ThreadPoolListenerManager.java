/*
 * Polls a thread pool executor for its pool size, active worker count and stuck worker count, and
 * tells each registered listener how much each count changed since the previous poll.
 * checkThreadPool reads all three counts. The update helpers compute each delta against the stored
 * value and then store the new value. Listeners are called only for counts whose delta is nonzero.
 * The stored counts start at -1, so the first poll only records a baseline and notifies no one.
 */
package jeus.servlet.threadpool;

import java.util.ArrayList;
import java.util.List;

import jeus.util.pool.ThreadPoolExecutor;

/**
 * Manages thread pool listeners and notifies them of changes
 * in the executor's statistics.
 *
 */
public class ThreadPoolListenerManager{
    /**
     * Listeners are notified in the order they were added; the same listener added twice is called
     * twice.
     */
    private List<ThreadPoolListener> listeners = new ArrayList<ThreadPoolListener>();
    private final ThreadPoolExecutor executor;
    /**
     * -1 means no sample has been taken yet; while a stored count is negative its update helper
     * reports a delta of 0.
     */
    private int poolSize = -1;
    private int activeCount = -1;
    private int stuckCount = -1;

    public ThreadPoolListenerManager(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    public void addListener(ThreadPoolListener listener){
        listeners.add(listener);
    }

    public boolean removeListener(ThreadPoolListener listener){
        return listeners.remove(listener);
    }

    /**
     * This method must not be called simultaneously to guarantee that each
     * value is notified just once.
     */
    public void checkThreadPool(){
        boolean poolSizeChanged = false;
        boolean activeCountChanged = false;
        boolean stuckCountChanged = false;
        int intPoolSize = executor.getPoolSize();
        int intActiveCount = executor.getActiveCount();
        int intStuckCount = executor.getStuckWorkersCount();
        // Example: a stored pool size of 5 and a new reading of 8 give a delta of 3, which leads
        // to poolSizeChanged(3, 8).
        int deltaPoolSize = updatePoolSize(intPoolSize);
        if(deltaPoolSize != 0) poolSizeChanged = true;
        int deltaActiveCount = updateActiveCount(intActiveCount);
        if(deltaActiveCount != 0) activeCountChanged = true;
        int deltaStuckCount = updateStuckCount(intStuckCount);
        if(deltaStuckCount != 0) stuckCountChanged = true;

        // All three deltas are computed and stored before any listener runs, and the callbacks
        // then fire in a fixed order: pool size, then active count, then stuck count.
        if(poolSizeChanged) {
            for (ThreadPoolListener l : listeners) {
                l.poolSizeChanged(deltaPoolSize, intPoolSize);
            }
        }
        if(activeCountChanged){
            for (ThreadPoolListener l : listeners) {
                l.activeWorkerChanged(deltaActiveCount, intActiveCount);
            }
        }
        if(stuckCountChanged){
            for (ThreadPoolListener l : listeners) {
                l.stuckWorkerChanged(deltaStuckCount, intStuckCount);
            }
        }
    }

    private int updatePoolSize(int newSize){
        try{
            // The finally block runs after the return value is computed, so the new size is stored
            // on every call, including the first call that returns 0.
            if(poolSize < 0) return 0;
            return newSize - poolSize;
        }finally{
            poolSize = newSize;
        }
    }

    private int updateActiveCount(int newSize) {
        try{
            if(activeCount < 0) return 0;
            return newSize - activeCount;
        }finally{
            activeCount = newSize;
        }
    }

    private int updateStuckCount(int newSize) {
        try{
            if(stuckCount< 0) return 0;
            return newSize - stuckCount;
        }finally{
            stuckCount = newSize;
        }
    }

}
