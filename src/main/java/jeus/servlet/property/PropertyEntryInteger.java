/*
 * Integer entry: Integer.valueOf throws NumberFormatException on null, blank or out-of-range text,
 * and the value is then left unchanged.
 */
package jeus.servlet.property;

public class PropertyEntryInteger extends PropertyEntry<Integer> {

	public PropertyEntryInteger(String key, Integer value) {
		super(key, value);
	}

	@Override
	public void convertAndSet(String value) {
		this.value(Integer.valueOf(value));
	}

	@Override
	public PropertyEntry<Integer> cloneEntryInternal() {
		return new PropertyEntryInteger(key, value);
	}

}
