/*
 * Sets up the worker pool for one TCP listener. The listener id from the connection descriptor
 * both identifies the pool and keys the ConnectionCutoffHandler passed to ThreadPoolManager.
 */
package jeus.servlet.engine;

import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.util.logging.JeusLogger;

public class TCPThreadPoolManager extends ThreadPoolManager {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.threadpool.tcp");

    public TCPThreadPoolManager(WebContainerManager webContainerManager, ConnectionDescriptor desc) {
        super(webContainerManager, desc, desc.getListenerId(), false,
                new ConnectionCutoffHandler(desc.getListenerId()));
    }

    @Override
    public RequestProcessor newRequestProcessor(ServletSocket socket) {
        return null;
    }
}
