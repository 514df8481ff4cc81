package jeus.servlet.util;

import java.io.File;
import java.util.List;

/**
 * File and path helpers of the context.
 */
public final class FileUtil {

    private FileUtil() {
    }

    public static boolean isAbsolutePath(String path) {
        return path != null && new File(path).isAbsolute();
    }

    /**
     * Resolves a relative path against the folder of lookupPath: ("/a/b.jsp", "../c.jsp") gives
     * "/c.jsp". null when the result would climb above the root.
     */
    public static String catPath(String lookupPath, String path) {
        if (lookupPath == null || path == null) {
            return null;
        }
        int slash = lookupPath.lastIndexOf('/');
        StringBuilder result = new StringBuilder(slash < 0 ? "" : lookupPath.substring(0, slash));
        int start = 0;
        while (start <= path.length()) {
            int end = path.indexOf('/', start);
            if (end < 0) {
                end = path.length();
            }
            String segment = path.substring(start, end);
            if (segment.equals("..")) {
                int cut = result.lastIndexOf("/");
                if (cut < 0) {
                    return null;
                }
                result.setLength(cut);
            } else if (!segment.equals(".") && !(segment.isEmpty() && end < path.length())) {
                result.append('/').append(segment);
            }
            start = end + 1;
        }
        if (path.endsWith("/..") || path.endsWith("/.") || path.equals("..") || path.equals(".")) {
            result.append('/');
        }
        return result.length() == 0 ? "/" : result.toString();
    }

    /**
     * Adds the children of a folder (given with its trailing separator) as dir + name, folders
     * with a trailing separator.
     */
    public static void listFiles(String dir, List<String> list) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            list.add(dir + file.getName() + (file.isDirectory() ? File.separator : ""));
        }
    }

    /**
     * Adds the folder itself and everything below it, folders with a trailing separator. Files
     * and folders whose path is one of excluded, or lies below one, are left out.
     */
    public static void listFilesRecursively(String dir, List<String> list, List<String> excluded) {
        if (isExcluded(dir, excluded)) {
            return;
        }
        File folder = new File(dir);
        if (!folder.isDirectory()) {
            list.add(dir);
            return;
        }
        String prefix = dir.endsWith("/") || dir.endsWith(File.separator) ? dir : dir + File.separator;
        list.add(prefix);
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                listFilesRecursively(prefix + file.getName(), list, excluded);
            }
        }
    }

    private static boolean isExcluded(String path, List<String> excluded) {
        if (excluded == null) {
            return false;
        }
        String p = path.endsWith("/") || path.endsWith(File.separator) ? path.substring(0, path.length() - 1) : path;
        for (String e : excluded) {
            if (p.equals(e) || p.startsWith(e + "/") || p.startsWith(e + File.separator)) {
                return true;
            }
        }
        return false;
    }
}
