// Stand-in for the host's record of a servlet class's security annotations.
package jeus.container.security;

import javax.servlet.annotation.ServletSecurity;

/** Each part is null when the class has no such annotation. */
public class WebSecurityAnnotationInfo {
    private ServletSecurity securityAnnotation;
    private String runAsRole;
    private String[] declaredRoles;

    /** @ServletSecurity */
    public ServletSecurity getSecurityAnnotation() {
        return securityAnnotation;
    }

    /** The role of @RunAs. */
    public String getRunAsRole() {
        return runAsRole;
    }

    /** The roles of @DeclareRoles. */
    public String[] getDeclaredRoles() {
        return declaredRoles;
    }

    void setSecurityAnnotation(ServletSecurity securityAnnotation) {
        this.securityAnnotation = securityAnnotation;
    }

    void setRunAsRole(String runAsRole) {
        this.runAsRole = runAsRole;
    }

    void setDeclaredRoles(String[] declaredRoles) {
        this.declaredRoles = declaredRoles;
    }
}
