/*
 * Counts outcomes of requests with lock-free atomic counters, so request threads can update them
 * concurrently. A successful request adds one to the count, its time to the total and may raise
 * the maximum. A failure only counts. Asynchronous starts are counted apart, and clear zeroes
 * everything.
 */
package jeus.servlet.engine;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Request counters of a context or a servlet: finished and failed requests, processing time of
 * the finished ones, and requests that went asynchronous.
 */
public class WebRequestStatistic {
    private final AtomicLong successfulRequestCount = new AtomicLong();
    private final AtomicLong unsuccessfulRequestCount = new AtomicLong();
    private final AtomicLong totalProcessingTime = new AtomicLong();
    private final AtomicLong maxProcessingTime = new AtomicLong();
    private final AtomicLong asynchronousProcessingCount = new AtomicLong();

    /**
     * Only successful requests add time, so the average is total time divided by the success count
     * alone.
     */
    public void updateSuccessfulRequestStatistic(long processingTime) {
        successfulRequestCount.incrementAndGet();
        totalProcessingTime.addAndGet(processingTime);
        // Keeps the largest time under concurrent updates without a lock: with 120 stored, 80
        // leaves 120 and 150 sets 150.
        maxProcessingTime.accumulateAndGet(processingTime, Math::max);
    }

    public void updateUnsuccessfulRequestStatistic() {
        unsuccessfulRequestCount.incrementAndGet();
    }

    public void incrementAsynchronousProcessingCount() {
        asynchronousProcessingCount.incrementAndGet();
    }

    /**
     * Each counter is reset on its own, so an update racing with clear may leave its count and
     * time only partly zeroed.
     */
    public void clear() {
        successfulRequestCount.set(0);
        unsuccessfulRequestCount.set(0);
        totalProcessingTime.set(0);
        maxProcessingTime.set(0);
        asynchronousProcessingCount.set(0);
    }

    @Override
    public String toString() {
        return "WebRequestStatistic[success=" + successfulRequestCount + ", failure=" + unsuccessfulRequestCount
                + ", totalTime=" + totalProcessingTime + ", maxTime=" + maxProcessingTime
                + ", async=" + asynchronousProcessingCount + "]";
    }
}
