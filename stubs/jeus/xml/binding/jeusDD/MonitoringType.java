// Stand-in for the host server's JAXB binding of the server configuration (server.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class MonitoringType {
    @XmlElement(name = "check-thread-pool", defaultValue = "30000")
    protected Integer checkThreadPool;
    @XmlElement(name = "check-class-reload", defaultValue = "5000")
    protected Integer checkClassReload;
    @XmlElement(name = "check-session", defaultValue = "30000")
    protected Integer checkSession;

    public Integer getCheckThreadPool() { return checkThreadPool == null ? 30000 : checkThreadPool; }
    public Integer getCheckClassReload() { return checkClassReload == null ? 5000 : checkClassReload; }
    public Integer getCheckSession() { return checkSession == null ? 30000 : checkSession; }
}
