/*
 * Runs the pool of WebtoB request processors for one hth number of a WebtoB connector. It records
 * every processor it creates in a shared collection so that resizing, suspending, resuming and
 * destroying can reach each one. newRequestProcessor registers a processor before it goes to the
 * executor, and removeRequestProcessor drops it again. Shrinking the pool terminates processors in
 * three passes: first those reconnecting, then running ones that can request shutdown, then any
 * running ones. Suspend and resume flip a volatile flag under their own lock before passing the
 * new state to each registered processor.
 */
package jeus.servlet.engine;

import java.util.Collection;
import java.util.Vector;

import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connection.WebtoBConnector;
import jeus.servlet.engine.descriptor.WebtoBConnectionDescriptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.util.Rent;
import jeus.servlet.webtob.WebtoBSocket;
import jeus.util.JeusException;
import jeus.util.message.JeusMessageBundles;
import jeus.util.pool.ThreadPoolExecutor;

public class WebtoBThreadPoolManager extends ThreadPoolManager {
    /**
     * Used to ask for new connections when threads are restored, and to look up the connection
     * manager at index hthId when suspending.
     */
    private final WebtoBConnector connector;

    /**
     * Used three ways: in thread names, in connector.requestConnect, and as the index into the
     * connector's connection manager array.
     */
    private final int hthId;

    /**
     * Holds every processor that newRequestProcessor creates. The loops below lock on this
     * collection so that iterating does not race with add or remove.
     */
    private final Collection<WebtoBRequestProcessor> requestProcessors = new Vector<>();

    /**
     * Handed unchanged to every WebtoBRequestProcessor this pool builds.
     */
    private final Rent<WebtoBSocket> socketRent;

    /**
     * Volatile so the unlocked fast-path checks in suspend and resume see the latest value; it
     * only changes while suspendSync is held.
     */
    private volatile boolean suspended;

    /**
     * Serialises suspend and resume. Both take this lock before the lock on requestProcessors.
     */
    private final Object suspendSync = new Object();

    public WebtoBThreadPoolManager(WebContainerManager webContainerMngr, WebtoBConnector connector,
            WebtoBConnectionDescriptor desc, int hthId, Rent<WebtoBSocket> rent) {
        // The thread name prefix comes from the descriptor's listener id and hthId, and the
        // executor is given ThreadPoolExecutor.DiscardPolicy.
        super(webContainerMngr, desc, getThreadNamePrefix(desc, hthId), true, new ThreadPoolExecutor.DiscardPolicy());
        this.connector = connector;
        this.hthId = hthId;

        socketRent = rent;
    }

    /**
     *
     * @param desc WebtoB connection descriptor
     * @param hthId hth number
     * @return Thread name prefix
     */
    private static String getThreadNamePrefix(WebtoBConnectionDescriptor desc, int hthId) {
        // For example, listener id "w1" with hthId 2 gives the prefix "w1-hth2".
        StringBuilder builder = new StringBuilder(desc.getListenerId());
        builder.append("-hth").append(hthId);
        return builder.toString();
    }

    /**
     * start connections
     */
    @Override public void createPool() {
        // Starts one registered processor per configured minimum thread; a minimum of zero starts
        // none.
        int minThreadNum = threadPoolDescriptor.getMinThreadNum();
        for (int i = 0; i < minThreadNum; i++) {
            this.webThreadPoolExecutor.execute(newRequestProcessor(null));
        }
    }

    @Override void restoreMininumThreads(int currentPoolSize) {
        // When changePoolSize calls this, the descriptor still holds the old minimum. For example,
        // old 5 and new 8 give 8 - 5 = 3, so three processors start and three connect requests go
        // out for hthId.
        int needToIncrease = currentPoolSize - threadPoolDescriptor.getMinThreadNum();
        if (needToIncrease > 0) {
            for (int i = 0; i < needToIncrease; i++) {
                this.webThreadPoolExecutor.execute(newRequestProcessor(null));
                connector.requestConnect(hthId, null);
            }
        }
    }

    public void createThread() {
        // When the pool is at its maximum, no worker is added. Unlike restoreMininumThreads, no
        // connect request is sent here.
        if (webThreadPoolExecutor.getPoolSize() == threadPoolDescriptor.getMaxThreadNum()) {
            return;
        }

        this.webThreadPoolExecutor.createWorker(newRequestProcessor(null));
    }

    /**
     * 
     * @param oldNumber The old number of threads
     * @param newNumber The new number of threads
     */
    public void changePoolSize(int oldNumber, int newNumber) {
        if (oldNumber == newNumber) {
            return;
        } else if (oldNumber < newNumber) {
            // restoreMininumThreads must run before the descriptor's minimum is updated; otherwise
            // its difference would come out as zero and no threads would be added.
            this.webThreadPoolExecutor.setCorePoolSize(newNumber);
            restoreMininumThreads(newNumber);
            threadPoolDescriptor.setMinThreadNum(newNumber);
        } else {
            // For example, going from 8 to 5 gives decrease 3. If one processor is reconnecting,
            // pass one terminates and interrupts it, leaving 2 for the later passes.
            int decrease = oldNumber - newNumber;
            synchronized (requestProcessors) {
                for (WebtoBRequestProcessor requestProcessor : requestProcessors) {
                    if (requestProcessor.isReconnecting()) {
                        requestProcessor.terminate();
                        requestProcessor.currentWebThread().interrupt();
                        decrease--;
                    }

                    if (decrease == 0) {
                        break;
                    }
                }

                if (decrease > 0) {
                    // Second pass: terminates only running processors whose canRequestShutdown is
                    // true.
                    for (WebtoBRequestProcessor requestProcessor : requestProcessors) {
                        if (decrease > 0 && requestProcessor.isRunning() && requestProcessor.canRequestShutdown()) {
                            requestProcessor.terminate();
                            decrease--;
                        }

                        if (decrease == 0) {
                            break;
                        }
                    }
                }

                if (decrease > 0) {
                    // Last pass: takes any running processor, so the target can still be reached
                    // when too few could request shutdown.
                    for (WebtoBRequestProcessor requestProcessor : requestProcessors) {
                        if (decrease > 0 && requestProcessor.isRunning()) {
                            requestProcessor.terminate();
                            decrease--;
                        }

                        if (decrease == 0) {
                            break;
                        }
                    }
                }
            }

            // In the shrinking case the minimum is set through the superclass after the
            // terminations; the growing case writes it to the descriptor directly.
            super.setMinThreadNum(newNumber);
        }
    }

    @Override public void destroy() {
        // Every tracked processor is terminated under the collection lock before the superclass
        // tears down the executor.
        synchronized (requestProcessors) {
            for (WebtoBRequestProcessor requestProcessor : requestProcessors) {
                requestProcessor.terminate();
            }
        }

        super.destroy();
    }

    @Override public RequestProcessor newRequestProcessor(ServletSocket socket) {
        // The socket argument is not used. Each processor is registered before it is returned, so
        // resizing and suspending can reach it even before it starts running.
        WebtoBRequestProcessor requestProcessor = new WebtoBRequestProcessor(webContainerMngr, connectionDescriptor,
                socketRent);
        requestProcessors.add(requestProcessor);
        return requestProcessor;
    }

    @Override public void removeRequestProcessor(GeneralRequestProcessor processor) {
        requestProcessors.remove(processor);
    }

    /**
     * suspend the work of this pool for all active and idle processors
     * @throws JeusException if {@link WebtoBConnectionManager#isSuspendSupported()} returns false
     */
    public void suspend() throws JeusException {
        // Support is checked before the flag, so an unsupported connection manager throws even
        // when the pool is already suspended.
        WebtoBConnectionManager connectionManager = connector.getConnectionManagers()[hthId];
        if (!connectionManager.isSuspendSupported()) {
            throw new JeusException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3340));
        }

        // Unlocked fast path; the check is repeated under suspendSync because another thread may
        // have suspended in between.
        if (this.suspended) { // already suspended
            return;
        }

        synchronized (this.suspendSync) {
            if (this.suspended) { // already suspended
                return;
            }
            this.suspended = true;

            synchronized (this.requestProcessors) {
                for (WebtoBRequestProcessor requestProcessor : this.requestProcessors) {
                    requestProcessor.suspendWork();
                }
            }
        }
    }

    /**
     * resume the work of this pool for all active and idle processors
     */
    public void resume() {
        // Mirrors suspend, but without the support check, so resume works on any connection
        // manager.
        if (!this.suspended) { // already resumed
            return;
        }

        synchronized (this.suspendSync) {
            if (!this.suspended) { // already resumed
                return;
            }
            this.suspended = false;

            synchronized (this.requestProcessors) {
                for (WebtoBRequestProcessor requestProcessor : this.requestProcessors) {
                    requestProcessor.resumeWork();
                }
            }
        }
    }

    /**
     * WebtoBConnector object which this thread pool is assigned to
     */
    public WebtoBConnector getConnector() {
        return this.connector;
    }
}
