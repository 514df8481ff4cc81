// Stand-in for the host security service's application level: registers an application policy.
package jeus.security.container.ear;

import jeus.security.base.Policy;
import jeus.security.spi.AuthorizationRepositoryService;

public final class ApplicationSecurity {
    private ApplicationSecurity() {
    }

    /** Registers the policy's tables; one users list serves every domain, so the domain is not kept. */
    public static void addPolicy(Policy policy, String domainName, String parentId, String applicationIndex) {
        AuthorizationRepositoryService.addPolicy(policy);
    }
}
