// Stand-in for the host server's JAXB binding of the server configuration (server.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class HeaderFieldType {
    @XmlElement(name = "field-name")
    protected String fieldName;
    @XmlElement(name = "field-value")
    protected String fieldValue;

    public String getFieldName() { return fieldName; }
    public String getFieldValue() { return fieldValue; }
}
