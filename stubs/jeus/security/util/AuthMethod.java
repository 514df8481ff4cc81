// Stand-in for the host security service's web login methods.
package jeus.security.util;

/** toString() gives the servlet API's auth type name (javax.servlet.http.authType). */
public enum AuthMethod {
    BASIC("BASIC"), FORM("FORM"), DIGEST("DIGEST"), CLIENTCERT("CLIENT_CERT"), SPNEGO("SPNEGO");

    private final String authType;

    AuthMethod(String authType) {
        this.authType = authType;
    }

    /** The method of a login-config auth-method, in any case ("CLIENT-CERT" included); BASIC when none or unknown. */
    public static AuthMethod getAuthMethod(String name) {
        if (name != null) {
            String key = name.trim().replace('-', '_');
            for (AuthMethod method : values()) {
                if (method.authType.equalsIgnoreCase(key) || method.name().equalsIgnoreCase(key)) {
                    return method;
                }
            }
        }
        return BASIC;
    }

    @Override
    public String toString() {
        return authType;
    }
}
