/*
 * Creates a value on the first get() by calling the initializer, and returns the cached value on
 * later calls.
 */
package jeus.servlet.util;

/**
 * Initializes the object on demand.
 *
 */
public class LazyInit<T> {

    public static interface Initializer<T> {
        T init();
    }

    private T obj;
    private final Initializer<T> initializer;

    public LazyInit(Initializer<T> initializer) {
        this.initializer = initializer;
    }

    public T get() {
        // A null result from init is not cached, so init runs again on the next get() and
        // isInitialized stays false.
        if (obj != null) return obj;
        obj = initializer.init();
        return obj;
    }

    public boolean isInitialized() {
        return obj != null;
    }
}
