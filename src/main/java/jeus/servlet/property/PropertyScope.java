/*
 * Ordered scopes, container 0 < virtual host 1 < context 2; context can override container, not
 * the reverse.
 */
package jeus.servlet.property;

public enum PropertyScope {
	SCOPE_CONTAINER(0), SCOPE_VIRTUAL_HOST(1), SCOPE_CONTEXT(2);
	
	private int value;
	
	PropertyScope(int value) {
		this.value = value;
	}
	
	public boolean canOverride(PropertyScope targetScope) {
		return this.value >= targetScope.value;
	}
}
