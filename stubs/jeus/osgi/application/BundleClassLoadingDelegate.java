// Stand-in for the host's OSGi class loading delegation of a web module.
package jeus.osgi.application;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

/** Where the module's loader looks for classes and resources it cannot find itself. */
public interface BundleClassLoadingDelegate {
    Class<?> findClass(String name) throws ClassNotFoundException;

    URL findResource(String name);

    Enumeration<URL> findResources(String name) throws IOException;
}
