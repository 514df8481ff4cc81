// Stand-in for the host server's JAXB binding of the server configuration (server.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlRootElement(name = "server")
@XmlType(propOrder = {})
public class ServerType {
    @XmlElement(name = "name")
    protected String name;
    @XmlElement(name = "listeners")
    protected ListenersType listeners = new ListenersType();
    @XmlElement(name = "web-engine")
    protected WebContainerType webEngine = new WebContainerType();
    @XmlElement(name = "admin-server")
    protected boolean adminServer;
    @XmlElement(name = "enable-web-admin")
    protected boolean enableWebAdmin;

    public String getName() { return name; }
    public ListenersType getListeners() { return listeners; }
    public WebContainerType getWebEngine() { return webEngine; }
    /** This server is the domain's admin server (its ADMIN-HTTP listener serves the admin context paths); default false. */
    public boolean isAdminServer() { return adminServer; }
    /** The web admin module is in use: admin requests wait (the waiting page) until it serves; default false. */
    public boolean isEnableWebAdmin() { return enableWebAdmin; }
}
