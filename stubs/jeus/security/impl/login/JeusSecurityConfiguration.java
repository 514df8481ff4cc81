// Stand-in for the host security service's login configuration: the Kerberos service subject from the JDK's JAAS "com.sun.security.jgss.accept" entry.
package jeus.security.impl.login;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public final class JeusSecurityConfiguration {
    private static final Map<String, Subject> serviceSubjects = new ConcurrentHashMap<>();

    private JeusSecurityConfiguration() {
    }

    /** Logs in once per principal name; null when the JAAS login fails. */
    public static Subject getServiceSubject(String principalName) {
        String key = String.valueOf(principalName);
        Subject subject = serviceSubjects.get(key);
        if (subject == null) {
            try {
                LoginContext login = new LoginContext("com.sun.security.jgss.accept");
                login.login();
                subject = login.getSubject();
                serviceSubjects.put(key, subject);
            } catch (LoginException | java.lang.SecurityException e) {
                return null;
            }
        }
        return subject;
    }
}
