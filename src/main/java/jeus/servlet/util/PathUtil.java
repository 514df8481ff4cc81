package jeus.servlet.util;

import java.util.Set;

/**
 * Helpers for request and context paths.
 */
public final class PathUtil {

    private PathUtil() {
    }

    /**
     * The parent of a path: "/a/b/c" gives "/a/b", "/a" and "/" give "/". A path without '/' gives
     * "/" as well.
     */
    public static String stepDown(String path) {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "/" : path.substring(0, slash);
    }

    /**
     * Drops the path parameters of every segment: "/a;x=1/b;jsessionid=2" gives "/a/b".
     */
    public static String removeParameter(String path) {
        if (path == null || path.indexOf(';') < 0) {
            return path;
        }
        StringBuilder out = new StringBuilder(path.length());
        boolean inParameter = false;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == ';') {
                inParameter = true;
            } else if (c == '/') {
                inParameter = false;
            }
            if (!inParameter) {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * True when path is one of the given paths or lies below one of them.
     */
    public static boolean isSubpath(String path, Set<String> paths) {
        if (path == null || paths == null) {
            return false;
        }
        for (String p : paths) {
            if (path.startsWith(p) && (path.length() == p.length() || p.endsWith("/")
                    || path.charAt(p.length()) == '/' || path.charAt(p.length()) == ';')) {
                return true;
            }
        }
        return false;
    }
}
