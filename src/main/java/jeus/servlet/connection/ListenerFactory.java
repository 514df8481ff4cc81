/*
 * Builds the container's web listeners from its connection descriptors. Each descriptor's listener
 * type string picks one concrete adaptor class, and that adaptor is initialised, which creates and
 * starts its management bean. The adaptor is then stored under the descriptor's listener id. The
 * adaptors are not started here; the returned map only lets callers find them by id.
 */
package jeus.servlet.connection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connection.ajp13.Ajp13Listener;
import jeus.servlet.connection.composite.CompositeListener;
import jeus.servlet.connection.http.HttpListener;
import jeus.servlet.connection.tcp.TcpListener;
import jeus.servlet.engine.ContainerException;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.descriptor.WebContainerDescriptor;

public class ListenerFactory {
	
	public static final String ADMIN_HTTP_LISTENER_NAME = "ADMIN-HTTP";

	// Listener types
	public static final String HTTP_LISTENER = "HttpListener";
	public static final String AJP13_LISTENER = "Ajp13Listener";
	public static final String TCP_LISTENER = "TcpListener";
	public static final String COMPOSITE_LISTENER = "CompositeListener";
	public static final String WEBTOB_CONNECTOR = "WebtobConnector";
	
	public static Map<String, WebAdaptor> getListeners(WebContainerManager webContainerManager, WebContainerDescriptor webContainerDesc) throws ContainerException {
		
		Map<String, WebAdaptor> webAdaptors = new ConcurrentHashMap<String, WebAdaptor>();

		Map<String, ConnectionDescriptor> connDescs = webContainerDesc.getConnectionDescriptor();

		// A type that matches none of the five constants yields no adaptor and the descriptor is
		// skipped without notice. A repeated listener id replaces the earlier adaptor in the map
		// after that earlier one was already initialised.
		for (ConnectionDescriptor connectionDescriptor : connDescs.values()) {
			String id = connectionDescriptor.getListenerId();
			String type = connectionDescriptor.getListenerType();
			
			WebAdaptor webAdaptor = null;
			if (HTTP_LISTENER.equals(type)) {
				webAdaptor = new HttpListener(webContainerManager, connectionDescriptor);
			} else if (AJP13_LISTENER.equals(type)) {
				webAdaptor = new Ajp13Listener(webContainerManager, connectionDescriptor);
			} else if (TCP_LISTENER.equals(type)) {
				webAdaptor = new TcpListener(webContainerManager, connectionDescriptor);
			} else if (COMPOSITE_LISTENER.equals(type)) {
				webAdaptor = new CompositeListener(webContainerManager, connectionDescriptor);
			} else if (WEBTOB_CONNECTOR.equals(type)) {
				webAdaptor = new WebtoBConnector(webContainerManager, connectionDescriptor);
			}
			
			if (webAdaptor != null) {
				// init runs before put, so a ContainerException from any adaptor ends the whole
				// call, and the partly filled map is never returned.
				webAdaptor.init();
				webAdaptors.put(id, webAdaptor);
			}
		}
		
		return webAdaptors;
	}
}
