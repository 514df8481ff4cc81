// Stand-in for the host server's JAXB binding of the vendor web descriptor (jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class WebinfFirstType {
    @XmlElement(name = "enabled", defaultValue = "false")
    protected Boolean enabled;
    @XmlElement(name = "excluded-package")
    protected List<String> excludedPackage;

    // Null reads as false, including when the element is absent.
    public boolean isEnabled() { return enabled == null ? false : enabled; }
    public List<String> getExcludedPackage() { if (excludedPackage == null) excludedPackage = new ArrayList<>(); return excludedPackage; }
    public boolean isSetExcludedPackage() { return excludedPackage != null && !excludedPackage.isEmpty(); }
}
