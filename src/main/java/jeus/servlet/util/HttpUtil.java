package jeus.servlet.util;

/**
 * HTTP/1.1 grammar helpers.
 */
public final class HttpUtil {

    private static final String SEPARATORS = "()<>@,;:\\\"/[]?={} \t";

    private HttpUtil() {
    }

    /**
     * True for a token character: a US-ASCII char that is neither a control nor a separator.
     */
    public static boolean isToken(char c) {
        return c < 0x80 && !Ascii.isControl(c) && SEPARATORS.indexOf(c) < 0;
    }
}
