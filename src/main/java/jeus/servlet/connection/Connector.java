/*
 * Abstract base for a deprecated connector kind that is runnable and ordered by listener id. The
 * constructor copies the id and type from a connection descriptor and then calls initParameters,
 * which keeps the descriptor and its port; subclasses supply the thread pools, init, start, run
 * and destroy. registerMBean creates and starts a listener management bean, then registers each
 * thread pool manager under it inside a code-subject login.
 */
package jeus.servlet.connection;

import java.util.logging.Level;

import jeus.security.base.SecurityCommonService;
import jeus.security.base.ServiceException;
import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.ContainerException;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.management.WebEngineMoInternal;
import jeus.servlet.management.WebListenerMoInternal;
import jeus.util.LeftTime;
import jeus.util.logging.JeusLogger;

@Deprecated
public abstract class Connector implements Runnable, Comparable<Connector> {
	protected final static JeusLogger logger =
			ServletLoggers.getLogger("jeus.servlet.listener");
	
	protected final WebContainerManager webContainerMngr;
	protected final String listenerId;
	protected final String listenerType;

	protected ConnectionDescriptor connDesc;
	protected String ip;
	/**
	 * Default port, replaced by the descriptor's port in initParameters.
	 */
	protected int port = 8080;
	protected int backlog = 50;

	protected WebListenerMoInternal webListenerMo;
	
	protected Connector(WebContainerManager webContainerMngr, ConnectionDescriptor desc) throws ContainerException {
		this.webContainerMngr = webContainerMngr;
		listenerId = desc.getListenerId();
		listenerType = desc.getListenerType();

		// Overrides of initParameters run here, before any subclass field initializers have run.
		initParameters(desc);
	}
	
	protected void initParameters(ConnectionDescriptor desc) throws ContainerException {
		this.connDesc = desc;

		this.port = connDesc.getPort();
	}
	
	public String toString() {
		return listenerType + "-" + listenerId;
	}
	
	public String getListenerId() {
		// Reads the current descriptor, while toString and compareTo use the id captured at
		// construction.
		return connDesc.getListenerId();
	}
	
	public String getListenerType() {
		return listenerType;
	}
	
	public int getPort() {
		return port;
	}

	public boolean isSecure() {
		return connDesc.isSecure();
	}

	public ConnectionDescriptor getConnectionDescriptor() {
		return connDesc;
	}
	
	/* methods for connector configuring and monitoring */
	public abstract ThreadPoolManager[] getThreadPoolManager();
	public abstract void init() throws ContainerException;
	public abstract void startConnector() throws ContainerException;
	public abstract void run();
	public abstract void destroy();

	public void waitUntilWorkersDone(LeftTime shutdownLeftTime) {
		//The default implementation does nothing
	}
	
	public void registerMBean(WebEngineMoInternal webEngineMo, String _type) {
		try {
			webListenerMo = WebListenerMoInternal.createMBean(listenerId, webEngineMo.getObjectName(), this, _type);
			webListenerMo.start();
		} catch (Exception e) {
			if(logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, e.getMessage(), e);
			}
		}
		
    	// Runs even when bean creation failed, passing whatever webListenerMo holds at that point
    	// to each pool manager.
    	registerPoolManagerMBean();
	}

    public void registerPoolManagerMBean() {
    	try {
			// Pool managers register under the code subject; the logout in finally runs on every
			// path, including the early return for a null array.
			SecurityCommonService.loginCodeSubject();
    		ThreadPoolManager[] thPoolMgrs = getThreadPoolManager();
	    	if (thPoolMgrs == null) return;
	    	
	    	for (ThreadPoolManager thPoolMgr : thPoolMgrs) {
	    		thPoolMgr.registerMBean(webListenerMo);
	    	}
    	} catch (jeus.security.base.SecurityException e) {
			e.printStackTrace();
		} catch (ServiceException e) {
			e.printStackTrace();
		} finally {
			try {
				SecurityCommonService.logout();
			} catch (jeus.security.base.SecurityException e) {
				e.printStackTrace();
			} catch (ServiceException e) {
				e.printStackTrace();
			} 
		}
    }
    
    public WebListenerMoInternal getMBean() {
    	return webListenerMo;
    }
	
	public void unregisterMBean() {
		// Skips the call when registerMBean never produced a bean.
		if (webListenerMo != null) {
			webListenerMo.destroyMBean();
		}
	}

	public int compareTo(Connector otherListener) {
		// Orders connectors by comparing listener id strings; a null id on either side throws.
		return listenerId.compareTo(otherListener.getListenerId());
	}
}
