// Stand-in for the host security service's checked exception: a login or permission check failed.
package jeus.security.base;

public class SecurityException extends Exception {
    public SecurityException(String message) {
        super(message);
    }

    public SecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}
