// Stand-in for the host server's string helpers: byte-to-char conversion, re-decoding, ASCII lower case.
package jeus.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public final class StringUtil {
	public static final String lineSeparator = System.lineSeparator();

	private StringUtil() {
	}

	/** Each byte becomes the char of the same value (ISO-8859-1). */
	public static String byteArrayToString(byte[] b, int off, int len) {
		return new String(b, off, len, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Re-decodes a string read byte per char (ISO-8859-1) with the given charset. A null or unknown
	 * charset, or a char above 0xFF (decoded already), keeps it as it is.
	 */
	public static String decoding(String s, String charset) {
		if (s == null || charset == null || s.chars().anyMatch(c -> c > 0xff)) {
			return s;
		}
		try {
			return new String(s.getBytes(StandardCharsets.ISO_8859_1), Charset.forName(charset));
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/**
	 * Decodes %XX escapes and '+' into bytes kept one per char (ISO-8859-1), for a later
	 * decoding(String, String). A malformed escape is kept as it is.
	 */
	public static String urlDecoding(String s) {
		if (s == null || (s.indexOf('%') < 0 && s.indexOf('+') < 0)) {
			return s;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+') {
				out.write(' ');
			} else if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
				out.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
				i += 2;
			} else {
				out.write(c);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	private static int hex(char c) {
		return Character.digit(c, 16);
	}

	/** Lower case by English rules, whatever the default locale. */
	public static String toLowerCase(String s) {
		return s == null ? null : s.toLowerCase(Locale.ENGLISH);
	}

	/** Splits a manifest attribute such as Class-Path into its space-separated entries. */
	public static List<String> parseAttributeInManifest(String value) {
		List<String> list = new ArrayList<>();
		StringTokenizer st = new StringTokenizer(value);
		while (st.hasMoreTokens()) {
			list.add(st.nextToken());
		}
		return list;
	}
}
