// Stand-in for the host server's JAXB binding of the server configuration (server.xml).
package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class WebListenerType extends CommonWebListenerType {
    @XmlElement(name = "server-listener-ref")
    protected String serverListenerRef;
    @XmlElement(name = "server-access-control", defaultValue = "false")
    protected Boolean serverAccessControl;
    @XmlElement(name = "allowed-server")
    protected List<String> allowedServer;
    @XmlElement(name = "thread-pool")
    protected ThreadPoolType threadPool = new ThreadPoolType();

    public String getServerListenerRef() { return serverListenerRef; }
    public Boolean getServerAccessControl() { return serverAccessControl == null ? false : serverAccessControl; }
    public List<String> getAllowedServer() { if (allowedServer == null) allowedServer = new ArrayList<>(); return allowedServer; }
    public ThreadPoolType getThreadPool() { return threadPool; }
}
