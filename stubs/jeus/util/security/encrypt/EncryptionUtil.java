// Stand-in for the host server's password decryption: plain values pass, the host's encrypted form is refused.
package jeus.util.security.encrypt;

public final class EncryptionUtil {
	private EncryptionUtil() {
	}

	/**
	 * A password written in plain comes back unchanged. A value in the host's encrypted form, an
	 * algorithm tag in braces such as "{AES}...", is refused: the host's scheme is not here.
	 */
	public static String decryptPassword(String value) throws DecryptionException {
		if (value != null && value.matches("\\{[A-Za-z0-9_-]+\\}.*")) {
			throw new DecryptionException("encrypted password not supported: " + value.substring(0, value.indexOf('}') + 1));
		}
		return value;
	}
}
