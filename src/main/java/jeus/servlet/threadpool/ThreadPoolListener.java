package jeus.servlet.threadpool;

/**
 * ThreadPoolListener is notified of the changes of threadpool statistics.
 */
public interface ThreadPoolListener {
    /**
     * The notification method.
     *
     * @param increment The increased number of threads from the previous call of
     *                  this method. Could be negative.
     * @param now The number of current pool size.
     */
    public void poolSizeChanged(int increment, int now);
    /**
     * The notification method.
     *
     * @param increment The increased number of workers from the previous call of
     *                  this method. Could be negative.
     * @param now The number of current active workers.
     */
    public void activeWorkerChanged(int increment, int now);

    /**
     * The notification method.
     *
     * @param increment The increased number of stuck worker threads from the previous call of
     *                  this method. Could be negative.
     * @param count The number of current stuck worker threads.
     */
    public void stuckWorkerChanged(int increment, int count);
}
