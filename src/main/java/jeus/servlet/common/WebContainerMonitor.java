package jeus.servlet.common;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jeus.servlet.engine.descriptor.ContainerMonitorDescriptor;
import jeus.servlet.loader.ClassLoaderManager;

/**
 * Runs the container's periodic checks on one daemon thread: the thread pools, the session
 * timeouts and the class reloading, each at the period (ms) of the monitor descriptor. A period
 * of 0 or less turns that check off.
 */
class WebContainerMonitor {
    private final WebContainerManager manager;
    private final ContainerMonitorDescriptor descriptor;
    private final Monitor threadPoolMonitor;
    private final Monitor sessionMonitor;
    private final Monitor classLoaderMonitor;
    private ScheduledThreadPoolExecutor executor;

    WebContainerMonitor(WebContainerManager manager, ContainerMonitorDescriptor descriptor,
            ClassLoaderManager classLoaderManager) {
        this.manager = manager;
        this.descriptor = descriptor;
        this.threadPoolMonitor = new ThreadPoolMonitor(manager);
        this.sessionMonitor = new SessionMonitor();
        this.classLoaderMonitor = classLoaderManager;
    }

    /**
     * Starts the checks, or restarts them with the periods the descriptor has now.
     */
    synchronized void startMonitor() {
        stopMonitor();
        executor = new ScheduledThreadPoolExecutor(1, r -> {
            Thread thread = new Thread(r, "WebContainerMonitor");
            thread.setDaemon(true);
            return thread;
        });
        schedule(threadPoolMonitor, descriptor.getThreadPoolCheckPeriod());
        schedule(sessionMonitor, descriptor.getSessionCheckPeriod());
        schedule(classLoaderMonitor, descriptor.getServletReloadCheckPeriod());
    }

    private void schedule(Monitor monitor, long period) {
        if (monitor != null && period > 0) {
            executor.scheduleWithFixedDelay(() -> monitor.run(manager), period, period, TimeUnit.MILLISECONDS);
        }
    }

    synchronized void stopMonitor() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }
}
