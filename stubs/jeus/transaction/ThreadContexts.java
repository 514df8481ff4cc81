// Stand-in for the host's per-thread transaction settings.
package jeus.transaction;

/** Holds the timeout, in seconds, that the next transaction begun on this thread is to get. */
public final class ThreadContexts {
    private static final ThreadLocal<Integer> nextTimeout = new ThreadLocal<>();

    private ThreadContexts() {
    }

    static void setNextTimeout(int seconds) {
        nextTimeout.set(seconds);
    }

    /** Back to the default timeout (0). */
    public static void initNextTimeout() {
        nextTimeout.remove();
    }
}
