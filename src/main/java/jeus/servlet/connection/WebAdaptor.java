/*
 * Base for the container's network listeners. It holds the connection descriptor, copies the
 * listener id and type from it when constructed, and owns the listener's management bean. init
 * must run before destroy, because init creates the bean that destroy removes. start and stop are
 * left to each concrete listener.
 */
package jeus.servlet.connection;

import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.ContainerException;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.management.WebEngineMoInternal;
import jeus.servlet.management.WebListenerMoInternal;
import jeus.util.logging.JeusLogger;

public abstract class WebAdaptor implements Runnable, Comparable<WebAdaptor> {
    protected static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener");
    
    protected final WebContainerManager webContainerManager;
    protected final ConnectionDescriptor connectionDescriptor;

    protected final String id;

    protected final String type;
    
    /**
     * listener's mbean
     */
    protected WebListenerMoInternal webListenerMo;

    public abstract ThreadPoolManager[] getThreadPoolManager();
    
    protected WebAdaptor(WebContainerManager webContainerManager, ConnectionDescriptor connectionDescriptor) {
        this.webContainerManager = webContainerManager;
        this.connectionDescriptor = connectionDescriptor;
        this.id = connectionDescriptor.getListenerId();
        this.type = connectionDescriptor.getListenerType();
    }
    
    public void init() throws ContainerException {
        try {
			// create listener mbean
            WebEngineMoInternal webEngineMo = this.webContainerManager.getWebEngineMBeanInstance();
            // Any failure here, including a runtime exception such as a missing engine bean, is
            // wrapped in a ContainerException; ListenerFactory lets that end the whole listener
            // build.
            webListenerMo = WebListenerMoInternal.createMBean(id, webEngineMo.getObjectName(), this, type);
			webListenerMo.start();
		} catch (Exception e) {
			throw new ContainerException(e);
        }
    }
    
    abstract public void start() throws ContainerException;
    
    public abstract void stop();

	/**
	 * Destroys MBean for the listener of an adaptor.
	 */
    public void destroy() {
        webListenerMo.destroyMBean();
    }

    public ConnectionDescriptor getConnectionDescriptor() {
        return connectionDescriptor;
    }

    public WebContainerManager getWebContainerManager() {
        return webContainerManager;
    }
    
    public String getId() {
        return id;
    }
    
    public String getType() {
        return type;
    }

    public WebListenerMoInternal getWebListenerMoInternal() {
        return webListenerMo;
    }

    /**
     * Compares ids only, so two adaptors of different types with the same id compare as equal; ids
     * "http1" and "http2" sort in that order.
     */
    public int compareTo(WebAdaptor other) {
        return id.compareTo(other.getId());
    }
    
    /**
     * For example, type HttpListener and id http1 print as HttpListener-http1.
     */
    public String toString() {
        return type+"-"+id;
    }
}
