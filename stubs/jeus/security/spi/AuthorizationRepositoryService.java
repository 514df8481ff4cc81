// Stand-in for the host security service's policy repository: the registered web permission tables by policy id.
package jeus.security.spi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jeus.security.base.PermissionMap;
import jeus.security.base.Policy;

public final class AuthorizationRepositoryService {
    private static final Map<String, Policy> policies = new ConcurrentHashMap<>();

    private AuthorizationRepositoryService() {
    }

    /** Registers the application policy under each policy id it holds. */
    public static void addPolicy(Policy policy) {
        for (String policyId : policy.getResourcePolicyIds()) {
            policies.put(policyId, policy);
        }
    }

    public static void removePolicy(String policyId) {
        Policy policy = policies.remove(policyId);
        if (policy != null) {
            policy.getRoleResourcePolicy().remove(policyId);
        }
    }

    /** The application policy holding the policy id, or null. */
    public static Policy getPolicy(String policyId) {
        return policies.get(policyId);
    }

    public static PermissionMap getPermissionMap(String policyId) {
        Policy policy = policies.get(policyId);
        return policy == null ? null : policy.getRoleResourcePolicy().get(policyId);
    }
}
