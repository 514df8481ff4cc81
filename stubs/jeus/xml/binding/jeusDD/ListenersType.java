// Stand-in for the host server's JAXB binding of the server configuration (server.xml).
package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class ListenersType {
    @XmlElement(name = "base")
    protected String base;
    @XmlElement(name = "listener")
    protected List<ListenerType> listener;

    public String getBase() { return base; }
    public List<ListenerType> getListener() { if (listener == null) listener = new ArrayList<>(); return listener; }
}
