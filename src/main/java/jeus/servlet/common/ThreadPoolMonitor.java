/*
 * Periodically visits every web thread pool the container manager holds, asking each to check
 * itself and, when the level allows, logging its thread states. When a boundary size is set
 * through a system property, a pool whose active thread count exceeds it triggers a thread dump of
 * this process; once a configured number of dumps is reached the process exits, either directly or
 * only after the node manager's port answers. The dump count lives in this instance and is not
 * reset here, so it accumulates across runs. After all pools, the loaded JSP count is checked when
 * a maximum is configured.
 */
package jeus.servlet.common;

import java.io.IOException;
import java.net.Socket;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;

import jeus.management.j2ee.servlet.ThreadStateInfo;
import jeus.nodemanager.NodeManagerConfig;
import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.WebThreadPoolExecutor;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.CUtility;
import jeus.util.logging.JeusLogger;

class ThreadPoolMonitor extends Monitor {
    protected static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.monitor");
    /**
     * Source of the pool map, the container properties and the JSP count check used on each run.
     */
    private WebContainerManager webContainerMngr;

    /**
     * A negative boundary disables the dump check. The default of -1 leaves the check disabled
     * unless the property is set.
     */
    private static final Integer MAKE_THREADDUMP_BOUNDARY_SIZE =
            Integer.getInteger("jeus.servlet.makeThreadDumpBoundarySize", -1);
    /**
     * Number of dumps before exit; the default 0 disables the exit entirely, because the exit
     * branch requires a non-zero value.
     */
    private static final Integer MAKE_THREADDUMP_RESTART_COUNT =
            Integer.getInteger("jeus.servlet.makeThreadDumpRestartCount", 0);
    /**
     * When true the process exits without first trying the node manager connection; false unless
     * the property is set.
     */
    private static final boolean MAKE_THREADDUMP_RESTART_WITHOUT_NODEMANAGER =
            Boolean.getBoolean("jeus.servlet.makeThreadDumpRestartWithoutNodemanager");

    /**
     * Dumps made so far by this monitor, counted across all pools and all runs, and compared
     * against MAKE_THREADDUMP_RESTART_COUNT.
     */
    private int dumpedCount;

    ThreadPoolMonitor(WebContainerManager manager) {
        super("ThreadPoolMonitor", false);
        this.webContainerMngr = manager;
    }

    @Override
    protected void doJob(Collection<Context> contextListSnapshot) {
        // Each map value is an array of pool managers; every manager in every array is visited.
        Map<String, ThreadPoolManager[]> threadPoolManagersMap = webContainerMngr.getThreadPoolManagersMap();
        for (ThreadPoolManager[] managerArray : threadPoolManagersMap.values()) {
            for (ThreadPoolManager manager : managerArray) {
                // Any boundary of zero or more enables the check for this pool.
                if (MAKE_THREADDUMP_BOUNDARY_SIZE >= 0) {
                    int size = ((WebThreadPoolExecutor) manager.getWebThreadPoolExecutor()).getActiveCount();

                    // Example: with boundary 100 and restart count 3, a pool with 101 active
                    // threads dumps and raises dumpedCount to 1; the third such dump, in any pool
                    // or run, takes the exit path.
                    if (size > MAKE_THREADDUMP_BOUNDARY_SIZE) {
                        logger.log(Level.WARNING,
                                "[WEB-DUMP] Make thread dump for this server (PID: "
                                        + CUtility.thisProcessPID
                                        + ", because worker thread pool size is over Boundry size(size: "
                                        + MAKE_THREADDUMP_BOUNDARY_SIZE + " )");

                        CUtility.dumpThreadStack(CUtility.thisProcessPID);
                        dumpedCount++;

                        if (MAKE_THREADDUMP_RESTART_COUNT != 0 && dumpedCount >= MAKE_THREADDUMP_RESTART_COUNT) {
                            try {
                                // Direct exit path: log, wait two seconds, then terminate with
                                // status -1.
                                if (MAKE_THREADDUMP_RESTART_WITHOUT_NODEMANAGER) {
                                    logger.log(Level.WARNING,
                                            "[WEB-DUMP] kill server immediately whitout NodeManger. by thread dump restart count: "
                                                    + dumpedCount);
                                    Thread.sleep(2000);
                                    System.exit(-1);
                                } else {
                                    NodeManagerConfig nodeCfg = NodeManagerConfig.getInstance();
                                    try {
                                        // Opening the socket is the reachability test; if it
                                        // cannot connect an IOException is thrown and the process
                                        // keeps running with only a warning.
                                        Socket socket = new Socket(nodeCfg.getHost(), nodeCfg.getPort());
                                        if (socket.isConnected()) {
                                            logger.log(Level.WARNING,
                                                    "[WEB-DUMP] kill server immediately. by thread dump restart count: "
                                                            + dumpedCount);

                                            Thread.sleep(2000);
                                            System.exit(-1);
                                        }
                                    } catch (IOException e) {
                                        logger.log(Level.WARNING,
                                                "[WEB-DUMP] Nodemanager is not detected. so cannot restart server");
                                    }
                                }
                            } catch (Throwable e) {
                                // Any other failure on the exit path, including an interrupted
                                // sleep, is logged and the monitor carries on to the pool check.
                                logger.log(Level.WARNING, "[WEB-DUMP] kill server failed:" + e);
                            }
                        }
                    }
                }

                // Runs for every pool whether or not the dump check is enabled or fired.
                manager.checkThreadPool();

                // Thread states are gathered only when this message's level is loggable, so the
                // collection is skipped otherwise.
                if (logger.isLoggable(JeusMessage_WebContainer2._3972_LEVEL)) {
                    String threadPoolId = manager.getThreadPoolId();
                    Collection<ThreadStateInfo> threadStates = manager.getThreadState(2);
                    logger.log(JeusMessage_WebContainer2._3972_LEVEL,
                            JeusMessage_WebContainer2._3972, threadPoolId, threadStates);
                }
            }
        }

        //if a maximum JSP count is configured, check the number of loaded JSPs.
        if (webContainerMngr.getContainerProperties().MAX_JSPCOUNT.value > 0) {
            // A configured maximum of zero or less skips this check.
            webContainerMngr.checkJspWrapperCount();
        }
    }
}
