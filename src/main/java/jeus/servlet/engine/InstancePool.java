package jeus.servlet.engine;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

/**
 * Instances of one SingleThreadModel servlet: each request takes a free instance and hands it
 * back when done, so no instance serves two requests at once.
 */
@Deprecated
public interface InstancePool {
    Servlet getFreeInstance() throws ServletException;

    void putActiveInstance(Servlet servlet);

    /** Destroys every instance the pool holds. */
    void release();
}
