/*
 * Base for processors that continue an already accepted request on another thread. request is what
 * the target receives, while originalRequest is the container's own request; setupWebThread binds
 * the running thread to originalRequest, carries over its start time and records the thread name
 * for subclass logging. Lifecycle queries get fixed answers: read succeeded, running, not
 * reconnecting, no address, and no-op terminate and exit callbacks.
 */
package jeus.servlet.engine;

import javax.servlet.ServletRequest;

public abstract class AsyncRequestProcessor implements GeneralRequestProcessor {

    protected final ServletRequest request;
    protected final HttpServletRequestImpl originalRequest;
    protected String threadName;

    public AsyncRequestProcessor(ServletRequest request, HttpServletRequestImpl originalRequest) {
        this.request = request;
        this.originalRequest = originalRequest;
    }

    protected final void setupWebThread(WebThread thread) {
        threadName = thread.getName();
        thread.setCurrentRequest(originalRequest);
        WebThreadStatistic statistic = thread.getStatistic();
        statistic.setStartTime(originalRequest.getStartTime());
    }

    @Override
    public boolean isRequestSuccessfullyRead() {
        return true;
    }

    @Override
    public boolean isReconnecting() {
        return false;
    }

    @Override
    public boolean isRunning() {
        return true;
    }

    @Override
    public void threadExitCallback() {
    }

    @Override
    public void terminate() {
    }

    @Override
    public String getAddress() {
        return null;
    }
}
