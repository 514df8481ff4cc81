/*
 * Unchecked error raised when a packet header does not start with the AJP13 magic value.
 */
package jeus.servlet.ajp13;

public class Ajp13MessageReaderException extends RuntimeException {
	public Ajp13MessageReaderException(String message) {
		super(message);
	}
}
