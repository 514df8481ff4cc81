package jeus.servlet.threadpool;

import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.Ajp13ThreadPoolManager;
import jeus.servlet.engine.ContainerException;
import jeus.servlet.engine.HttpThreadPoolManager;
import jeus.servlet.engine.TCPThreadPoolManager;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;

/**
 * Maps the listener type configured on a connection to the thread pool manager that serves it.
 */
public class ThreadPoolFactory {
	/**
	 * Gets the <code>ThreadPoolManager</code> which is configured at jeus
	 * connection of domain.xml.
	 * 
	 * @param manager
	 *            WebContainerManager
	 * @param descriptor
	 *            ConnectionDescriptor
	 * @return ThreadPoolManager, or null for composite listeners and WebtoB connectors
	 * @throws ContainerException
	 */
	public static ThreadPoolManager getListenerThreadPoolManager(WebContainerManager manager, ConnectionDescriptor descriptor) throws ContainerException {
		// Left null for the composite and WebtoB types, so callers must handle a null result.
		ThreadPoolManager threadpoolmanager = null;
		// The match is exact and case sensitive. A null or unknown type falls through to the
		// exception.
		String listenerType = descriptor.getListenerType();
		if ("HttpListener".equals(listenerType)) {
			threadpoolmanager = new HttpThreadPoolManager(manager, descriptor);
		} else if ("Ajp13Listener".equals(listenerType)) {
			threadpoolmanager = new Ajp13ThreadPoolManager(manager, descriptor);
		} else if ("TcpListener".equals(listenerType)) {
			threadpoolmanager = new TCPThreadPoolManager(manager, descriptor);
		} else if ("CompositeListener".equals(listenerType)) {
			/* no thread pool manager for this listener type */
		} else if ("WebtobConnector".equals(listenerType)) {
			/* no thread pool manager for this listener type */
		} else {
			throw new ContainerException("msg");
		}
		return threadpoolmanager;
	}

	/**
	 * Returns no default <code>ThreadPoolManager</code>.
	 * 
	 * @return always null
	 */
	public static ThreadPoolManager getThreadPoolManager() throws ContainerException {
		// There is no default pool; this always returns null.
		ThreadPoolManager threadpoolmanager = null;

		return threadpoolmanager;
	}
}
