// Stand-in for the host server's JAXB binding of the server configuration (server.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class WebtobConnectorSpecificType {
    @XmlElement(name = "registration-id")
    protected String registrationId;
    @XmlElement(name = "wjp-version", defaultValue = "2")
    protected Integer wjpVersion;
    @XmlElement(name = "network-address")
    protected WebtobIpAddressType networkAddress;
    @XmlElement(name = "domain-socket-address")
    protected WebtobDomainSocketAddressType domainSocketAddress;
    @XmlElement(name = "hth-count", defaultValue = "1")
    protected Integer hthCount;
    @XmlElement(name = "request-prefetch", defaultValue = "true")
    protected Boolean requestPrefetch;
    @XmlElement(name = "reconnect-interval", defaultValue = "5000")
    protected Long reconnectInterval;
    @XmlElement(name = "connection-pool")
    protected WebtobConnectionPoolType connectionPool = new WebtobConnectionPoolType();

    public String getRegistrationId() { return registrationId; }
    public Integer getWjpVersion() { return wjpVersion == null ? 2 : wjpVersion; }
    public WebtobIpAddressType getNetworkAddress() { return networkAddress; }
    public boolean isSetNetworkAddress() { return networkAddress != null; }
    public WebtobDomainSocketAddressType getDomainSocketAddress() { return domainSocketAddress; }
    public boolean isSetDomainSocketAddress() { return domainSocketAddress != null; }
    public Integer getHthCount() { return hthCount == null ? 1 : hthCount; }
    public Boolean getRequestPrefetch() { return requestPrefetch == null ? true : requestPrefetch; }
    public Long getReconnectInterval() { return reconnectInterval == null ? 5000L : reconnectInterval; }
    public WebtobConnectionPoolType getConnectionPool() { return connectionPool; }
    public boolean isSetConnectionPool() { return connectionPool != null; }
}
