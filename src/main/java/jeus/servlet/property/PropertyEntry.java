/*
 * Typed property holder with a fixed key, a mutable value and flags for scope, deprecation and
 * openness. The package-private setters return the entry so calls can be chained. Each subclass
 * parses text in convertAndSet and builds a bare copy of key and value in cloneEntryInternal.
 * cloneEntry then copies the three flags onto that copy.
 */
package jeus.servlet.property;

public abstract class PropertyEntry<T> {
	public final String key;
	public T value;
	public PropertyScope entryScope = PropertyScope.SCOPE_CONTEXT;
	public boolean deprecated;
	public boolean open = true;
	
	public PropertyEntry(String key, T value) {
		this.key = key;
		this.value = value;
	}
	
	PropertyEntry<T> value(T value) {
		this.value = value;
		return this;
	}
	
	PropertyEntry<T> scope(PropertyScope propertyScope) {
		this.entryScope = propertyScope;
		return this;
	}
	
	PropertyEntry<T> deprecated(boolean deprecated) {
		this.deprecated = deprecated;
		return this;
	}
	
	PropertyEntry<T> open(boolean open) {
		this.open = open;
		return this;
	}
	public abstract void convertAndSet(String value);
	
	public PropertyEntry<T> cloneEntry() {
		PropertyEntry<T> cloned = cloneEntryInternal();
		cloned.deprecated(deprecated);
		cloned.open(open);
		cloned.scope(entryScope);
		return cloned;
	}
	
	public abstract PropertyEntry<T> cloneEntryInternal();
}
