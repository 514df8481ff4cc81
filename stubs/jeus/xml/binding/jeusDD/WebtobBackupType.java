// Stand-in for the host server's JAXB binding of the server configuration (server.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class WebtobBackupType {
    @XmlElement(name = "network-address")
    protected WebtobIpAddressType networkAddress;
    @XmlElement(name = "domain-socket-address")
    protected WebtobDomainSocketAddressType domainSocketAddress;

    public WebtobIpAddressType getNetworkAddress() { return networkAddress; }
    public WebtobDomainSocketAddressType getDomainSocketAddress() { return domainSocketAddress; }
    public boolean isSetDomainSocketAddress() { return domainSocketAddress != null; }
}
