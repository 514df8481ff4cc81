// Stand-in for the host server's bootstrap property values, read from system properties.
package jeus.util.properties;

public final class JeusBootstrapPropertyValues {
	private JeusBootstrapPropertyValues() {
	}

	public static String getSystemProperty(String name) {
		return System.getProperty(name);
	}
}
