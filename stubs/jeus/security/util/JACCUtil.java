// Stand-in for the host security service's JACC switch.
package jeus.security.util;

public final class JACCUtil {
    private JACCUtil() {
    }

    /** Whether an external JACC policy provider is configured (javax.security.jacc.policy.provider). */
    public static boolean isJACCUsed() {
        return System.getProperty("javax.security.jacc.policy.provider") != null;
    }
}
