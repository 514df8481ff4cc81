// Stand-in for the host's JMX manager exception, a plain checked exception.
package jeus.management;

public class JMXManagerException extends JeusManagementException {
	public JMXManagerException(String message) {
		super(message);
	}

	public JMXManagerException(String message, Throwable cause) {
		super(message, cause);
	}
}
