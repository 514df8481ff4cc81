// Stand-in for the host security service's application policy: the permission tables of its modules by policy id.
package jeus.security.base;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Policy {
    private final Map<String, PermissionMap> roleResourcePolicy = new ConcurrentHashMap<>();

    public Map<String, PermissionMap> getRoleResourcePolicy() {
        return roleResourcePolicy;
    }

    public Set<String> getResourcePolicyIds() {
        return roleResourcePolicy.keySet();
    }
}
