/*
 * Creates WebThreads that all share one daemon flag and one dedicated-work flag, and gives each
 * thread a numbered name. The numbers come from a shared counter that starts at 1.
 */
package jeus.servlet.engine;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the WebThreads of a web thread pool, named prefix-1, prefix-2, ...
 */
public class WebThreadPoolThreadFactory implements ThreadFactory {
    private final String namePrefix;
    private final boolean daemon;
    private final boolean hasDedicatedWork;
    /**
     * getAndIncrement hands concurrent callers distinct numbers, so the first thread is prefix-1
     * and the second is prefix-2.
     */
    private final AtomicInteger threadNumber = new AtomicInteger(1);

    public WebThreadPoolThreadFactory(String namePrefix, boolean daemon, boolean hasDedicatedWork) {
        this.namePrefix = namePrefix;
        this.daemon = daemon;
        this.hasDedicatedWork = hasDedicatedWork;
    }

    @Override
    public Thread newThread(Runnable r) {
        WebThread thread = new WebThread(r, namePrefix + "-" + threadNumber.getAndIncrement(), hasDedicatedWork);
        thread.setDaemon(daemon);
        return thread;
    }
}
