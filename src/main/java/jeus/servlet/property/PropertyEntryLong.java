/*
 * Long entry: Long.valueOf throws NumberFormatException on null or unparsable text, and the old
 * value is then kept.
 */
package jeus.servlet.property;

public class PropertyEntryLong extends PropertyEntry<Long> {

	public PropertyEntryLong(String key, Long value) {
		super(key, value);
	}

	@Override
	public void convertAndSet(String value) {
		this.value(Long.valueOf(value));
	}

	@Override
	public PropertyEntry<Long> cloneEntryInternal() {
		return new PropertyEntryLong(key, value);
	}

}
