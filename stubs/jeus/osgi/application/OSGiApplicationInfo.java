// Stand-in for the host's description of a web module's OSGi setting.
package jeus.osgi.application;

import java.io.File;
import java.util.List;

public class OSGiApplicationInfo {
    private final String frameworkName;
    private final List<File> bundles;

    OSGiApplicationInfo(String frameworkName, List<File> bundles) {
        this.frameworkName = frameworkName;
        this.bundles = bundles;
    }

    public String getFrameworkName() {
        return frameworkName;
    }

    /** The bundle files installed for the module. */
    public List<File> getBundles() {
        return bundles;
    }
}
