/*
 * Response type for HTTP requests read straight from a socket; it only passes the container
 * manager and the web server output stream to HttpServletResponseImpl.
 */
package jeus.servlet.engine;

import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.io.WebServerOutputStream;
import jeus.util.logging.JeusLogger;

public class WebServletResponse extends HttpServletResponseImpl {
	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener.http");



	public WebServletResponse(WebContainerManager webContainerMngr, WebServerOutputStream woutputStream){
		super(webContainerMngr, woutputStream);
	}


}
