package jeus.servlet.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A map whose get waits, for a while, for the value of a key that another thread is to put.
 */
public class LatchMap<K, V> {
    private final Map<K, V> map = new HashMap<K, V>();

    public synchronized void put(K key, V value) {
        map.put(key, value);
        notifyAll();
    }

    /**
     * The value of key, waiting up to timeout for it to be put; null if it is not put in time.
     */
    public synchronized V get(K key, long timeout, TimeUnit unit) {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        V value = map.get(key);
        while (value == null) {
            long left = deadline - System.nanoTime();
            if (left <= 0) {
                return null;
            }
            try {
                TimeUnit.NANOSECONDS.timedWait(this, left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return map.get(key);
            }
            value = map.get(key);
        }
        return value;
    }
}
