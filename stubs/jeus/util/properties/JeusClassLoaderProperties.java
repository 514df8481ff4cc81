// Stand-in for the host server's class loader properties, read from system properties.
package jeus.util.properties;

public final class JeusClassLoaderProperties {
	/** Registers web module class loaders as parallel capable; off unless set to true. */
	public static final boolean ENABLE_CONCURRENT_CLASS_LOADING = Boolean.getBoolean("jeus.classloader.concurrent");

	private JeusClassLoaderProperties() {
	}
}
