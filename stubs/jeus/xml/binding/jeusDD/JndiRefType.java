// Stand-in for the host server's JAXB binding of the vendor web descriptor (jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import java.util.List;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class JndiRefType {
    @XmlElement(name = "jndi-info")
    protected List<JndiInfoType> jndiInfo;
}
