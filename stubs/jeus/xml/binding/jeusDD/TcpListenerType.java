// Stand-in for the host server's JAXB binding of the server configuration (server.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class TcpListenerType extends WebListenerType {
    @XmlElement(name = "dispatcher-config-class")
    protected String dispatcherConfigClass;

    public String getDispatcherConfigClass() { return dispatcherConfigClass; }
}
