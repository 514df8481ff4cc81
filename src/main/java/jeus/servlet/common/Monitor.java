package jeus.servlet.common;

import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.Context;
import jeus.util.logging.JeusLogger;

/**
 * A job that the WebContainerMonitor runs periodically. Those that need it get a snapshot of the
 * deployed contexts on each run.
 */
public abstract class Monitor {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.monitor");

    private final String name;
    private final boolean usesContextList;

    /**
     * @param usesContextList whether doJob needs the contexts; the others get an empty collection
     */
    protected Monitor(String name, boolean usesContextList) {
        this.name = name;
        this.usesContextList = usesContextList;
    }

    public String getName() {
        return name;
    }

    protected abstract void doJob(Collection<Context> contextListSnapshot);

    /**
     * One run. A failure is logged and does not stop later runs.
     */
    void run(WebContainerManager manager) {
        try {
            doJob(usesContextList ? manager.getSnapshotContextList() : Collections.<Context>emptyList());
        } catch (Throwable t) {
            logger.log(Level.WARNING, name, t);
        }
    }
}
