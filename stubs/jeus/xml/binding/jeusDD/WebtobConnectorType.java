// Stand-in for the host server's JAXB binding of the server configuration (server.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class WebtobConnectorType extends CommonWebConnectionType {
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
    @XmlElement(name = "send-buffer-size")
    protected Integer sendBufferSize;
    @XmlElement(name = "receive-buffer-size")
    protected Integer receiveBufferSize;
    @XmlElement(name = "secure")
    protected WebtobSecureType secure;
    @XmlElement(name = "thread-pool")
    protected WebtobThreadPoolType threadPool = new WebtobThreadPoolType();
    @XmlElement(name = "webtob-backup")
    protected WebtobBackupType webtobBackup;

    public String getRegistrationId() { return registrationId; }
    // Null reads as the annotation default (2 here, and 1 and true below), even for an absent
    // element.
    public Integer getWjpVersion() { return wjpVersion == null ? 2 : wjpVersion; }
    public WebtobIpAddressType getNetworkAddress() { return networkAddress; }
    public boolean isSetNetworkAddress() { return networkAddress != null; }
    public WebtobDomainSocketAddressType getDomainSocketAddress() { return domainSocketAddress; }
    public boolean isSetDomainSocketAddress() { return domainSocketAddress != null; }
    public Integer getHthCount() { return hthCount == null ? 1 : hthCount; }
    public Boolean getRequestPrefetch() { return requestPrefetch == null ? true : requestPrefetch; }
    public Integer getSendBufferSize() { return sendBufferSize; }
    public boolean isSetSendBufferSize() { return sendBufferSize != null; }
    public Integer getReceiveBufferSize() { return receiveBufferSize; }
    public boolean isSetReceiveBufferSize() { return receiveBufferSize != null; }
    public WebtobSecureType getSecure() { return secure; }
    public boolean isSetSecure() { return secure != null; }
    public WebtobThreadPoolType getThreadPool() { return threadPool; }
    public WebtobBackupType getWebtobBackup() { return webtobBackup; }
}
