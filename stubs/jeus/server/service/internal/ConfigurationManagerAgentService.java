// Stand-in for the host's configuration agent: holds the configuration in effect and the registered observers, and applies a new configuration through them.
package jeus.server.service.internal;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jeus.server.config.Observable;
import jeus.server.config.Observer;
import jeus.server.config.Utils;
import jeus.util.server.config.ConfigurationChange;

public final class ConfigurationManagerAgentService {
	private static final List<Observer<?>> listeners = new CopyOnWriteArrayList<>();
	private static volatile Object rootObject;
	/** The configuration as last given, before the engine wrote its defaults into the one in effect. */
	private static volatile Object givenRoot;

	private ConfigurationManagerAgentService() {
	}

	/** The configuration in effect (this server's configuration binding), set by the server start. */
	public static void setRootObject(Object root) {
		rootObject = root;
		givenRoot = Utils.copy(root);
	}

	public static Object getRootObject() {
		return rootObject;
	}

	public static void addDomainListener(Observer<?> observer) {
		listeners.add(observer);
	}

	public static void removeDomainListener(Observer<?> observer) {
		listeners.remove(observer);
	}

	/**
	 * Applies a new configuration: every observer whose element differs between the configuration
	 * last given and the new one is called with the two. The observers write what they applied into
	 * the configuration in effect. Returns the changes they recorded, by path.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static synchronized Map<String, ConfigurationChange> applyChanges(Object newRoot) {
		Object before = givenRoot;
		givenRoot = Utils.copy(newRoot);
		Observable observable = new Observable(rootObject);
		for (Observer observer : listeners) {
			Object oldValue = Utils.read(before, observer.getQuery());
			Object newValue = Utils.read(newRoot, observer.getQuery());
			if (!Utils.equals(oldValue, newValue)) {
				observer.update(observable, oldValue, newValue);
			}
		}
		return observable.getChanges();
	}
}
