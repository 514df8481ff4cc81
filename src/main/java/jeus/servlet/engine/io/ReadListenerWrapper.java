/*
 * Wraps an application's ReadListener so that each callback runs in the web application's context,
 * either on the given executor or, when none is given, on the calling thread. Every callback
 * becomes an EventProcessor whose run holds the lock of the single processor object, so callbacks
 * run one at a time even on a multi-threaded executor. onAllDataRead and onError are guarded by
 * flags that make repeated calls after the first return early. An exception from a data callback
 * is turned into an onError call on the wrapped listener.
 */
package jeus.servlet.engine.io;

import java.io.IOException;
import java.util.concurrent.Executor;

import javax.servlet.ReadListener;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.GeneralRequestProcessor;
import jeus.servlet.engine.ServletSocket;
import jeus.servlet.loader.ContextLoader;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.logging.JeusLogger;

public class ReadListenerWrapper implements ReadListener {
    private final static JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.request");

    private final ReadListener original;
    private final ServletSocket servletSocket;
    private final ContextLoader contextLoader;
    private final Executor executor;

    /**
     * Set before dispatch so repeated notifications return early; onErrorCalled is also set when a
     * failing callback is turned into onError.
     */
    private volatile boolean onAllDataReadCalled;
    private volatile boolean onErrorCalled;
    /**
     * Shared lock for all event processors; run() synchronizes on it, so listener callbacks never
     * run concurrently.
     */
    private final EventProcessor processor = new EventProcessor(NIO_EVENT_DATA_AVAILABLE);

    public static final int NIO_EVENT_DATA_AVAILABLE = 0;
    public static final int NIO_EVENT_ALL_DATA_READ = 1;
    public static final int NIO_EVENT_ERROR = 2;
    /**
     * Passed to the error callback; written just before the error event is dispatched or inside
     * the locked handler.
     */
    private Throwable throwable;

    ReadListenerWrapper(ReadListener original, ServletSocket servletSocket, Executor executor, ContextLoader contextLoader) {
        this.original = original;
        this.servletSocket = servletSocket;
        this.executor = executor;
        this.contextLoader = contextLoader;
    }

    @Override
    public void onDataAvailable() throws IOException {
        execute(new EventProcessor(NIO_EVENT_DATA_AVAILABLE));
    }

    @Override
    public void onAllDataRead() throws IOException {
        if (onAllDataReadCalled) {
            return;
        }

        onAllDataReadCalled = true;
        execute(new EventProcessor(NIO_EVENT_ALL_DATA_READ));
    }

    @Override
    public void onError(Throwable t) {
        if (onErrorCalled) {
            return;
        }

        onErrorCalled = true;
        this.throwable = t;
        execute(new EventProcessor(NIO_EVENT_ERROR));
    }

    /**
     * With no executor the callback runs synchronously on the notifying thread; exceptions are
     * still caught inside run.
     */
    private void execute(EventProcessor eventProcessor) {
        if (executor != null) {
            executor.execute(eventProcessor);
        } else {
            eventProcessor.run();
        }
    }

    private class EventProcessor implements Runnable, GeneralRequestProcessor {
        private final int type;

        EventProcessor(int type) {
            this.type = type;
        }

        @Override
        public void run() {
            // Locks the shared processor rather than this, since every event has its own
            // EventProcessor instance.
            synchronized (processor) {
                // The context is switched for the listener call and restored in finally, even when
                // the callback throws.
                WebAppContextSwitch.preContextSwitch(contextLoader);
                try {
                    switch (type) {
                        case NIO_EVENT_DATA_AVAILABLE:
                            if (logger.isLoggable(JeusMessage_WebContainer2._3074_LEVEL)) {
                                logger.log(JeusMessage_WebContainer2._3074_LEVEL, JeusMessage_WebContainer2._3074, original.getClass(),
                                        servletSocket);
                            }
                            original.onDataAvailable();
                            break;
                        case NIO_EVENT_ALL_DATA_READ:
                            if (logger.isLoggable(JeusMessage_WebContainer2._3075_LEVEL)) {
                                logger.log(JeusMessage_WebContainer2._3075_LEVEL, JeusMessage_WebContainer2._3075, original.getClass(),
                                        servletSocket);
                            }
                            original.onAllDataRead();
                            break;
                        default:
                            if (logger.isLoggable(JeusMessage_WebContainer2._3076_LEVEL)) {
                                logger.log(JeusMessage_WebContainer2._3076_LEVEL, JeusMessage_WebContainer2._3076, original.getClass(),
                                        servletSocket);
                            }
                            original.onError(throwable);
                            break;
                    }
                } catch (Throwable th) {
                    if (logger.isLoggable(JeusMessage_WebContainer2._3064_LEVEL)) {
                        logger.log(JeusMessage_WebContainer2._3064_LEVEL, JeusMessage_WebContainer2._3064, original.getClass(), th);
                    }
                    // A failing data or all-data-read callback is reported to onError unless an
                    // error was already delivered; a failing onError is only logged, so an error
                    // is never fed back into itself.
                    if (type != NIO_EVENT_ERROR && !onErrorCalled) {
                        onErrorCalled = true;
                        throwable = th;
                        try {
                            original.onError(th);
                        } catch (Throwable t) {
                            if (logger.isLoggable(JeusMessage_WebContainer2._3064_LEVEL)) {
                                logger.log(JeusMessage_WebContainer2._3064_LEVEL, JeusMessage_WebContainer2._3064, original.getClass(), t);
                            }
                        }
                    }
                } finally {
                    WebAppContextSwitch.postContextSwitch();
                }
            }
        }

        /**
         * Fixed answers for the request-processor contract; threadExitCallback and terminate do
         * nothing.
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
}
