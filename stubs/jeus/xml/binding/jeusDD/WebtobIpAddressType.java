// Stand-in for the host server's JAXB binding of the server configuration (server.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class WebtobIpAddressType {
    @XmlElement(name = "ip-address")
    protected String ipAddress;
    @XmlElement(name = "port")
    protected Integer port;

    public String getIpAddress() { return ipAddress; }
    public Integer getPort() { return port; }
}
