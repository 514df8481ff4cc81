/*
 * HTTP response for AJP13 connections; it adds nothing to HttpServletResponseImpl and only
 * forwards the manager and web-server output stream to it.
 */
package jeus.servlet.engine;

import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.io.WebServerOutputStream;

public class Ajp13ServletResponse extends HttpServletResponseImpl {
	
	public Ajp13ServletResponse(WebContainerManager webContainerMngr, WebServerOutputStream out) {
		super(webContainerMngr, out);
	}

}
