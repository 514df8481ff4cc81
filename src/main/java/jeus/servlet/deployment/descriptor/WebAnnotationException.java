package jeus.servlet.deployment.descriptor;

import java.io.IOException;

/**
 * Thrown when a servlet, filter or listener annotation found while scanning a module is invalid.
 * It is an IOException so that it aborts an archive scan like any failure to read the archive.
 */
public class WebAnnotationException extends IOException {
	private static final long serialVersionUID = 1L;

	public WebAnnotationException(String message) {
		super(message);
	}
}
