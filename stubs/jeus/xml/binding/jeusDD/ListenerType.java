// Stand-in for the host server's JAXB binding of the server configuration (server.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class ListenerType {
    @XmlElement(name = "name")
    protected String name;
    @XmlElement(name = "listen-address")
    protected String listenAddress;
    @XmlElement(name = "listen-port")
    protected Integer listenPort;
    @XmlElement(name = "read-timeout", defaultValue = "0")
    protected Integer readTimeout;
    @XmlElement(name = "ssl")
    protected ServerSslType ssl;

    public String getName() { return name; }
    public String getListenAddress() { return listenAddress; }
    public Integer getListenPort() { return listenPort; }
    public boolean isSetListenPort() { return listenPort != null; }
    public Integer getReadTimeout() { return readTimeout == null ? 0 : readTimeout; }
    public boolean isSetReadTimeout() { return readTimeout != null; }
    public ServerSslType getSsl() { return ssl; }
    public boolean isSetSsl() { return ssl != null; }
}
