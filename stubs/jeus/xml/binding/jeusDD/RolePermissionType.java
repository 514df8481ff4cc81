// Stand-in for the host server's JAXB binding of the vendor web descriptor (jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import java.util.List;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class RolePermissionType {
    @XmlElement(name = "role")
    protected String role;
    @XmlElement(name = "principal")
    protected List<String> principal;
}
