// Stand-in for the host's failure of an annotation or descriptor check.
package jeus.deploy;

public class ValidationException extends Exception {
	public ValidationException(String message) {
		super(message);
	}

	public ValidationException(String message, Throwable cause) {
		super(message, cause);
	}
}
