package jeus.servlet.engine;

import jeus.servlet.loader.ContextLoader;

/**
 * Makes the threads of a context's asynchronous work pools. They run application code, so each
 * starts with the context's class loader as its context class loader.
 */
public class AsyncWebThreadPoolThreadFactory extends WebThreadPoolThreadFactory {
    private final ContextLoader contextLoader;

    public AsyncWebThreadPoolThreadFactory(String namePrefix, boolean daemon, boolean hasDedicatedWork,
            ContextLoader contextLoader) {
        super(namePrefix, daemon, hasDedicatedWork);
        this.contextLoader = contextLoader;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = super.newThread(r);
        thread.setContextClassLoader(contextLoader);
        return thread;
    }
}
