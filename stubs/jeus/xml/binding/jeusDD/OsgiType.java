// Stand-in for the host server's JAXB binding of the vendor web descriptor (jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class OsgiType {
    @XmlElement(name = "framework-name")
    protected String frameworkName;
    @XmlElement(name = "install-initial-bundles", defaultValue = "true")
    protected Boolean installInitialBundles;
    @XmlElement(name = "initial-bundles-directory-location")
    protected String initialBundlesDirectoryLocation;
    @XmlElement(name = "default-start-level", defaultValue = "1")
    protected Integer defaultStartLevel;
    @XmlElement(name = "fail-on-error", defaultValue = "true")
    protected Boolean failOnError;
    @XmlElement(name = "class-loading-delegation")
    protected ClassLoadingDelegationType classLoadingDelegation;

    public String getFrameworkName() { return frameworkName; }
    public Boolean getInstallInitialBundles() { return installInitialBundles == null ? true : installInitialBundles; }
    public String getInitialBundlesDirectoryLocation() { return initialBundlesDirectoryLocation; }
    public Integer getDefaultStartLevel() { return defaultStartLevel == null ? 1 : defaultStartLevel; }
    public Boolean getFailOnError() { return failOnError == null ? true : failOnError; }
    public ClassLoadingDelegationType getClassLoadingDelegation() { return classLoadingDelegation; }
    public boolean isSetClassLoadingDelegation() { return classLoadingDelegation != null; }
}
