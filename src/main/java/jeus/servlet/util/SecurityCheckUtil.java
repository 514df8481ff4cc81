package jeus.servlet.util;

/**
 * Checks that keep the protected folders of a web module from being served.
 */
public final class SecurityCheckUtil {

    private SecurityCheckUtil() {
    }

    /**
     * True when the first segment of the context-relative path is WEB-INF (or META-INF when
     * checkMetaInf), in any case and with trailing dots or spaces, which some file systems drop.
     */
    public static boolean isUriWithWebInf(String path, boolean checkMetaInf) {
        if (path == null) {
            return false;
        }
        int start = 0;
        while (start < path.length() && (path.charAt(start) == '/' || path.charAt(start) == '\\')) {
            start++;
        }
        int end = start;
        while (end < path.length() && path.charAt(end) != '/' && path.charAt(end) != '\\') {
            end++;
        }
        while (end > start && (path.charAt(end - 1) == '.' || path.charAt(end - 1) == ' ')) {
            end--;
        }
        String first = path.substring(start, end);
        return first.equalsIgnoreCase("WEB-INF") || (checkMetaInf && first.equalsIgnoreCase("META-INF"));
    }
}
