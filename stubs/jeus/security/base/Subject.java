// Stand-in for the host security service's subject: a signed-in identity of a security domain.
package jeus.security.base;

import java.io.Serializable;
import java.security.Principal;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import jeus.security.spi.AuthenticationRepositoryService;

/** Kept in HTTP sessions by the login code, hence serializable. Roles are looked up by principal name. */
public class Subject implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String domainName;
    private final Principal principal;
    private final Set<Object> publicCredentials = new HashSet<>();

    public Subject(String domainName, Principal principal) {
        this.domainName = domainName;
        this.principal = principal;
    }

    public String getDomainName() {
        return domainName;
    }

    public Principal getPrincipal() {
        return principal;
    }

    public Set<Object> getPublicCredentials() {
        return publicCredentials;
    }

    /** The application roles of the principal, as the users list gives them. */
    public Set<String> getRoles() {
        return principal == null ? Collections.<String>emptySet() : AuthenticationRepositoryService.getRoles(principal.getName());
    }

    @Override
    public String toString() {
        return principal + "@" + domainName;
    }
}
