package jeus.servlet.util;

import java.util.concurrent.Future;

/**
 * A pool that lends items (the connections to the front web server) to workers.
 */
public interface Rent<T> {

    /** A future for the next item free to use. */
    Future<T> rent();

    /** Adds a new item to the pool. */
    void offer(T item);

    /** Gives a rented item back for reuse. */
    void retrieve(T item);

    /** Gives a rented item back that is not to be used again. */
    void discard(T item);
}
