// Stand-in for the host's factory that turns field and list handlers into configuration observers.
package jeus.server.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jeus.server.config.observer.ListHandler;
import jeus.server.config.observer.Modify;
import jeus.server.config.observer.ModifyHandler;
import jeus.server.config.util.QueryFactory;

public final class ObserverFactory {
	private ObserverFactory() {
	}

	/** An observer that hands the changed fields of its element to the handler. */
	public static <T> Observer<T> getObserver(final ModifyHandler handler) {
		return new Observer<T>() {
			public String getQuery() {
				return handler.getQuery();
			}

			public void update(Observable observable, T oldValue, T newValue) {
				Map<String, Modify> changes = AbstractModifyObserver.track(oldValue, newValue, handler.getQueries());
				if (!changes.isEmpty()) {
					handler.applyChanges(observable, changes);
				}
			}
		};
	}

	/**
	 * An observer that tells the handler of entries added to or removed from its list, matched by
	 * the handler's id field. Observing an element rather than a list, it compares the entries of
	 * all the element's lists; a handler without a query observes the web connections.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Observer<Object> getObserver(final ListHandler handler) {
		return new Observer<Object>() {
			public String getQuery() {
				return handler.getQuery() != null ? handler.getQuery() : QueryFactory.getWebConnectionsQuery();
			}

			public void update(Observable observable, Object oldValue, Object newValue) {
				List<Object> oldEntries = entries(oldValue), newEntries = entries(newValue);
				List<Object> liveEntries = entries(Utils.read(observable.getRootObject(), getQuery()));
				for (Object entry : oldEntries) {
					if (find(newEntries, entry) == null) {
						// the entry as it stands in the configuration in effect, so the handler can remove it there
						Object live = find(liveEntries, entry);
						handler.remove(observable, id(entry), live != null ? live : entry);
					}
				}
				for (Object entry : newEntries) {
					if (find(oldEntries, entry) == null) {
						handler.add(observable, id(entry), entry);
					}
				}
			}

			private String id(Object entry) {
				return String.valueOf(Utils.readProperty(entry, handler.getId()));
			}

			private Object find(List<Object> entries, Object entry) {
				for (Object candidate : entries) {
					if (candidate.getClass() == entry.getClass() && id(candidate).equals(id(entry))) {
						return candidate;
					}
				}
				return null;
			}
		};
	}

	private static List<Object> entries(Object value) {
		List<Object> entries = new ArrayList<>();
		if (value instanceof List) {
			entries.addAll((List<?>) value);
		} else if (value != null) {
			for (java.lang.reflect.Method m : value.getClass().getMethods()) {
				if (m.getParameterCount() == 0 && List.class.isAssignableFrom(m.getReturnType()) && m.getName().startsWith("get")) {
					entries.addAll((List<?>) Utils.readProperty(value, Character.toLowerCase(m.getName().charAt(3)) + m.getName().substring(4)));
				}
			}
		}
		return entries;
	}
}
