// Stand-in for the host security service's shared container switches.
package jeus.security.container.shared;

public final class J2EESecurityUtil {
    /** JASPIC compatibility test mode (system property jeus.security.jaspic.test). */
    public static boolean isJaspicTest = Boolean.getBoolean("jeus.security.jaspic.test");

    private J2EESecurityUtil() {
    }
}
