// Stand-in for the host's processor of the security annotations of web components (@ServletSecurity, @RunAs, @DeclareRoles).
package jeus.container.security;

import java.lang.annotation.Annotation;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RunAs;
import javax.servlet.annotation.ServletSecurity;

import jeus.container.annotation.AnnotationProcessor;

public class WebSecurityAnnotationProcessor implements AnnotationProcessor {
    private final WebSecurityAnnotationInfo info = new WebSecurityAnnotationInfo();

    @Override
    public void processClass(Class<?> clazz, Annotation annotation) {
        if (annotation instanceof ServletSecurity) {
            info.setSecurityAnnotation((ServletSecurity) annotation);
        } else if (annotation instanceof RunAs) {
            info.setRunAsRole(((RunAs) annotation).value());
        } else if (annotation instanceof DeclareRoles) {
            info.setDeclaredRoles(((DeclareRoles) annotation).value());
        }
    }

    public WebSecurityAnnotationInfo getSecurityInfo() {
        return info;
    }
}
