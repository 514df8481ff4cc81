// Stand-in for the host's record of one changed configuration value.
package jeus.server.config.observer;

public class Modify {
	private final Object oldValue;
	private final Object newValue;

	public Modify(Object oldValue, Object newValue) {
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}
}
