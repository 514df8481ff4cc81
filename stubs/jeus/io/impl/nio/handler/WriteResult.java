// Stand-in for the host's outcome of a stream-handler write.
package jeus.io.impl.nio.handler;

import java.io.IOException;
import java.util.concurrent.Executor;

import jeus.util.handler.CompletionHandler;

/**
 * Completes when every byte of the write went to the network, or fails when the write timed out
 * or the connection closed first. T is the kind of buffer written.
 */
public class WriteResult<T> {
    private final CompletionHandler<Void> handler;
    private final Executor handlerExecutor;
    private boolean done;
    private Throwable failure;

    /** handlerExecutor, when not null, runs the completion handler off the completing thread. */
    WriteResult(CompletionHandler<Void> handler, Executor handlerExecutor) {
        this.handler = handler;
        this.handlerExecutor = handlerExecutor;
    }

    void complete(final Throwable reason) {
        synchronized (this) {
            if (done) {
                return;
            }
            done = true;
            failure = reason;
            notifyAll();
        }
        if (handler != null) {
            Runnable call = () -> {
                if (reason == null) {
                    handler.completed(null);
                } else {
                    handler.failed(reason);
                }
            };
            if (handlerExecutor != null) {
                handlerExecutor.execute(call);
            } else {
                call.run();
            }
        }
    }

    /** Blocks until the write ends; rethrows its failure. */
    public void waitDone() throws IOException {
        Throwable reason;
        synchronized (this) {
            while (!done) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted while waiting for a write", e);
                }
            }
            reason = failure;
        }
        if (reason != null) {
            throw reason instanceof IOException ? (IOException) reason : new IOException(reason);
        }
    }
}
