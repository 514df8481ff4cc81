// Stand-in for the host server's JAXB binding of the vendor web descriptor (jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class ApplicationBundleType {
    @XmlElement(name = "bundle-symbolic-name")
    protected String bundleSymbolicName;
    @XmlElement(name = "version")
    protected String version;

    public String getBundleSymbolicName() { return bundleSymbolicName; }
    public String getVersion() { return version; }
}
