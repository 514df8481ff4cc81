// Stand-in for the host security service's system credential: marks a subject the server itself authenticated (for example through Kerberos), so it signs in again without a password.
package jeus.security.resource;

import java.io.Serializable;

import jeus.security.base.Subject;

public final class SystemPassword implements Serializable {
    private static final long serialVersionUID = 1L;

    private SystemPassword() {
    }

    public static void setSystemPassword(Subject subject) {
        subject.getPublicCredentials().add(new SystemPassword());
    }

    public static boolean hasSystemPassword(Subject subject) {
        for (Object credential : subject.getPublicCredentials()) {
            if (credential instanceof SystemPassword) {
                return true;
            }
        }
        return false;
    }
}
