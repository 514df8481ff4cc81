// Stand-in for the host server's JAXB binding of the vendor web descriptor (jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class DistributedWebSocketUserPropertiesType {
    @XmlElement(name = "enabled", defaultValue = "false")
    protected Boolean enabled;
    @XmlElement(name = "use-write-through-policy")
    protected Boolean useWriteThroughPolicy;

    public boolean isEnabled() { return enabled == null ? false : enabled; }
    public Boolean getUseWriteThroughPolicy() { return useWriteThroughPolicy; }
    public boolean isSetUseWriteThroughPolicy() { return useWriteThroughPolicy != null; }
}
