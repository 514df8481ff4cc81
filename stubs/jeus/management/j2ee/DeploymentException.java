// Stand-in for the host's deployment failure raised by managed deployed objects.
package jeus.management.j2ee;

public class DeploymentException extends Exception {
	public DeploymentException(String message) {
		super(message);
	}

	public DeploymentException(Throwable cause) {
		super(cause);
	}

	public DeploymentException(String message, Throwable cause) {
		super(message, cause);
	}
}
