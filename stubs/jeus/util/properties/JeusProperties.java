// Stand-in for the host server's general properties, read from system properties.
package jeus.util.properties;

public final class JeusProperties {
	/** Test-support features (request attributes named jeus.test...), off unless jeus.dvt.enabled=true. */
	public static final boolean DVT_ENABLED = Boolean.getBoolean("jeus.dvt.enabled");

	private JeusProperties() {
	}

	public static int getIntSystemProperty(String name, int defaultValue) {
		return Integer.getInteger(name, defaultValue);
	}
}
