// Stand-in for the host server's Base64 coder, on java.util.Base64 (strings as UTF-8).
package jeus.util.security.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Base64Coder {
	private Base64Coder() {
	}

	public static String encode(String s) {
		return byteArrayToBase64(s.getBytes(StandardCharsets.UTF_8));
	}

	/** Throws IllegalArgumentException when s is not Base64. */
	public static String decode(String s) {
		return new String(base64ToByteArray(s), StandardCharsets.UTF_8);
	}

	public static String byteArrayToBase64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	public static byte[] base64ToByteArray(String s) {
		return Base64.getDecoder().decode(s.trim());
	}

	/** Whether s is well-formed padded Base64. */
	public static boolean isBase64(String s) {
		return s != null && s.length() % 4 == 0 && s.matches("[A-Za-z0-9+/]*={0,2}");
	}
}
