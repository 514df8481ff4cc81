// Stand-in for the host's selector thread, on java.nio.channels.Selector.
package jeus.io.impl.nio;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import jeus.io.Selector;
import jeus.io.handler.StreamHandler;
import jeus.io.impl.nio.handler.NIOStreamHandler;

/**
 * One thread that selects for its stream handlers, runs their read and write events and tasks
 * handed to it, and checks idle and write timeouts about once a second. Handlers start with the
 * selector's default idle timeout (0: none).
 */
public class NIOSelector extends Thread implements Selector {
    private static final Logger logger = Logger.getLogger("jeus.io");

    /** Runs write-event listeners and asynchronous write completions off the selector threads. */
    public static final ExecutorService EVENT_EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "jeus.io-event");
        t.setDaemon(true);
        return t;
    });

    private final java.nio.channels.Selector selector;
    private final long selectTimeout;
    private final long defaultIdleTimeout;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Set<NIOStreamHandler> handlers = ConcurrentHashMap.newKeySet();
    private volatile boolean running = true;

    public NIOSelector(String name, long selectTimeout, long defaultIdleTimeout) throws IOException {
        super(name);
        setDaemon(true);
        this.selector = java.nio.channels.Selector.open();
        this.selectTimeout = selectTimeout <= 0 ? 1000 : Math.min(selectTimeout, 1000);
        this.defaultIdleTimeout = defaultIdleTimeout;
    }

    public long getDefaultIdleTimeout() {
        return defaultIdleTimeout;
    }

    public java.nio.channels.Selector getJavaSelector() {
        return selector;
    }

    public boolean inSelectorThread() {
        return Thread.currentThread() == this;
    }

    /** Runs the task on this thread: now when called from it, else at the next wake-up. */
    public void execute(Runnable task) {
        if (inSelectorThread()) {
            task.run();
        } else {
            tasks.add(task);
            selector.wakeup();
        }
    }

    /** Queues the task behind the current event even when called from this thread. */
    public void executeLater(Runnable task) {
        tasks.add(task);
        selector.wakeup();
    }

    public void wakeupSelector() {
        selector.wakeup();
    }

    public void addHandler(NIOStreamHandler handler) {
        handlers.add(handler);
    }

    public void removeHandler(NIOStreamHandler handler) {
        handlers.remove(handler);
    }

    @Override
    public void updateTimeoutOfStreamHandler(StreamHandler handler, long timeout) {
        ((NIOStreamHandler) handler).setIdleTimeout(timeout);
    }

    @Override
    public void removeStreamHandlerFromTimeoutCheckList(StreamHandler handler) {
        ((NIOStreamHandler) handler).setIdleTimeout(0);
    }

    /** Ends the thread; it closes every handler still served. */
    public void shutdown() {
        running = false;
        selector.wakeup();
    }

    @Override
    public void run() {
        long nextCheck = System.currentTimeMillis() + selectTimeout;
        try {
            while (running) {
                selector.select(selectTimeout);
                Runnable task;
                while ((task = tasks.poll()) != null) {
                    runSafely(task);
                }
                Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                while (it.hasNext()) {
                    SelectionKey key = it.next();
                    it.remove();
                    Object att = key.attachment();
                    if (att instanceof NIOStreamHandler && key.isValid()) {
                        NIOStreamHandler handler = (NIOStreamHandler) att;
                        try {
                            int ready = key.readyOps();
                            if ((ready & SelectionKey.OP_WRITE) != 0) {
                                handler.onWritable();
                            }
                            if ((ready & SelectionKey.OP_READ) != 0) {
                                handler.onReadable();
                            }
                        } catch (CancelledKeyException e) {
                            // closed meanwhile
                        } catch (Throwable t) {
                            handler.close(t);
                        }
                    }
                }
                long now = System.currentTimeMillis();
                if (now >= nextCheck) {
                    nextCheck = now + selectTimeout;
                    for (NIOStreamHandler handler : handlers) {
                        runSafely(() -> handler.checkTimeouts(now));
                    }
                }
            }
        } catch (Throwable t) {
            logger.log(Level.SEVERE, getName() + " stopped", t);
        } finally {
            running = false;
            for (NIOStreamHandler handler : handlers) {
                handler.close(null);
            }
            try {
                selector.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }

    private void runSafely(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            logger.log(Level.WARNING, getName() + ": task failed", t);
        }
    }
}
