// Stand-in for the host server's JAXB binding shared by the server configuration and the vendor web descriptor (server.xml, jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class EncodingSubType {
    @XmlElement(name = "default")
    protected String _default;
    @XmlElement(name = "forced")
    protected String forced;

    public String getDefault() { return _default; }
    public String getForced() { return forced; }
}
