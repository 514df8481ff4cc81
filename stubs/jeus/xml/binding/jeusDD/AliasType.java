// Stand-in for the host server's JAXB binding of the vendor web descriptor (jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class AliasType {
    @XmlElement(name = "alias-name")
    protected String aliasName;
    @XmlElement(name = "real-path")
    protected String realPath;

    public String getAliasName() { return aliasName; }
    public String getRealPath() { return realPath; }
}
