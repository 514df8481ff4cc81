/*
 * String entry: convertAndSet stores the text as given, null included, and a clone shares the same
 * string.
 */
package jeus.servlet.property;

public class PropertyEntryString extends PropertyEntry<String> {

	public PropertyEntryString(String key, String value) {
		super(key, value);
	}

	@Override
	public void convertAndSet(String value) {
		this.value(value);
	}

	@Override
	public PropertyEntry<String> cloneEntryInternal() {
		return new PropertyEntryString(key, value);
	}
	
}
