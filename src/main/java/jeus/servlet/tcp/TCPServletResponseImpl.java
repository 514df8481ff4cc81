/*
 * Concrete TCP response built from a container manager, an output stream and a dispatcher config.
 * It adds no behavior to TCPServletResponse.
 */
package jeus.servlet.tcp;

import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.io.WebServerOutputStream;
import jeus.util.logging.JeusLogger;

public class TCPServletResponseImpl extends TCPServletResponse {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener.tcp");

    public TCPServletResponseImpl(WebContainerManager webContainerMngr, WebServerOutputStream out, TCPDispatcherConfig config) {
        super(webContainerMngr, out);
    }
}
