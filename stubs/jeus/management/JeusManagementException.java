// Stand-in for the host's management exception, a plain checked exception.
package jeus.management;

public class JeusManagementException extends Exception {
	public JeusManagementException(String message) {
		super(message);
	}

	public JeusManagementException(String message, Throwable cause) {
		super(message, cause);
	}
}
