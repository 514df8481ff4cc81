package jeus.servlet.util;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * String helpers of the request parsers and cookie headers. Bytes from the wire are held as
 * ISO-8859-1 chars (one char per byte) until a charset is applied with decoding.
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static String byteArrayToString(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, StandardCharsets.ISO_8859_1);
    }

    public static String toLowerCase(String s) {
        return s == null ? null : s.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Reads the chars of s as the bytes they came as (ISO-8859-1) and decodes them with charset.
     * s is returned as it is when charset is null or unknown, or when s holds a char above 0xFF
     * (it is decoded already).
     */
    public static String decoding(String s, String charset) {
        return jeus.util.StringUtil.decoding(s, charset);
    }

    /**
     * Decodes %XX escapes and '+' (a space) into ISO-8859-1 chars, so that a charset can be applied
     * afterwards with decoding. A '%' not followed by two hex digits is kept.
     */
    public static String urlDecoding(String s) {
        return RequestUtil.simpleDecodeUrl(s, true);
    }

    static int hex(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        } else if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        } else if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        return -1;
    }
}
