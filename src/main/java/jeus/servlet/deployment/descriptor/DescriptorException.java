package jeus.servlet.deployment.descriptor;

import java.io.IOException;

import jeus.util.message.JeusMessageBundles;

/**
 * Thrown when a deployment descriptor or a configuration is invalid or cannot be converted.
 */
public class DescriptorException extends IOException {
	private static final long serialVersionUID = 1L;

	public DescriptorException(String message) {
		super(message);
	}

	public DescriptorException(String message, Throwable cause) {
		super(message, cause);
	}

	public DescriptorException(int messageCode, Object... args) {
		super(JeusMessageBundles.getMessage(messageCode, args));
	}
}
