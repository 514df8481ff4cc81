// Stand-in for the host's description of a web module's OSGi setting.
package jeus.osgi.application;

public class OSGiApplicationInfo {
    private final String frameworkName;

    OSGiApplicationInfo(String frameworkName) {
        this.frameworkName = frameworkName;
    }

    public String getFrameworkName() {
        return frameworkName;
    }
}
