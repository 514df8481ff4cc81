// Stand-in for the host server's failure to decrypt a stored secret.
package jeus.util.security.encrypt;

public class DecryptionException extends Exception {
	private static final long serialVersionUID = 1L;

	public DecryptionException(String message) {
		super(message);
	}
}
