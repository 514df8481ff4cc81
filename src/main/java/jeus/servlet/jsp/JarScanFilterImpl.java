package jeus.servlet.jsp;

import org.apache.tomcat.JarScanFilter;
import org.apache.tomcat.JarScanType;
import org.apache.tomcat.util.scan.StandardJarScanFilter;

/**
 * Decides which jars of the class paths are scanned. The scanner hands over a whole path (a
 * class path entry or the path of a jar URL); only jar files are scanned, and their file names
 * go through the standard skip and scan lists (the tomcat.util.scan.StandardJarScanFilter.jarsToSkip
 * and jarsToScan system properties).
 */
public class JarScanFilterImpl implements JarScanFilter {
    private final StandardJarScanFilter nameFilter = new StandardJarScanFilter();

    @Override
    public boolean check(JarScanType jarScanType, String jarPath) {
        if (jarPath == null) {
            return false;
        }
        int end = jarPath.length();
        while (end > 0 && (jarPath.charAt(end - 1) == '/' || jarPath.charAt(end - 1) == '\\')) {
            end--;
        }
        String path = jarPath.substring(0, end);
        String jarName = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
        if (!jarName.toLowerCase().endsWith(".jar")) {
            return false;
        }
        return nameFilter.check(jarScanType, jarName);
    }

    @Override
    public boolean isSkipAll() {
        return nameFilter.isSkipAll();
    }
}
