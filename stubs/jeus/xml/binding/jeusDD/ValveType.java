// Stand-in for the host server's JAXB binding shared by the server configuration and the vendor web descriptor (server.xml, jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class ValveType {
    @XmlElement(name = "class-name")
    protected String className;
    @XmlElement(name = "property")
    protected List<PropertyType> property;

    public String getClassName() { return className; }
    public List<PropertyType> getProperty() { if (property == null) property = new ArrayList<>(); return property; }
}
