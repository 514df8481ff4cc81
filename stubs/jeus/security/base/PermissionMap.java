// Stand-in for the host security service's permission table of one policy id (JACC style: excluded, unchecked and per-role permissions).
package jeus.security.base;

import java.security.Permission;
import java.security.Permissions;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PermissionMap {
    private final Permissions excluded = new Permissions();
    private final Permissions unchecked = new Permissions();
    private final Map<Role, Permissions> rolePermissions = new LinkedHashMap<>();
    private final Set<String> declaredRoles = new HashSet<>();

    public void addExcluded(Permission permission) {
        excluded.add(permission);
    }

    public void addUnchecked(Permission permission) {
        unchecked.add(permission);
    }

    public void addRolePermission(String role, Permission permission) {
        rolePermissions.computeIfAbsent(new Role(role), r -> new Permissions()).add(permission);
    }

    public void addDeclaredRole(String role) {
        declaredRoles.add(role);
    }

    public Set<String> getDeclaredRoles() {
        return declaredRoles;
    }

    public boolean isExcluded(Permission permission) {
        return excluded.implies(permission);
    }

    public boolean isUnchecked(Permission permission) {
        return unchecked.implies(permission);
    }

    /** Whether one of the given roles holds the permission. */
    public boolean isGranted(Collection<String> roles, Permission permission) {
        for (String role : roles) {
            Permissions permissions = rolePermissions.get(new Role(role));
            if (permissions != null && permissions.implies(permission)) {
                return true;
            }
        }
        return false;
    }

    /** The roles that hold the permission. */
    public Collection<Role> getCheckedReversePermissionImplies(Permission permission) {
        List<Role> roles = new ArrayList<>();
        for (Map.Entry<Role, Permissions> entry : rolePermissions.entrySet()) {
            if (entry.getValue().implies(permission)) {
                roles.add(entry.getKey());
            }
        }
        return roles;
    }
}
