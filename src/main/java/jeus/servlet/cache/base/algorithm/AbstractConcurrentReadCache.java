package jeus.servlet.cache.base.algorithm;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache of at most maxEntries entries whose reads do not lock. Subclasses choose the entry to
 * evict (removeItem) from the notices they get of every retrieval, put and removal.
 */
public abstract class AbstractConcurrentReadCache {

    public static final int DEFAULT_MAX_ENTRIES = 100;

    protected int maxEntries = DEFAULT_MAX_ENTRIES;

    private final ConcurrentHashMap<Object, Object> map = new ConcurrentHashMap<Object, Object>();

    public Object get(Object key) {
        Object value = map.get(key);
        if (value != null) {
            itemRetrieved(key);
        }
        return value;
    }

    /**
     * Stores the entry; while the cache holds more than maxEntries, the entries removeItem names
     * are evicted. Returns the value the key had, or null.
     */
    public Object put(Object key, Object value) {
        Object old = map.put(key, value);
        itemPut(key);
        synchronized (this) {
            while (map.size() > maxEntries) {
                map.remove(removeItem());
            }
        }
        return old;
    }

    public Object remove(Object key) {
        Object old = map.remove(key);
        if (old != null) {
            itemRemoved(key);
        }
        return old;
    }

    public int size() {
        return map.size();
    }

    /** The key was read. */
    protected abstract void itemRetrieved(Object key);

    /** The key was stored. */
    protected abstract void itemPut(Object key);

    /** Chooses the key to evict, and forgets it. */
    protected abstract Object removeItem();

    /** The key was removed. */
    protected abstract void itemRemoved(Object key);
}
