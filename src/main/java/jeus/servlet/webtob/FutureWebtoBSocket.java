/*
 * A Future that hands out one socket taken from a shared blocking queue. The first successful get
 * removes an item and caches it, and later gets return the cached item. cancel only sets a flag
 * that makes later get calls throw CancellationException; it does not interrupt a caller already
 * blocked in take or poll.
 */
package jeus.servlet.webtob;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FutureWebtoBSocket implements Future<WebtoBSocket> {

    private volatile boolean done;

    private volatile boolean cancel;

    private WebtoBSocket item;

    private final BlockingQueue<WebtoBSocket> queue;

    public FutureWebtoBSocket(final BlockingQueue<WebtoBSocket> queue) {
        this.queue = queue;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Once a socket has been taken, cancel returns false and leaves the state unchanged.
        if (this.done == true) {
            return false;
        }

        this.cancel = true;
        return true;
    }

    @Override
    public boolean isCancelled() {
        return this.cancel;
    }

    @Override
    public boolean isDone() {
        return this.done;
    }

    @Override
    public WebtoBSocket get() throws InterruptedException, ExecutionException {
        if (this.cancel == true) {
            throw new CancellationException();
        }

        if (this.done == true) {
            return this.item;
        }

        this.item = queue.take();
        this.done = true;
        return this.item;
    }

    @Override
    public WebtoBSocket get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (this.cancel == true) {
            throw new CancellationException();
        }

        if (this.done == true) {
            return this.item;
        }

        this.item = queue.poll(timeout, unit);
        // poll returns null when the wait ends with the queue still empty. done stays false, so a
        // later get can try again.
        if (this.item == null) {
            throw new TimeoutException();
        }

        this.done = true;
        return this.item;
    }
}
