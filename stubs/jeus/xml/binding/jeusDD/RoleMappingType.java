// Stand-in for the host server's JAXB binding of the vendor web descriptor (jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class RoleMappingType {
    @XmlElement(name = "role-permission")
    protected List<RolePermissionType> rolePermission;

    public List<RolePermissionType> getRolePermission() { if (rolePermission == null) rolePermission = new ArrayList<>(); return rolePermission; }
}
