/*
 * Wraps a WebThreadPoolExecutor for one listener connection, built from the connection's thread
 * pool descriptor and bound back to this manager. Subclasses supply newRequestProcessor, and
 * offerRequestProcessor wraps each accepted socket and submits it. Each checkThreadPool call polls
 * a ThreadPoolListenerManager, which reports pool-size and stuck-count changes to the internal
 * ManagerListener; those values are then logged and used to refill core threads. Shutdown is
 * destroy followed by waitWorkerDestroy, and the setters write to both the shared descriptor and
 * the executor so they stay in step.
 */
package jeus.servlet.engine;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import jeus.management.JMXUtility;
import jeus.management.j2ee.servlet.ThreadPoolStatsHolder;
import jeus.management.j2ee.servlet.ThreadStateInfo;
import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.descriptor.ThreadPoolDescriptor;
import jeus.servlet.engine.descriptor.ThreadStateNotifyDescriptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.management.ThreadPoolMoInternal;
import jeus.servlet.management.WebListenerMoInternal;
import jeus.servlet.threadpool.ThreadPoolListener;
import jeus.servlet.threadpool.ThreadPoolListenerManager;
import jeus.servlet.util.LinePrintHashSet;
import jeus.util.LeftTime;
import jeus.util.RejectedExecutionHandler;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.pool.ManagedThreadPoolFactory;
import jeus.util.pool.StuckThreadHandlingActionType;
import jeus.util.pool.ThreadPoolExecutor;
import jeus.util.pool.auto.LinkedBlockingQueue;
import jeus.util.pool.auto.ThreadPoolAutoTuningHelper;

public abstract class ThreadPoolManager {
  protected static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.threadpool");
  protected static final JeusLogger shutdownLogger = ServletLoggers.getLogger("jeus.servlet.engine.shutdown");
  protected static final JeusLogger notifyLogger = ServletLoggers.getLogger("jeus.servlet.threadpool.notify");

  /**
   * Read once at class load through Boolean.getBoolean, so it is true only when the system
   * property is the string "true" (case ignored); its negation is what reaches the thread factory.
   */
  private static final boolean makeAsUserThread = Boolean.getBoolean("jeus.servlet.listenerThreadAsUserThread");

  /**
   * Rejection handler that terminates the RequestProcessor the pool refused and logs the pool id
   * with the task, so the connection is closed out rather than left waiting.
   */
  static class ConnectionCutoffHandler implements RejectedExecutionHandler {
    private final String threadPoolId;

    public ConnectionCutoffHandler(String threadPoolId) {
      this.threadPoolId = threadPoolId;
    }

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
      // With assertions off, a task that is not a RequestProcessor still fails on the cast below
      // with ClassCastException.
      assert r instanceof RequestProcessor;

      RequestProcessor requestProcessor = (RequestProcessor) r;
      requestProcessor.terminate();
      if (logger.isLoggable(JeusMessage_WebContainer2._3044_LEVEL)) {
        logger.log(JeusMessage_WebContainer2._3044_LEVEL, JeusMessage_WebContainer2._3044, threadPoolId, r);
      }
    }
  }

  protected final String threadPoolId;
  protected final WebContainerManager webContainerMngr;
  protected final ConnectionDescriptor connectionDescriptor;
  protected final ThreadPoolDescriptor threadPoolDescriptor;
  /**
   * Decides the stuck-thread action chosen in makeWebThreadPoolExecutor and is passed to the
   * thread factory.
   */
  private final boolean hasDedicatedWork;
  /**
   * Stays null until registerMBean succeeds in creating the MBean; destroy checks for null before
   * using it.
   */
  protected ThreadPoolMoInternal threadPoolMo;
  protected final WebThreadPoolExecutor webThreadPoolExecutor;
  private final ThreadPoolListenerManager listenerManager;
  private final ManagerListener managerListener;

  /**
   * Builds a manager with id "DVT" whose executor, descriptor, listener manager and listener are
   * all null, so any method that dereferences them would throw NullPointerException on such an
   * instance.
   */
  protected ThreadPoolManager(WebContainerManager webContainerManager, ConnectionDescriptor connectionDescriptor) {
    this.webContainerMngr = webContainerManager;
    this.threadPoolId = "DVT";
    this.connectionDescriptor = connectionDescriptor;
    this.threadPoolDescriptor = null;
    this.webThreadPoolExecutor = null;
    this.hasDedicatedWork = false;
    this.listenerManager = null;
    this.managerListener = null;
  }

  /**
   * Order matters: the executor must exist before it is bound to this manager and wrapped by the
   * listener manager, and ManagerListener is added first so it is registered ahead of any listener
   * added later through addThreadPoolListener.
   */
  protected ThreadPoolManager(WebContainerManager webContainerManager, ConnectionDescriptor connectionDescriptor,
                              String threadNamePrefix, boolean hasDedicatedWork, RejectedExecutionHandler handler) {
    this.webContainerMngr = webContainerManager;
    this.connectionDescriptor = connectionDescriptor;
    // Keeps the same descriptor object the connection holds, so setters here change the
    // connection's configuration too.
    this.threadPoolDescriptor = this.connectionDescriptor.getThreadPoolDescriptor();
    this.threadPoolId = threadNamePrefix;
    this.hasDedicatedWork = hasDedicatedWork;

    this.webThreadPoolExecutor = makeWebThreadPoolExecutor(webContainerManager, connectionDescriptor,
            threadNamePrefix, hasDedicatedWork, handler);
    this.webThreadPoolExecutor.setThreadPoolManager(this);
    this.managerListener = new ManagerListener();
    this.listenerManager = new ThreadPoolListenerManager(this.webThreadPoolExecutor);
    this.listenerManager.addListener(this.managerListener);
  }

  /**
   * Builds the executor from the descriptor: queue size, optional stuck-thread monitoring, and
   * optional auto-tuning.
   */
  private static WebThreadPoolExecutor makeWebThreadPoolExecutor(WebContainerManager webContainerMngr,
                                                                 ConnectionDescriptor connectionDescriptor,
                                                                 String threadNamePrefix, boolean hasDedicatedWork,
                                                                 RejectedExecutionHandler handler) {
    ThreadPoolDescriptor threadPoolDescriptor = connectionDescriptor.getThreadPoolDescriptor();
    ThreadStateNotifyDescriptor threadStateNotifyDescriptor =
            threadPoolDescriptor.getThreadStateNotifyDescriptor();

    WebThreadPoolThreadFactory threadFactory = new WebThreadPoolThreadFactory(threadNamePrefix, !makeAsUserThread,
            hasDedicatedWork);
    int maxQueue = threadPoolDescriptor.getMaxQueue();
    LinkedBlockingQueue<Runnable> workQueue;
    // Zero or a negative maxQueue means an unbounded queue; a value such as 100 gives a queue that
    // holds at most 100 waiting tasks.
    if (maxQueue <= 0) {
      workQueue = new LinkedBlockingQueue<>();
    } else {
      workQueue = new LinkedBlockingQueue<>(maxQueue);
    }
    WebThreadPoolExecutor webThreadPoolExecutor;
    // Stuck-thread monitoring is configured only when a positive max active time is set. The
    // action is chosen from two flags: interrupt on with dedicated work gives ACTION_INTERRUPT,
    // interrupt on without it gives ACTION_ALL, interrupt off with dedicated work gives
    // ACTION_NONE, and interrupt off without it gives ACTION_IGNORE_AND_REPLACE.
    if (threadStateNotifyDescriptor.getMaxThreadActiveTime() > 0) {
      final StuckThreadHandlingActionType stuckThreadHandlingAction;
      if (threadStateNotifyDescriptor.getInterruptThread()) {
        if (hasDedicatedWork) {
          stuckThreadHandlingAction = StuckThreadHandlingActionType.ACTION_INTERRUPT;
        } else {
          stuckThreadHandlingAction = StuckThreadHandlingActionType.ACTION_ALL;
        }
      } else {
        if (hasDedicatedWork) {
          stuckThreadHandlingAction = StuckThreadHandlingActionType.ACTION_NONE;
        } else {
          stuckThreadHandlingAction = StuckThreadHandlingActionType.ACTION_IGNORE_AND_REPLACE;
        }
      }

      webThreadPoolExecutor = new WebThreadPoolExecutor(
              threadPoolDescriptor.getMinThreadNum(),
              threadPoolDescriptor.getMaxThreadNum(),
              threadPoolDescriptor.getMaxIdleTime(),
              workQueue, threadFactory,
              handler,
              threadStateNotifyDescriptor.getMaxThreadActiveTime(),
              stuckThreadHandlingAction,
              webContainerMngr.getMonitoringPeriod(0));
    } else {
      webThreadPoolExecutor = new WebThreadPoolExecutor(
              threadPoolDescriptor.getMinThreadNum(),
              threadPoolDescriptor.getMaxThreadNum(),
              threadPoolDescriptor.getMaxIdleTime(),
              workQueue, threadFactory,
              handler);

    }

    // The limit is applied only when positive; otherwise the helper keeps its own setting.
    if (threadPoolDescriptor.getUseAutoTuning()) {
      ThreadPoolAutoTuningHelper helper = new ThreadPoolAutoTuningHelper();
      int limit = threadPoolDescriptor.getLimit();
      if (limit > 0) {
        helper.setLimit(limit);
      }
      helper.attachAutoTuner(webThreadPoolExecutor);
    }
    return webThreadPoolExecutor;
  }

  public void addThreadPoolListener(ThreadPoolListener listener) {
    listenerManager.addListener(listener);
  }

  public boolean removeThreadPoolListener(ThreadPoolListener listener) {
    return listenerManager.removeListener(listener);
  }

  /**
   * Updating both the descriptor and the executor keeps getMaxThreadNum and the stuck-thread email
   * thresholds, which read the descriptor, consistent with the live pool.
   */
  public void setMaxThreadNum(int max) {
    threadPoolDescriptor.setMaxThreadNum(max);
    webThreadPoolExecutor.setMaximumPoolSize(max);
  }

  /**
   * restoreMininumThreads compares against the descriptor's minimum, so both must change together.
   */
  public void setMinThreadNum(int min) {
    threadPoolDescriptor.setMinThreadNum(min);
    webThreadPoolExecutor.setCorePoolSize(min);
  }

  /**
   * Only the descriptor changes here; the executor's idle time is not touched by this call.
   */
  public void setMaxIdleTime(long time) {
    threadPoolDescriptor.setMaxIdleTime(time);
  }

  public ThreadPoolDescriptor getThreadPoolDescriptor() {
    return this.threadPoolDescriptor;
  }

  public ThreadStateNotifyDescriptor getThreadStateNotifyDescriptor() {
    return threadPoolDescriptor.getThreadStateNotifyDescriptor();
  }

  public int getMaxThreadNum() {
    return threadPoolDescriptor.getMaxThreadNum();
  }

  public String getListenerId() {
    return connectionDescriptor.getListenerId();
  }

  public String getThreadPoolId() {
    return this.threadPoolId;
  }

  public ConnectionDescriptor getConnectionDescriptor() {
    return this.connectionDescriptor;
  }

  /**
   * Returns at once if already shut down, so repeated calls are harmless; shutdown does not wait
   * for workers, which waitWorkerDestroy does.
   */
  public void destroy() {
    if (webThreadPoolExecutor.isShutdown()) {
      return;
    }

    webThreadPoolExecutor.shutdown();

    if (this.threadPoolMo != null)
      this.threadPoolMo.destroyMBean();
  }

  /**
   * Polls every 500 ms until no worker threads remain, then logs completion. A null deadline waits
   * without limit; an exhausted deadline returns early without the completion log. For example,
   * 1200 ms left gives about three polls before giving up.
   */
  public void waitWorkerDestroy(LeftTime shutdownLeftTime) {
    for (; ; ) {
      // The pool count is taken while holding this manager's monitor, but the sleep happens
      // outside it so other synchronized callers are not blocked.
      synchronized (this) {
        int numberOfRemainedThreads = removeDeadWorkersAndGetRemainedNumber();
        if (numberOfRemainedThreads <= 0) {
          break;
        }
      }
      if (shutdownLeftTime != null) {
        if (shutdownLeftTime.leftTime() <= 0) {
          return;
        }
      }

      try {
        Thread.sleep(500);
      } catch (InterruptedException e) {
        // An interrupt replaces the deadline with a zero-length one, so the next pass checks the
        // pool once more and then returns if workers remain.
        shutdownLeftTime = new LeftTime(0);
      } finally {
        if (shutdownLeftTime != null) {
          shutdownLeftTime.check();
        }
      }
    }

    if (shutdownLogger.isLoggable(JeusMessage_WebContainer2._3978_LEVEL)) {
      shutdownLogger.log(JeusMessage_WebContainer2._3978_LEVEL, JeusMessage_WebContainer2._3978, threadPoolId);
    }
  }

  /**
   * Interrupting idle workers lets them leave after shutdown; busy workers are left alone and keep
   * counting in the pool size.
   */
  private int removeDeadWorkersAndGetRemainedNumber() {
    webThreadPoolExecutor.interruptIdleWorkers();
    return webThreadPoolExecutor.getPoolSize();
  }

  @SuppressWarnings("unused")
  public void createPool() throws ContainerException {
    // Starts every core thread up front, that is, the configured minimum thread count.
    webThreadPoolExecutor.prestartAllCoreThreads();
  }

  /**
   * Takes a snapshot of worker threads and asks each WebThread for its state; a thread that is not
   * a WebThread, or whose query throws, is printed and skipped, so the result may hold fewer
   * entries than there were threads.
   */
  public Collection<ThreadStateInfo> getThreadState(int mode) {
    Collection<ThreadStateInfo> collection = new LinePrintHashSet();
    Set<Thread> currentThreads = webThreadPoolExecutor.getWorkerThreadsSnapshot();
    for (Thread t : currentThreads) {
      try {
        WebThread webThread = (WebThread) t;
        collection.add(webThread.getThreadStateInfo(mode));
      } catch (Throwable thrb) {
        thrb.printStackTrace();
      }
    }
    return collection;
  }

  /**
   * Does nothing after shutdown. The listener manager call drives the ManagerListener callbacks;
   * isPoolSizeChanged clears its flag, so each reported change is logged once. Deltas are split
   * into removed and added counts: delta -3 with pool size 7 logs 3 removed and 0 added, and a
   * negative stuck delta is logged as 0.
   */
  public final void checkThreadPool() {
    if (isShutdown()) {
      return;
    }

    listenerManager.checkThreadPool();

    if (managerListener.isPoolSizeChanged() && logger.isLoggable(JeusMessage_WebContainer2._3321_LEVEL)) {
      logger.log(JeusMessage_WebContainer2._3321_LEVEL, JeusMessage_WebContainer2._3321, new Object[]{threadPoolId,
              managerListener.poolSize, managerListener.stuckCount,
              (managerListener.deltaStuckCount > 0 ? managerListener.deltaStuckCount : 0),
              (managerListener.deltaPoolSize < 0 ? (0 - managerListener.deltaPoolSize) : 0),
              (managerListener.deltaPoolSize > 0 ? managerListener.deltaPoolSize : 0)});
    }
    // Uses the last reported size, which is 0 until any change is reported, so with a positive
    // minimum the core threads are prestarted on such calls.
    restoreMininumThreads(managerListener.poolSize);
  }

  /**
   * For example, minimum 10 and current size 7 prestarts the missing core threads; a size at or
   * above the minimum does nothing.
   */
  void restoreMininumThreads(int currentPoolSize) {
    if (currentPoolSize < threadPoolDescriptor.getMinThreadNum()) {
      webThreadPoolExecutor.prestartAllCoreThreads();
    }
  }

  /**
   * A null listener MBean means no registration. Failures are printed, not thrown: if creation
   * fails threadPoolMo keeps its old value, and if start fails it is set but not started.
   */
  public void registerMBean(WebListenerMoInternal webListenerMo) {
    if (webListenerMo == null)
      return;

    try {
      this.threadPoolMo = (ThreadPoolMoInternal) ThreadPoolMoInternal.createMBean(JMXUtility.toMbeanName(threadPoolId), webListenerMo.getObjectName(), this);
      this.threadPoolMo.start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Fills the caller's holder in place and returns it; each value is read separately, so the
   * figures are not one atomic snapshot.
   */
  public ThreadPoolStatsHolder updateStats(ThreadPoolStatsHolder stats) {
    stats.getActiveThreadCount().setValue(webThreadPoolExecutor.getActiveCount());
    stats.getBlockThreadCount().setValue(webThreadPoolExecutor.getStuckWorkersCount());
    stats.getAllThreadCount().setValue(webThreadPoolExecutor.getPoolSize());
    stats.getMinThreadCount().setValue(webThreadPoolExecutor.getCorePoolSize());
    stats.getMaxThreadCount().setValue(webThreadPoolExecutor.getMaximumPoolSize());
    stats.getWaitQueueCount().setValue(webThreadPoolExecutor.getQueue().size());
    return stats;
  }

  @SuppressWarnings("EmptyMethod")
  public void clearStats() {
  }

  public WebContainerManager getWebContainerManager() {
    return webContainerMngr;
  }

  /**
   * Accepts any Runnable; when the pool's rejection handler is ConnectionCutoffHandler, a rejected
   * task here must be a RequestProcessor because that handler casts it.
   */
  public void offerProcessor(Runnable processor) {
    webThreadPoolExecutor.execute(processor);
  }

  /**
   * A null socket is ignored; otherwise the subclass builds the processor that is submitted.
   */
  public void offerRequestProcessor(ServletSocket socket) {
    if (socket == null)
      return;

    RequestProcessor requestProcessor = newRequestProcessor(socket);
    webThreadPoolExecutor.execute(requestProcessor);
  }

  public abstract RequestProcessor newRequestProcessor(ServletSocket socket);

  /**
   * Empty here; subclasses may override to react when a processor is removed.
   */
  public void removeRequestProcessor(GeneralRequestProcessor processor) {
  }

  public boolean interruptThread(long id) {
    return webThreadPoolExecutor.interruptWorker(id, true);
  }

  /**
   * Interrupts every worker in the snapshot, busy or idle, unlike the shutdown wait, which
   * interrupts idle ones only.
   */
  public void interruptAllThreads() {
    Set<Thread> workerThreadsSnapshot = webThreadPoolExecutor.getWorkerThreadsSnapshot();
    for (Thread t : workerThreadsSnapshot) {
      t.interrupt();
    }
  }

  /**
   * Only WebThread workers are flagged; other threads in the snapshot are skipped.
   */
  public void preventThreadLocalLeak() {
    Set<Thread> workerThreadsSnapshot = webThreadPoolExecutor.getWorkerThreadsSnapshot();
    for (Thread t : workerThreadsSnapshot) {
      if (!(t instanceof WebThread)) {
        continue;
      }
      ((WebThread) t).setNeededThreadLocalRemove(true);
    }
  }

  /**
   * The one-element arrays are out-parameters the executor fills with the thread's name and state.
   * Returns null when no trace or an empty one comes back, for instance when the id is not a
   * worker.
   */
  public String getThreadStackTrace(long id) {
    String[] threadName = new String[1];
    Thread.State[] threadState = new Thread.State[1];
    StackTraceElement[] stackTraceElements = webThreadPoolExecutor.getStackTrace(id, threadState, threadName);
    if (stackTraceElements != null && stackTraceElements.length > 0) {
      return ManagedThreadPoolFactory.convertStackTraceElementsToString(id, threadName[0], threadState[0],
              stackTraceElements);
    } else {
      return null;
    }
  }

  /**
   * Results are keyed by thread id. doPrivileged makes the stack-trace permission check run with
   * this code's privileges when a security manager is installed.
   */
  public Map<Long, String> getStackTraceOfAllThreads() {
    Map<Long, String> stackTraces = new HashMap<>();
    Set<Thread> workerThreadsSnapshot = webThreadPoolExecutor.getWorkerThreadsSnapshot();
    for (Thread thread : workerThreadsSnapshot) {
      final Thread t = thread;
      StackTraceElement[] stackTrace = AccessController.doPrivileged(new PrivilegedAction<StackTraceElement[]>() {
        public StackTraceElement[] run() {
          return t.getStackTrace();
        }
      });
      stackTraces.put(thread.getId(), ManagedThreadPoolFactory.convertStackTraceElementsToString(t.getId(), t.getName(),
              t.getState(), stackTrace));
    }
    return stackTraces;
  }

  public boolean isShutdown() {
    return webThreadPoolExecutor.isShutdown();
  }

  public boolean checkInterruptedUnderMainLock() {
    return webThreadPoolExecutor.checkInterruptedUnderMainLock();
  }

  /**
   * Exposed only as an Executor, so callers can submit work but not manage the pool.
   */
  public Executor getWebThreadPoolExecutor() {
    return webThreadPoolExecutor;
  }

  public boolean isHasDedicatedWork() {
    return hasDedicatedWork;
  }

  /**
   * Keeps the latest pool size, stuck count and their deltas for checkThreadPool, and forwards
   * every event to the email notifier.
   */
  private class ManagerListener implements ThreadPoolListener {
    private EmailNotifyListener emailNotify = new EmailNotifyListener();
    private boolean poolSizeChanged;
    private int deltaPoolSize;
    private int poolSize;
    private int deltaStuckCount;
    private int stuckCount;

    @Override
    public void poolSizeChanged(int delta, int poolSize) {
      this.poolSizeChanged = true;
      this.poolSize = poolSize;
      this.deltaPoolSize = delta;
      emailNotify.poolSizeChanged(delta, poolSize);
    }

    @Override
    public void activeWorkerChanged(int delta, int activeCount) {
      emailNotify.activeWorkerChanged(delta, activeCount);
    }

    @Override
    public void stuckWorkerChanged(int delta, int stuckCount) {
      this.stuckCount = stuckCount;
      this.deltaStuckCount = delta;
      emailNotify.stuckWorkerChanged(delta, stuckCount);
    }

    /**
     * Read-and-clear: returns true once per change and then false until the next poolSizeChanged.
     */
    private boolean isPoolSizeChanged() {
      if (poolSizeChanged) {
        poolSizeChanged = false;
        return true;
      }
      return false;
    }
  }

  /**
   * Only stuck-worker changes trigger anything here; the other two callbacks are empty.
   */
  private class EmailNotifyListener implements ThreadPoolListener {

    @Override
    public void poolSizeChanged(int delta, int poolSize) {
    }

    @Override
    public void activeWorkerChanged(int delta, int activeCount) {
    }

    @Override
    public void stuckWorkerChanged(int delta, int stuckCount) {
      ThreadStateNotifyDescriptor threadStateNotifyDescriptor
              = threadPoolDescriptor.getThreadStateNotifyDescriptor();

      // Both checks below run only when email notification is enabled, including the restart log
      // entry. They use the descriptor's current maximum thread count, so setMaxThreadNum shifts
      // the thresholds, and both may fire for the same event.
      if (threadStateNotifyDescriptor.getEmailNotification()) {
        // it must be set to send notification.
        if (threadStateNotifyDescriptor.needBlockedThreadsNotify(stuckCount,
                threadPoolDescriptor.getMaxThreadNum())) {

          if (notifyLogger.isLoggable(JeusMessage_WebContainer2._3319_LEVEL)) {
            notifyLogger.sendEmailNotification(JeusMessage_WebContainer2._3319_LEVEL,
                    threadStateNotifyDescriptor.getNotifySubject(),
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3319,
                            webContainerMngr.getDomainName(),
                            webContainerMngr.getEngineName(),
                            threadPoolId,
                            Integer.valueOf(stuckCount)));
          }
        }

        // restart case: log it and send email notification.
        if (threadStateNotifyDescriptor.needRestartReport(stuckCount,
                threadPoolDescriptor.getMaxThreadNum())) {

          // The restart case is also written to the regular pool log before the email goes out.
          if (logger.isLoggable(JeusMessage_WebContainer2._3317_LEVEL)) {
            logger.log(JeusMessage_WebContainer2._3317_LEVEL, JeusMessage_WebContainer2._3317, threadPoolId,
                    Integer.valueOf(stuckCount));
          }

          if (notifyLogger.isLoggable(JeusMessage_WebContainer2._3316_LEVEL)) {
            notifyLogger.sendEmailNotification(JeusMessage_WebContainer2._3316_LEVEL,
                    threadStateNotifyDescriptor.getRestartSubject(),
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3316,
                            webContainerMngr.getDomainName(),
                            webContainerMngr.getEngineName(),
                            threadPoolId,
                            Integer.valueOf(stuckCount)));
          }
        }
      }
    }
  }
}
