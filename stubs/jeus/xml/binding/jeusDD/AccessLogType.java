// Stand-in for the host server's JAXB binding of the server configuration (server.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class AccessLogType extends WebCommonLogType {
    @XmlElement(name = "enable", defaultValue = "true")
    protected Boolean enable;
    @XmlElement(name = "format", defaultValue = "default")
    protected String format;
    @XmlElement(name = "exclude-ext")
    protected String excludeExt;
    @XmlElement(name = "enable-host-name-lookup", defaultValue = "false")
    protected Boolean enableHostNameLookup;

    public Boolean getEnable() { return enable == null ? true : enable; }
    public void setEnable(Boolean value) { enable = value; }
    public String getFormat() { return format == null ? "default" : format; }
    public void setFormat(String value) { format = value; }
    public String getExcludeExt() { return excludeExt; }
    public void setExcludeExt(String value) { excludeExt = value; }
    public Boolean getEnableHostNameLookup() { return enableHostNameLookup == null ? false : enableHostNameLookup; }
    public void setEnableHostNameLookup(Boolean value) { enableHostNameLookup = value; }
}
