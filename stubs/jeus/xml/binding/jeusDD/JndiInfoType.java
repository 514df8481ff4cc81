// Stand-in for the host server's JAXB binding of the vendor web descriptor (jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class JndiInfoType {
    @XmlElement(name = "ref-name")
    protected String refName;
    @XmlElement(name = "export-name")
    protected String exportName;
}
