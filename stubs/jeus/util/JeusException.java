// Stand-in for the host server's checked exception.
package jeus.util;

public class JeusException extends Exception {
	private static final long serialVersionUID = 1L;

	public JeusException(String message) {
		super(message);
	}
}
