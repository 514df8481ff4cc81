// Stand-in for the host server's JAXB binding of the server configuration (server.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class WebtobConnectionPoolType {
    @XmlElement(name = "size", defaultValue = "1")
    protected Integer size;

    public Integer getSize() { return size == null ? 1 : size; }
}
