// Stand-in for the host's OSGi support of a web module: no OSGi framework runs; the bundle jars of the initial bundles folder are searched as a plain class path.
package jeus.osgi.application;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

public class OSGiApplicationSupport {
    private final String frameworkName;
    private final boolean installInitialBundles;
    private final String initialBundlesDirectory;
    private final boolean failOnError;
    private URLClassLoader bundleLoader;

    public OSGiApplicationSupport(String frameworkName, Boolean installInitialBundles, String initialBundlesDirectory,
                                  Number defaultStartLevel, Boolean failOnError, List<Map.Entry<String, String>> delegateBundles) {
        this.frameworkName = frameworkName;
        this.installInitialBundles = installInitialBundles == null || installInitialBundles;
        this.initialBundlesDirectory = initialBundlesDirectory;
        this.failOnError = failOnError != null && failOnError;
    }

    /** Collects the bundle jars; a missing folder fails only when fail-on-error is set. */
    public void prepare() throws Exception {
        if (!installInitialBundles) {
            return;
        }
        File[] jars = initialBundlesDirectory == null ? null
                : new File(initialBundlesDirectory).listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            if (failOnError) {
                throw new FileNotFoundException(initialBundlesDirectory);
            }
            return;
        }
        List<URL> urls = new ArrayList<>();
        for (File jar : jars) {
            urls.add(jar.toURI().toURL());
        }
        bundleLoader = new URLClassLoader(urls.toArray(new URL[0]), null);
    }

    /** Null when no bundle was found. */
    public BundleClassLoadingDelegate getBundleClassLoadingDelegate() {
        final URLClassLoader loader = bundleLoader;
        if (loader == null) {
            return null;
        }
        return new BundleClassLoadingDelegate() {
            public Class<?> findClass(String name) throws ClassNotFoundException {
                return loader.loadClass(name);
            }

            public URL findResource(String name) {
                return loader.findResource(name);
            }

            public Enumeration<URL> findResources(String name) throws IOException {
                return loader.findResources(name);
            }
        };
    }

    public OSGiApplicationInfo getOSGiApplicationInfo() {
        return new OSGiApplicationInfo(frameworkName);
    }

    public void cleanUp() {
        if (bundleLoader != null) {
            try {
                bundleLoader.close();
            } catch (IOException ignore) {
            }
            bundleLoader = null;
        }
    }
}
