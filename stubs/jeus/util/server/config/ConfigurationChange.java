// Stand-in for the host server's record of one configuration change, as the config observers report it.
package jeus.util.server.config;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationChange {
	public enum State {
		NONE, ACTIVATED, PENDING
	}

	private final String query;
	private Object oldValue;
	private Object newValue;
	/** The value in effect after the change was handled. */
	private Object effectiveValue;
	private State state = State.NONE;
	private final List<ConfigurationChange> children = new ArrayList<>();

	public ConfigurationChange(String query, Object oldValue, Object newValue) {
		this.query = query;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	/** The child change of a sub-query, made on first use. */
	public synchronized ConfigurationChange getChild(String childQuery) {
		for (ConfigurationChange child : children) {
			if (child.query.equals(childQuery)) {
				return child;
			}
		}
		ConfigurationChange child = new ConfigurationChange(childQuery, null, null);
		children.add(child);
		return child;
	}

	public synchronized List<ConfigurationChange> getChildren() {
		return new ArrayList<>(children);
	}

	/** Applied at runtime: the new value is in effect. */
	public void setActivated() {
		state = State.ACTIVATED;
		effectiveValue = newValue;
	}

	public void setActivated(Object oldValue, Object newValue, Object effectiveValue) {
		set(State.ACTIVATED, oldValue, newValue, effectiveValue);
	}

	/** Not applied at runtime: it takes effect on restart, the old value stays in effect. */
	public void setPending() {
		state = State.PENDING;
		effectiveValue = oldValue;
	}

	public void setPending(Object oldValue, Object newValue, Object effectiveValue) {
		set(State.PENDING, oldValue, newValue, effectiveValue);
	}

	private void set(State state, Object oldValue, Object newValue, Object effectiveValue) {
		this.state = state;
		this.oldValue = oldValue;
		this.newValue = newValue;
		this.effectiveValue = effectiveValue;
	}

	public String getQuery() {
		return query;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}

	public State getState() {
		return state;
	}

	/** Pending when this change or one of its children is pending. */
	public synchronized boolean isPending() {
		if (state == State.PENDING) {
			return true;
		}
		for (ConfigurationChange child : children) {
			if (child.isPending()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return query + " " + state + " (" + oldValue + " -> " + newValue + ", in effect: " + effectiveValue + ")";
	}
}
