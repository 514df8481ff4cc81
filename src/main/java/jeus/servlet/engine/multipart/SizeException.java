package jeus.servlet.engine.multipart;

import java.io.IOException;

/**
 * Thrown while a multipart body is read when the whole request or one part grows beyond the
 * maximum of its multipart config.
 */
public class SizeException extends IOException {
	public SizeException(String message, long actualSize, long permittedSize) {
		super(message + " (" + actualSize + " > " + permittedSize + ")");
	}
}
