// Stand-in for the host server's JAXB binding shared by the server configuration and the vendor web descriptor (server.xml, jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class RequestEncodingType extends EncodingSubType {
    @XmlElement(name = "client-override")
    protected String clientOverride;

    public String getClientOverride() { return clientOverride; }
}
