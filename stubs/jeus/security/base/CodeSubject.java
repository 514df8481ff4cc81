// Stand-in for the host security service's code subject: the identity of the server's own code.
package jeus.security.base;

import java.util.Collections;
import java.util.Set;

import jeus.security.resource.PrincipalImpl;
import jeus.security.spi.SecurityInstaller;

/** Holds every management (resource) permission and no application role. */
public class CodeSubject extends Subject {
    private static final long serialVersionUID = 1L;

    public CodeSubject() {
        super(SecurityInstaller.getEnvironment().defaultDomainName, new PrincipalImpl("CodeSubject"));
    }

    @Override
    public Set<String> getRoles() {
        return Collections.emptySet();
    }
}
