// Stand-in for the host server's JAXB binding of the server configuration (server.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class ResponseHeaderType {
    @XmlElement(name = "custom-header")
    protected CustomHeaderType customHeader;

    public CustomHeaderType getCustomHeader() { return customHeader; }
}
