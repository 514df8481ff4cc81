package jeus.servlet.cache.base.algorithm;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Least-recently-used eviction order over AbstractConcurrentReadCache. The insertion-ordered set
 * holds each key once, so its head is always the key touched longest ago.
 */
public class LRUCache extends AbstractConcurrentReadCache {
    private Collection list = new LinkedHashSet();

    private volatile boolean removeInProgress = false;

    public LRUCache() {

    }

    public LRUCache(int capacity) {
        this();

        // Overrides maxEntries set by the base class; the value is taken as given.
        maxEntries = capacity;
    }

    /*
        * Mark the object as recently accessed.
        * Relies on LinkedHashSet implementation.
        */
    @Override
    protected void itemRetrieved(Object key) {
        // item may be in the process of being removed
        while (removeInProgress) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException ignored) {
            }
        }

        synchronized (list) {
            //remove and add so that the moving the object will be moved to the end of the list, representing the latest entry
            list.remove(key);
            list.add(key);
        }
    }

    @Override
    protected void itemPut(Object key) {
        synchronized (list) {
            //remove and add so that the moving the object will be moved to the end of the list, representing the latest entry
            list.remove(key);
            list.add(key);
        }
    }

    @Override
    protected Object removeItem() {
        // Retrievals wait on this flag until the eviction below completes.
        removeInProgress = true;
        Object toRemove;

        try {
            // On an empty set the iterator's next() throws. The retry then polls every 5 ms until
            // some key is added and evicts that one.
            toRemove = removeFirst();
        } catch (Exception e) {
            do {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException ignored) {
                }
            } while (list.size() == 0);

            try {
                toRemove = removeFirst();
            } finally {
                removeInProgress = false;
            }
        }

        removeInProgress = false;

        return toRemove;
    }

    @Override
    protected void itemRemoved(Object key) {
        synchronized (list) {
            list.remove(key);
        }
    }

    /**
     * Remove the first item in the collection.
     */
    private Object removeFirst() {
        // The head of the insertion-ordered set is the least recently touched key.
        synchronized (list) {
            Iterator it = list.iterator();
            Object toRemove = it.next();
            it.remove();

            return toRemove;
        }
    }
}
