// Stand-in for the host's configuration being changed: the configuration in effect, and the changes observers record on it.
package jeus.server.config;

import java.util.LinkedHashMap;
import java.util.Map;

import jeus.util.server.config.ConfigurationChange;

public class Observable {
	private final Object rootObject;
	private final Map<String, ConfigurationChange> changes = new LinkedHashMap<>();

	public Observable(Object rootObject) {
		this.rootObject = rootObject;
	}

	/** The configuration in effect; observers write what they applied into it. */
	public Object getRootObject() {
		return rootObject;
	}

	/** The recorded changes by their path, in the order they were first asked for. */
	public synchronized Map<String, ConfigurationChange> getChanges() {
		return new LinkedHashMap<>(changes);
	}

	synchronized ConfigurationChange getChange(String path, Object oldValue, Object newValue) {
		return changes.computeIfAbsent(path, p -> new ConfigurationChange(p, oldValue, newValue));
	}
}
