// Stand-in for the host's property-based transport configuration.
package jeus.transport;

import java.util.Properties;

/**
 * Settings kept as string properties. A new config starts with the system properties whose keys
 * it accepts, so they act as defaults.
 */
public abstract class TransportConfig {
    private final Properties properties = new Properties();

    protected TransportConfig() {
        for (String key : System.getProperties().stringPropertyNames()) {
            if (accept(key)) {
                properties.setProperty(key, System.getProperty(key));
            }
        }
    }

    /** Whether a property key belongs to this kind of config. */
    protected abstract boolean accept(String key);

    public boolean containsKey(String key) {
        return properties.containsKey(key);
    }

    public void setProperty(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public void setIntProperty(String key, int value) {
        setProperty(key, Integer.toString(value));
    }

    /** 0 when the key is not set. */
    public int getIntProperty(String key) {
        return getIntProperty(key, 0);
    }

    public int getIntProperty(String key, int defaultValue) {
        String v = getProperty(key);
        return v == null ? defaultValue : Integer.parseInt(v.trim());
    }

    public void setLongProperty(String key, long value) {
        setProperty(key, Long.toString(value));
    }

    public long getLongProperty(String key, long defaultValue) {
        String v = getProperty(key);
        return v == null ? defaultValue : Long.parseLong(v.trim());
    }

    public void setBooleanProperty(String key, boolean value) {
        setProperty(key, Boolean.toString(value));
    }

    public boolean getBooleanProperty(String key, boolean defaultValue) {
        String v = getProperty(key);
        return v == null ? defaultValue : Boolean.parseBoolean(v.trim());
    }

    public String toString() {
        return getClass().getSimpleName() + properties;
    }
}
