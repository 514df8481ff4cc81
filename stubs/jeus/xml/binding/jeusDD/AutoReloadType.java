// Stand-in for the host server's JAXB binding of the vendor web descriptor (jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class AutoReloadType {
    @XmlElement(name = "enable-reload", defaultValue = "false")
    protected Boolean enableReload;
    @XmlElement(name = "use-jvm-hotswap", defaultValue = "false")
    protected Boolean useJvmHotswap;
    @XmlElement(name = "check-on-demand", defaultValue = "false")
    protected Boolean checkOnDemand;
    @XmlElement(name = "reload-timeout", defaultValue = "30000")
    protected Long reloadTimeout;

    public Boolean getEnableReload() { return enableReload == null ? false : enableReload; }
    public Boolean getUseJvmHotswap() { return useJvmHotswap == null ? false : useJvmHotswap; }
    public Boolean getCheckOnDemand() { return checkOnDemand == null ? false : checkOnDemand; }
    public Long getReloadTimeout() { return reloadTimeout == null ? 30000L : reloadTimeout; }
}
