// Stand-in for the host's base of configuration observers: compares fields and records the resulting changes.
package jeus.server.config;

import java.util.LinkedHashMap;
import java.util.Map;

import jeus.server.config.observer.ListHandler;
import jeus.server.config.observer.Modify;
import jeus.server.config.util.QueryFactory;
import jeus.util.server.config.ConfigurationChange;

public abstract class AbstractModifyObserver {
	/** Entry of the tracked changes when the whole element appeared or disappeared. */
	public static final String THIS = "_this_";

	protected String query;
	protected String[] queries = new String[0];

	public String getQuery() {
		return query;
	}

	public String[] getQueries() {
		return queries;
	}

	protected String getServerQuery() {
		return QueryFactory.getServerQuery();
	}

	/** The given fields whose values differ between the two elements, by field name. */
	protected Map<String, Modify> trackingChanges(Object oldValue, Object newValue, String[] fields) {
		return track(oldValue, newValue, fields);
	}

	static Map<String, Modify> track(Object oldValue, Object newValue, String[] fields) {
		Map<String, Modify> changes = new LinkedHashMap<>();
		if ((oldValue == null) != (newValue == null)) {
			changes.put(THIS, new Modify(oldValue, newValue));
		}
		for (String field : fields) {
			Object o = oldValue == null ? null : Utils.read(oldValue, field);
			Object n = newValue == null ? null : Utils.read(newValue, field);
			if (!Utils.equals(o, n)) {
				changes.put(field, new Modify(o, n));
			}
		}
		return changes;
	}

	/** The change recorded for this observer's element (for a list handler, for the entry added or removed). */
	@SuppressWarnings("rawtypes")
	protected ConfigurationChange getObserverConfigurationChange(Observable observable, Object oldValue, Object newValue,
			Object resultValue) {
		String path = query == null ? "" : query;
		if (this instanceof ListHandler) {
			String id = ((ListHandler) this).getId();
			Object entry = newValue != null ? newValue : oldValue;
			if (entry != null) {
				path = path + "[" + id + "=" + Utils.readProperty(entry, id) + "]";
			}
		}
		return observable.getChange(path, oldValue, newValue);
	}

	/** The change recorded for one field under a change got from getObserverConfigurationChange. */
	protected ConfigurationChange getObserverChildConfigurationChange(ConfigurationChange parent, String field) {
		return parent.getChild(field);
	}

	protected void activate(Modify modify, ConfigurationChange change) {
		change.setActivated(modify.getOldValue(), modify.getNewValue(), modify.getNewValue());
	}

	protected void pending(Modify modify, ConfigurationChange change) {
		change.setPending(modify.getOldValue(), modify.getNewValue(), modify.getOldValue());
	}
}
