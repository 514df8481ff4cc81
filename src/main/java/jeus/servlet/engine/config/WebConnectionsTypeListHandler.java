/*
 * Reacts to web connection entries being added to or removed from the server configuration list.
 * For an added entry, add fills in defaults, builds a connection descriptor for the entry's type
 * and registers it with the container descriptor. It then initializes and starts the matching
 * listener or connector, registers a modify observer for it, marks the change activated and
 * appends the entry to the stored WebConnectionsType. Any throwable, or a dispatcher config class
 * that cannot be loaded for TCP or Tmax entries, leaves the change pending instead. remove records
 * the removal as pending, drops the listener's modify observer and logs the name.
 */
package jeus.servlet.engine.config;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.server.classloader.RootClassLoaderHelper;
import jeus.server.config.AbstractModifyObserver;
import jeus.server.config.Observable;
import jeus.server.config.Utils;
import jeus.server.config.observer.ListHandler;
import jeus.server.config.util.QueryFactory;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connection.Connector;
import jeus.servlet.connection.ConnectorFactory;
import jeus.servlet.connection.TmaxConnector;
import jeus.servlet.connection.WebAdaptor;
import jeus.servlet.connection.WebtoBConnector;
import jeus.servlet.connection.ajp13.Ajp13Listener;
import jeus.servlet.connection.http.HttpListener;
import jeus.servlet.connection.tcp.TcpListener;
import jeus.servlet.deployment.descriptor.DescriptorException;
import jeus.servlet.engine.ContainerException;
import jeus.servlet.engine.WebContainer;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.descriptor.WebContainerDescriptor;
import jeus.servlet.engine.descriptor.WebContainerJaxbHelper;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.logging.JeusLogger;
import jeus.util.server.config.ConfigurationChange;
import jeus.util.xml.XMLUtils;
import jeus.xml.binding.jeusDD.Ajp13ListenerType;
import jeus.xml.binding.jeusDD.CommonWebListenerType;
import jeus.xml.binding.jeusDD.HttpListenerType;
import jeus.xml.binding.jeusDD.ServerType;
import jeus.xml.binding.jeusDD.TcpListenerType;
import jeus.xml.binding.jeusDD.TmaxConnectorType;
import jeus.xml.binding.jeusDD.WebConnectionsType;
import jeus.xml.binding.jeusDD.WebtobConnectorType;

public class WebConnectionsTypeListHandler extends AbstractModifyObserver implements ListHandler<Object> {

	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.config.web");

	@Override
	public String getId() {
		// List entries are matched by their name field.
		return "name";
	}

	@Override
	public void add(Observable observable, String id, Object target) {
		// Defaults are filled into the target before any descriptor is built from it, so unset
		// fields carry their default values.
		XMLUtils.fillDefault(target);
		WebContainerManager webContainerManager = WebContainer.getInstance().getContainerManager();
		WebContainerDescriptor webContainerDescriptor = webContainerManager.getWebContainerDescriptor();
		// The stored connections list is found by joining the server query and the web-connections
		// query with a dot.
		WebConnectionsType resultJaxb = (WebConnectionsType) Utils.read(observable.getRootObject(), getServerQuery() + "." + QueryFactory.getWebConnectionsQuery());
		
		try {
			ServerType serverType = JEUSConfigurationRoot.getInstance().getServerDescriptor().getServerType();
			
			if (target instanceof HttpListenerType) {
				HttpListenerType httpListenerType = (HttpListenerType) target;
				// HTTP, AJP and TCP descriptors also take the server's listeners section; the
				// WebtoB and Tmax descriptors are built from the entry alone.
				ConnectionDescriptor connectionDescriptor = WebContainerJaxbHelper.makeHttpListenerDescriptor((HttpListenerType)target, serverType.getListeners());
				WebAdaptor listener = new HttpListener(webContainerManager, connectionDescriptor);
				// Each branch runs in the same order: register the descriptor, start the adaptor,
				// register the observer and mark the change activated, then append to the stored
				// list. If any step throws, the catch below marks the change pending and the entry
				// is not appended.
				webContainerDescriptor.addConnectionDescriptor(connectionDescriptor.getListenerId(), connectionDescriptor);
				startWebAdaptor(listener, webContainerManager);
				changeConfiguration(connectionDescriptor, observable, target);
				resultJaxb.getHttpListener().add(httpListenerType);
			} else if (target instanceof Ajp13ListenerType) {
				Ajp13ListenerType ajp13ListenerType = (Ajp13ListenerType) target;
				ConnectionDescriptor connectionDescriptor = WebContainerJaxbHelper.makeAjpListenerDescriptor(ajp13ListenerType, serverType.getListeners());
				WebAdaptor listener = new Ajp13Listener(webContainerManager, connectionDescriptor);
				webContainerDescriptor.addConnectionDescriptor(connectionDescriptor.getListenerId(), connectionDescriptor);
				startWebAdaptor(listener, webContainerManager);
				changeConfiguration(connectionDescriptor, observable, target);
				resultJaxb.getAjp13Listener().add(ajp13ListenerType);
			} else if (target instanceof WebtobConnectorType) {
				WebtobConnectorType webtobConnectorType = (WebtobConnectorType) target;
				ConnectionDescriptor connectionDescriptor = WebContainerJaxbHelper.makeWebtoBConnectionDescriptor(webtobConnectorType);
				WebAdaptor webAdaptor = new WebtoBConnector(webContainerManager, connectionDescriptor);
				webContainerDescriptor.addConnectionDescriptor(connectionDescriptor.getListenerId(), connectionDescriptor);
				startWebAdaptor(webAdaptor, webContainerManager);
				changeConfiguration(connectionDescriptor, observable, target);
				resultJaxb.getWebtobConnector().add(webtobConnectorType);
			} else if (target instanceof TcpListenerType) {
				TcpListenerType tcpListenerType = (TcpListenerType) target;
				// The dispatcher config class must load through the root class loader. If it does
				// not, the failure is logged, the change is marked pending and add returns before
				// anything is registered or started.
				try {
					RootClassLoaderHelper.loader.loadClass(tcpListenerType.getDispatcherConfigClass());
				} catch (Throwable t) {
					if (logger.isLoggable(JeusMessage_WebContainer0._1039_LEVEL)) {
						logger.log(JeusMessage_WebContainer0._1039_LEVEL, JeusMessage_WebContainer0._1039, tcpListenerType.getName(), t);
					}
					ConfigurationChange configurationChange = getObserverConfigurationChange(observable, null, target, target);
					configurationChange.setPending();
					return;
				}
				ConnectionDescriptor connectionDescriptor = WebContainerJaxbHelper.makeTcpListenerDescriptor(tcpListenerType, serverType.getListeners());
				WebAdaptor listener = new TcpListener(webContainerManager, connectionDescriptor);
				webContainerDescriptor.addConnectionDescriptor(connectionDescriptor.getListenerId(), connectionDescriptor);
				startWebAdaptor(listener, webContainerManager);
				changeConfiguration(connectionDescriptor, observable, target);
				resultJaxb.getTcpListener().add(tcpListenerType);
			} else if (target instanceof TmaxConnectorType) {
				TmaxConnectorType tmaxConnectorType = (TmaxConnectorType) target;
				try {
					RootClassLoaderHelper.loader.loadClass(tmaxConnectorType.getDispatcherConfigClass());
				} catch (Throwable t) {
					if (logger.isLoggable(JeusMessage_WebContainer0._1040_LEVEL)) {
						logger.log(JeusMessage_WebContainer0._1040_LEVEL, JeusMessage_WebContainer0._1040, tmaxConnectorType.getName(), t);
					}
					ConfigurationChange configurationChange = getObserverConfigurationChange(observable, null, target, target);
					configurationChange.setPending();
					return;
				}
				ConnectionDescriptor connectionDescriptor = WebContainerJaxbHelper.makeTmaxConnectorDescriptor(tmaxConnectorType);
				Connector connector = new TmaxConnector(webContainerManager, connectionDescriptor);
				webContainerDescriptor.addConnectionDescriptor(connectionDescriptor.getListenerId(), connectionDescriptor);
				// Tmax connectors take the connector path rather than the WebAdaptor path.
				startConnector(connector, webContainerManager);
				changeConfiguration(connectionDescriptor, observable, target);
				resultJaxb.getTmaxConnector().add(tmaxConnectorType);
			}
		} catch (Throwable t) {
			// The name for the log message is read through CommonWebListenerType. A target that
			// matches none of the five types never reaches here; add simply returns without
			// recording any change.
			CommonWebListenerType commonWebListenerType = (CommonWebListenerType) target;
			if (logger.isLoggable(JeusMessage_WebContainer0._1033_LEVEL)) {
				logger.log(JeusMessage_WebContainer0._1033_LEVEL, JeusMessage_WebContainer0._1033, commonWebListenerType.getName(), t);
			}
			ConfigurationChange configurationChange = getObserverConfigurationChange(observable, null, target, target);
			configurationChange.setPending();
			return;
		}
	}
	
	/**
	 * The adaptor is initialized, then registered with the manager, then started.
	 */
	private void startWebAdaptor(WebAdaptor webAdaptor, WebContainerManager webContainerManager) throws ContainerException {
		webAdaptor.init();
		webContainerManager.addWebAdaptor(webAdaptor);
		webAdaptor.start();
	}
	
	@Deprecated
	private void startConnector(Connector connector, WebContainerManager webContainerManager) throws ContainerException {
		ConnectorFactory.initConnector(webContainerManager, connector);
		webContainerManager.addConnector(connector);
		connector.startConnector();
	}
	
	private void changeConfiguration(ConnectionDescriptor connectionDescriptor, Observable observable, Object target) throws DescriptorException {
		// A modify observer is registered under the listener id, so later edits to this entry are
		// tracked.
		WebContainer.getInstance().getContainerManager().addWebListenerTypeModifyObserver(connectionDescriptor.getListenerId(), connectionDescriptor.getListenerType());
		// A null old value with the target as both the new and the resulting value records the
		// entry as an addition.
		ConfigurationChange configurationChange = getObserverConfigurationChange(observable, null, target, target);
		configurationChange.setActivated();
	}

	@Override
	public void remove(Observable observable, String id, Object target) {
		String targetName = ((CommonWebListenerType) target).getName();
		// The removal is recorded as the old target with no new or resulting value and is left
		// pending.
		ConfigurationChange configurationChange = getObserverConfigurationChange(observable, target, null, null);
		configurationChange.setPending();
		WebContainer.getInstance().getContainerManager().removeCommonWebListenerTypeModifyObserver(targetName);

		// The null check only controls the log message; the observer removal above has already run
		// with whatever name the target had.
		if (targetName != null) {
			if (logger.isLoggable(JeusMessage_WebContainer0._1034_LEVEL)) {
				logger.log(JeusMessage_WebContainer0._1034_LEVEL, JeusMessage_WebContainer0._1034, targetName);
			}
		}
	}
}
