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

    public String getName() { return name; }
    public ListenersType getListeners() { return listeners; }
    public WebContainerType getWebEngine() { return webEngine; }
}
