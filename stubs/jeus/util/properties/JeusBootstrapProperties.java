// Stand-in for the host server's bootstrap properties, read from system properties.
package jeus.util.properties;

public final class JeusBootstrapProperties {
	/** The installation folder: jeus.home, else the working folder. */
	public static final String JEUS_HOME = System.getProperty("jeus.home", System.getProperty("user.dir"));

	private JeusBootstrapProperties() {
	}
}
