// Stand-in for the host security service's permission "is in this application role".
package jeus.security.resource;

import java.security.Permission;

public final class RolePermission extends Permission {
    private static final long serialVersionUID = 1L;

    public RolePermission(String role) {
        super(role);
    }

    @Override
    public boolean implies(Permission p) {
        return equals(p);
    }

    @Override
    public String getActions() {
        return "";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RolePermission && getName().equals(((RolePermission) o).getName());
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }
}
