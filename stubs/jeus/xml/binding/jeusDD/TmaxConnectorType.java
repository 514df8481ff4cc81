// Stand-in for the host server's JAXB binding of the server configuration (server.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class TmaxConnectorType extends CommonWebConnectionType {
    @XmlElement(name = "tmax-address")
    protected String tmaxAddress;
    @XmlElement(name = "port")
    protected Integer port;
    @XmlElement(name = "tmax-backup-address")
    protected String tmaxBackupAddress;
    @XmlElement(name = "tmax-backup-port")
    protected Integer tmaxBackupPort;
    @XmlElement(name = "server-group-name")
    protected String serverGroupName;
    @XmlElement(name = "server-name")
    protected String serverName;
    @XmlElement(name = "server-type")
    protected String serverType;
    @XmlElement(name = "tmax-version")
    protected String tmaxVersion;
    @XmlElement(name = "xaresource-class")
    protected String xaresourceClass;
    @XmlElement(name = "dispatcher-config-class")
    protected String dispatcherConfigClass;
    @XmlElement(name = "thread-pool")
    protected ThreadPoolType threadPool = new ThreadPoolType();

    public String getTmaxAddress() { return tmaxAddress; }
    public Integer getPort() { return port; }
    public String getTmaxBackupAddress() { return tmaxBackupAddress; }
    public Integer getTmaxBackupPort() { return tmaxBackupPort; }
    public boolean isSetTmaxBackupPort() { return tmaxBackupPort != null; }
    public String getServerGroupName() { return serverGroupName; }
    public String getServerName() { return serverName; }
    public String getServerType() { return serverType; }
    public String getTmaxVersion() { return tmaxVersion; }
    public String getXaresourceClass() { return xaresourceClass; }
    public String getDispatcherConfigClass() { return dispatcherConfigClass; }
    public ThreadPoolType getThreadPool() { return threadPool; }
}
