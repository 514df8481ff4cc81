/*
 * Builds connectors from a container descriptor and prepares each one for use. getConnectors
 * creates one connector per descriptor whose type equals TMAX_CONNECTOR, keyed by listener id, and
 * skips every other type; initConnector then initialises a connector and registers its bean under
 * the web engine bean.
 */
package jeus.servlet.connection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.ContainerException;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.descriptor.WebContainerDescriptor;
import jeus.servlet.management.WebEngineMoInternal;

@Deprecated
public class ConnectorFactory {
	public static final String WEBTOB_CONNECTOR = "WebtobConnector"; 
	public static final String TMAX_CONNECTOR = "TmaxConnector";
	
	public static Map<String, Connector> getConnectors(WebContainerManager webContainerManager,
			WebContainerDescriptor webContainerDesc) throws ContainerException {
		Map<String, Connector> connectors = new ConcurrentHashMap<String, Connector>();
		Map<String, ConnectionDescriptor> connDescs = webContainerDesc.getConnectionDescriptor();
		
		for (ConnectionDescriptor connectionDescriptor : connDescs.values()) {
			String id = connectionDescriptor.getListenerId();
			String type = connectionDescriptor.getListenerType();
			Connector connector = null;
			
			// Only this type yields a connector; a null type throws here.
			if (type.equals(ConnectorFactory.TMAX_CONNECTOR)) {
				connector = new TmaxConnector(webContainerManager, connectionDescriptor);
			}
			
			if (connector != null) {
				// A second descriptor with the same id replaces the earlier connector in the map.
				connectors.put(id, connector);
			}
		}
		
		return connectors;
	}
	
	public static void initConnector(WebContainerManager webContainerManager, Connector connector) throws ContainerException {
		WebEngineMoInternal webEngineMo = webContainerManager.getWebEngineMBeanInstance();
		// init runs first; if it throws, no bean is registered for this connector.
		connector.init();
		connector.registerMBean(webEngineMo, connector.getListenerType());
	}
}
