// Stand-in for the host server's JAXB binding of the server configuration (server.xml).
package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class CustomHeaderType {
    @XmlElement(name = "header-field")
    protected List<HeaderFieldType> headerField;

    public List<HeaderFieldType> getHeaderField() { if (headerField == null) headerField = new ArrayList<>(); return headerField; }
}
