// Stand-in for the host's root class loader: the loader of the server's own libraries and its class path.
package jeus.server.classloader;

public final class RootClassLoaderHelper {
	/** The loader the server classes come from; the start may replace it before the engine is created. */
	public static volatile ClassLoader loader = RootClassLoaderHelper.class.getClassLoader();

	/** Path entries of the root loader joined by the path separator: the JVM class path. */
	private static final String rootClassPaths = System.getProperty("java.class.path");
	private RootClassLoaderHelper() {
	}

	public static String getRootClassPaths() {
		return rootClassPaths;
	}
}
