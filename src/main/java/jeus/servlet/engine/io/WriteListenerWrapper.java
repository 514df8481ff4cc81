/*
 * Runs a servlet WriteListener's callbacks on an executor instead of the calling thread.
 * onWritePossible resubmits one shared task each time, while onError keeps the first throwable,
 * submits a separate error task and ignores later calls. Each task locks the shared task object
 * and switches to the web application's context around the callback, so callbacks run one at a
 * time and the context is restored afterwards. Anything the listener throws is logged and not
 * passed back to the caller.
 */
package jeus.servlet.engine.io;

import java.io.IOException;
import java.util.concurrent.Executor;

import javax.servlet.WriteListener;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.GeneralRequestProcessor;
import jeus.servlet.loader.ContextLoader;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.logging.JeusLogger;

/**
 * This class wraps a WriteListener to guarantee the onError() method is invoked only once.
 */
public class WriteListenerWrapper implements WriteListener {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.response");
    private final WriteListener original;
    private final ContextLoader contextLoader;
    private final Executor executor;
    /**
     * Set by the first onError call; later calls return early and never reach the listener.
     */
    private boolean onErrorCalled;
    /**
     * One processor is shared by every write-possible event. run() synchronizes on it, so
     * listener callbacks never overlap.
     */
    private final EventProcessor processor = new EventProcessor(NIO_EVENT_WRITE_POSSIBLE);

    /**
     * Event type codes: run treats any value other than NIO_EVENT_WRITE_POSSIBLE as an error
     * event.
     */
    public static final int NIO_EVENT_WRITE_POSSIBLE = 0;
    public static final int NIO_EVENT_ERROR = 1;
    /**
     * Written by onError before the error task is submitted; the error task passes it to the
     * listener.
     */
    private Throwable throwable;

    WriteListenerWrapper(WriteListener original, Executor executor, ContextLoader contextLoader) {
        this.original = original;
        this.executor = executor;
        this.contextLoader = contextLoader;
    }

    @Override
    public void onWritePossible() throws IOException {
        executor.execute(processor);
    }

    @Override
    public void onError(Throwable t) {
        if (onErrorCalled) {
            return;
        }

        onErrorCalled = true;

        throwable = t;
        // A fresh task carries the error type, but it still locks the shared processor, so it
        // waits for any write-possible callback that is already running.
        executor.execute(new EventProcessor(NIO_EVENT_ERROR));
    }

    @Override
    public String toString() {
        return original.toString();
    }

    private class EventProcessor implements Runnable, GeneralRequestProcessor {
        private final int eventType;

        EventProcessor(int eventType) {
            this.eventType = eventType;
        }

        @Override
        public void run() {
            synchronized (processor) {
                // Paired with postContextSwitch in finally, so the switch is undone even when the
                // listener throws.
                WebAppContextSwitch.preContextSwitch(contextLoader);
                try {
                    switch (eventType) {
                        case NIO_EVENT_WRITE_POSSIBLE:
                            if (logger.isLoggable(JeusMessage_WebContainer2._3077_LEVEL)) {
                                logger.log(
                                        JeusMessage_WebContainer2._3077_LEVEL,
                                        JeusMessage_WebContainer2._3077,
                                        original.getClass(),
                                        original.hashCode());
                            }
                            original.onWritePossible();
                            break;

                        default:
                            if (logger.isLoggable(JeusMessage_WebContainer2._3078_LEVEL)) {
                                logger.log(
                                        JeusMessage_WebContainer2._3078_LEVEL,
                                        JeusMessage_WebContainer2._3078,
                                        original.getClass(),
                                        original.hashCode());
                            }
                            original.onError(throwable);
                            break;
                    }
                } catch (Throwable th) {
                    // Throwables from the listener, including an IOException from onWritePossible,
                    // end here and are only logged, so the executor thread never sees them.
                    if (logger.isLoggable(JeusMessage_WebContainer2._3066_LEVEL)) {
                        logger.log(
                                JeusMessage_WebContainer2._3066_LEVEL,
                                JeusMessage_WebContainer2._3066,
                                original.getClass(),
                                th);
                    }
                } finally {
                    WebAppContextSwitch.postContextSwitch();
                }
            }
        }

        /**
         * Fixed answers for the GeneralRequestProcessor contract: the task always reports a
         * successfully read request, running and not reconnecting, with no address, and its exit
         * and terminate hooks do nothing.
         */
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
        public void threadExitCallback() { }

        @Override
        public void terminate() { }

        @Override
        public String getAddress() {
            return null;
        }
    }
}
