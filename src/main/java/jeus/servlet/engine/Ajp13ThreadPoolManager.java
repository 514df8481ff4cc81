/*
 * Thread pool manager for an AJP13 listener, named and given a cutoff handler by the descriptor's
 * listener id. It supplies no request processor: newRequestProcessor returns null for every
 * socket.
 */
package jeus.servlet.engine;

import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;

public class Ajp13ThreadPoolManager extends ThreadPoolManager {

	public Ajp13ThreadPoolManager(WebContainerManager webContainerMngr,
			ConnectionDescriptor desc) {
		super(webContainerMngr, desc, desc.getListenerId(), false,
				new ThreadPoolManager.ConnectionCutoffHandler(desc.getListenerId()));
	}

	@Override
	public RequestProcessor newRequestProcessor(ServletSocket socket) {
		return null;
	}
}
