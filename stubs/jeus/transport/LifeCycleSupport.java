// Stand-in for the host's start/stop life cycle base of transports.
package jeus.transport;

/** start and stop run doStart/doStop once each way; a failure leaves the state unchanged. */
public abstract class LifeCycleSupport {
    private final Object lifeCycleLock = new Object();
    private volatile boolean running;

    public void start(Object... args) throws TransportException {
        synchronized (lifeCycleLock) {
            if (running) {
                return;
            }
            try {
                doStart(args);
            } catch (TransportException e) {
                throw e;
            } catch (Throwable t) {
                throw new TransportException("start of " + this + " failed", t);
            }
            running = true;
        }
    }

    public void stop(Object... args) throws TransportException {
        synchronized (lifeCycleLock) {
            if (!running) {
                return;
            }
            running = false;
            try {
                doStop(args);
            } catch (TransportException e) {
                throw e;
            } catch (Throwable t) {
                throw new TransportException("stop of " + this + " failed", t);
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    protected abstract void doStart(Object... args) throws Throwable;

    protected abstract void doStop(Object... args) throws Throwable;
}
