// Stand-in for the host server's JAXB binding shared by the server configuration and the vendor web descriptor (server.xml, jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class PropertyType {
    @XmlElement(name = "key")
    protected String key;
    @XmlElement(name = "value")
    protected String value;

    public String getKey() { return key; }
    public String getValue() { return value; }
}
