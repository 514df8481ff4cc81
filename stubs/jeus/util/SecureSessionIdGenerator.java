// Stand-in for the host server's random id generator, on SecureRandom.
package jeus.util;

import java.security.SecureRandom;

public final class SecureSessionIdGenerator {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private SecureSessionIdGenerator() {
	}

	/** 128 random bits as 32 hex digits. */
	public static String generateId() {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		char[] chars = new char[32];
		for (int i = 0; i < 16; i++) {
			chars[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
			chars[2 * i + 1] = HEX[bytes[i] & 0xf];
		}
		return new String(chars);
	}
}
