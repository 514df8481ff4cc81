// Stand-in for the host server's JAXB binding shared by the server configuration and the vendor web descriptor (server.xml, jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class PipelineType {
    @XmlElement(name = "valve")
    protected List<ValveType> valve;

    public List<ValveType> getValve() { if (valve == null) valve = new ArrayList<>(); return valve; }
}
