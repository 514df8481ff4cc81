// Stand-in for the host's failure raised for a wrong deployment descriptor entry.
package jeus.deploy;

public class InvalidDescriptorException extends Exception {
	public InvalidDescriptorException(String message) {
		super(message);
	}

	public InvalidDescriptorException(String message, Throwable cause) {
		super(message, cause);
	}
}
