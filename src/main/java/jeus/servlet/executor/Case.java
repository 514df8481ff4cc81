/*
 * Exposes the path used to pick an executor for a unit of work.
 */
package jeus.servlet.executor;

public interface Case {
    /**
     * Returns path
     */
    String path();
}
