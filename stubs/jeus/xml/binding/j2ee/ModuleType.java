// Stand-in for the host server's JAXB binding of an application.xml module (the part the web module deployer reads).
package jeus.xml.binding.j2ee;

import javax.xml.bind.annotation.*;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "moduleType", propOrder = {})
public class ModuleType {
    @XmlElement(name = "web")
    protected WebType web;

    public WebType getWeb() { return web; }
}
