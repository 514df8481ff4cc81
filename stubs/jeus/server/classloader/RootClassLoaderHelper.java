// Stand-in for the host's root class loader: the loader of the server's own libraries and its class path.
package jeus.server.classloader;

public final class RootClassLoaderHelper {
	/** The loader the server classes come from; the start may replace it before the engine is created. */
	public static volatile ClassLoader loader = RootClassLoaderHelper.class.getClassLoader();

	/** Path entries of the root loader joined by the path separator; the JVM class path unless the start sets it. */
	private static volatile String rootClassPaths = System.getProperty("java.class.path");

	private RootClassLoaderHelper() {
	}

	public static String getRootClassPaths() {
		return rootClassPaths;
	}

	public static void setRootClassPaths(String paths) {
		rootClassPaths = paths;
	}
}
