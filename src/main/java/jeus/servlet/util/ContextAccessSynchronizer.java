package jeus.servlet.util;

import jeus.deploy.deployer.GracefulUndeployer;

/**
 * Counts the accesses to a context (the read side) and lets reload, restart and termination wait
 * for them to end (the write side). Unlike a ReentrantReadWriteLock, an access may end on another
 * thread than the one that began it, as asynchronous requests do. While a writer waits or holds
 * the lock, no new access begins.
 */
public final class ContextAccessSynchronizer {
    private int readers;
    private int waitingWriters;
    private boolean writing;
    private volatile GracefulUndeployer gracefulUndeployer;

    public synchronized boolean tryReadLock() {
        if (writing || waitingWriters > 0) {
            return false;
        }
        readers++;
        return true;
    }

    public synchronized void readLock() {
        boolean interrupted = false;
        while (writing || waitingWriters > 0) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        readers++;
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Ends an access. When the last one ends, a waiting writer goes on, and threads waiting on the
     * monitor of the graceful undeployer of a retiring module (if set) are woken to check again
     * whether the module can be undeployed.
     */
    public void readUnlock() {
        boolean idle;
        synchronized (this) {
            if (readers > 0) {
                readers--;
            }
            idle = readers == 0;
            if (idle) {
                notifyAll();
            }
        }
        GracefulUndeployer undeployer = gracefulUndeployer;
        if (idle && undeployer != null) {
            synchronized (undeployer) {
                undeployer.notifyAll();
            }
        }
    }

    /**
     * Waits up to timeout ms (only tries once when it is 0 or less) until no access and no other
     * writer holds the lock.
     */
    public synchronized boolean tryWriteLock(long timeout) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeout;
        waitingWriters++;
        try {
            while (writing || readers > 0) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                wait(left);
            }
            writing = true;
            return true;
        } finally {
            waitingWriters--;
            notifyAll();
        }
    }

    public synchronized void writeUnlock() {
        writing = false;
        notifyAll();
    }

    public synchronized int getCurrentAccessCount() {
        return readers;
    }

    public void setGracefulUndeployer(GracefulUndeployer gracefulUndeployer) {
        this.gracefulUndeployer = gracefulUndeployer;
    }
}
