package jeus.servlet.deployment;

import jeus.util.message.JeusMessageBundles;

/**
 * Thrown when a web module, a context or a virtual host cannot be started.
 */
public class StartingException extends Exception {
	private static final long serialVersionUID = 1L;

	public StartingException(String message) {
		super(message);
	}

	public StartingException(Throwable cause) {
		super(cause);
	}

	public StartingException(String message, Throwable cause) {
		super(message, cause);
	}

	public StartingException(int messageCode, Object... args) {
		super(JeusMessageBundles.getMessage(messageCode, args));
	}
}
