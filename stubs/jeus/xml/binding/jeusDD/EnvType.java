// Stand-in for the host server's JAXB binding of the vendor web descriptor (jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class EnvType {
    @XmlElement(name = "name")
    protected String name;
    @XmlElement(name = "type")
    protected String type;
    @XmlElement(name = "value")
    protected String value;

    public String getName() { return name; }
    public String getType() { return type; }
    public String getValue() { return value; }
}
