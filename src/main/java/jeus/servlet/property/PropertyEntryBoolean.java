/*
 * Boolean entry: convertAndSet uses Boolean.valueOf, so any text other than a case-insensitive
 * "true", null included, sets false.
 */
package jeus.servlet.property;

public class PropertyEntryBoolean extends PropertyEntry<Boolean> {

    public PropertyEntryBoolean(String key, Boolean value) {
        super(key, value);
    }

    @Override
    public void convertAndSet(String value) {
        this.value(Boolean.valueOf(value));
    }

    @Override
    public PropertyEntry<Boolean> cloneEntryInternal() {
        return new PropertyEntryBoolean(key, value);
    }
}
