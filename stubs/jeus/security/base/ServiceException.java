// Stand-in for the host security service's checked exception: the service could not do its work.
package jeus.security.base;

public class ServiceException extends Exception {
    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
