/*
 * Finds class path JARs and directories for Jasper's TLD scanning, and collects TLD-declared
 * listeners for a web application. scan walks the application class loader's URLs and the root
 * class loader's class path, in an order set by the WEB-INF-first setting, and passes JARs to the
 * callback only when the replaceable JarScanFilter accepts them. scanTldListeners parses TLDs
 * named in the JSP config first, then JARs under /WEB-INF/lib, then loose .tld files under
 * /WEB-INF, registering each listener-class with the ListenerManager. Locations from the JSP
 * config are recorded so the later passes skip them. setJasperSystemProperties is a separate
 * static helper that seeds Jasper's JVM-wide system properties.
 */
package jeus.servlet.jsp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.descriptor.TaglibDescriptor;

import jeus.server.classloader.RootClassLoaderHelper;
import jeus.servlet.deployment.descriptor.JspConfigDescriptorImpl;
import jeus.servlet.engine.Context;
import jeus.servlet.listener.ListenerManager;
import jeus.servlet.loader.ContextLoader;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusBootstrapProperties;

import org.apache.jasper.JasperException;
import org.apache.jasper.xmlparser.ParserUtils;
import org.apache.jasper.xmlparser.TreeNode;
import org.apache.tomcat.Jar;
import org.apache.tomcat.JarScanFilter;
import org.apache.tomcat.JarScanType;
import org.apache.tomcat.JarScanner;
import org.apache.tomcat.JarScannerCallback;
import org.apache.tomcat.util.scan.JarFactory;

public class JarScannerImpl implements JarScanner {

    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.jsp");

    /**
     * Stripped from URL paths before they are compared with the document base, and prepended to
     * turn a JEUS_HOME file path into a URL.
     */
    private static final String FILE_PROTOCOL = "file:";
    /**
     * Marks a URL that already points into a JAR; other JAR URLs are wrapped as jar:<url>!/ before
     * their entries are read.
     */
    private static final String JAR_PROTOCOL = "jar:";

    /**
     * Decides how scanLibraries reads the class loader: true expects a ContextLoader and a Context
     * with a document base, false a URLClassLoader with the WEB-INF-first flag in a context
     * attribute.
     */
    private final boolean isServer;

    /**
     * The filter that is applied to the names of JARs found on the class path
     * to determine which ones are to be scanned for TLDs.
     */
    private JarScanFilter jarScanFilter = new JarScanFilterImpl();

    /**
     * Most properties are written only when absent, so values already given to the JVM win;
     * LIMIT_BUFFER is the exception and is always forced to true.
     */
    public static void setJasperSystemProperties(String jspPackageName) {
        Properties systemProperties = System.getProperties();
        // A snapshot taken before anything below is set, so a property written earlier in this
        // method doesn't count as already present.
        Set<String> alreadSetPropNames;
        if(systemProperties != null) {
            alreadSetPropNames = systemProperties.stringPropertyNames();
        } else {
            alreadSetPropNames = Collections.emptySet();
        }
        // A null jspPackageName leaves the property unset, so the tag package below falls back to
        // being built on org.apache.jsp.
        if(jspPackageName != null && !alreadSetPropNames.contains("org.apache.jasper.Constants.JSP_PACKAGE_NAME")) {
            System.setProperty("org.apache.jasper.Constants.JSP_PACKAGE_NAME", jspPackageName);
        }
        if(!alreadSetPropNames.contains("org.apache.jasper.Constants.TAG_FILE_PACKAGE_NAME")) {
            // Jasper's page loader loads tag classes itself only inside the JSP package (Jasper's
            // default package when none is set), so the tag package goes under it.
            String jspPackage = System.getProperty("org.apache.jasper.Constants.JSP_PACKAGE_NAME", "org.apache.jsp");
            // The read above sees a package set just before it, so jspPackageName "jsp" gives
            // "jsp.jeus_tagwork", while an empty package name gives plain "jeus_tagwork".
            System.setProperty("org.apache.jasper.Constants.TAG_FILE_PACKAGE_NAME",
                    jspPackage.isEmpty() ? "jeus_tagwork" : jspPackage + ".jeus_tagwork");
        }
        if(!alreadSetPropNames.contains("org.apache.jasper.runtime.JspFactoryImpl.USE_POOL")) {
            System.setProperty("org.apache.jasper.runtime.JspFactoryImpl.USE_POOL", "false");
        }
        System.setProperty("org.apache.jasper.runtime.BodyContentImpl.LIMIT_BUFFER", "true");
        if(!alreadSetPropNames.contains("org.apache.jasper.Constants.USE_INSTANCE_MANAGER_FOR_TAGS")) {
            System.setProperty("org.apache.jasper.Constants.USE_INSTANCE_MANAGER_FOR_TAGS", "true");
        }
    }

    public JarScannerImpl(boolean isServer) {
        this.isServer = isServer;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Scans the URLs of the web application class loader and the root class
     * loader class paths, in the order given by the WEB-INF first setting.
     */
    @Override
    public void scan(JarScanType scanType, ServletContext context, JarScannerCallback callback) {
        // The scan type reaches only the JAR filter; directories go to the callback without any
        // filtering.
        scanLibraries(scanType, context, callback);
    }

    private void scanLibraries(JarScanType jarScanType, ServletContext context, JarScannerCallback callback) {
        ClassLoader classLoader = context.getClassLoader();
        // The fallback loader must still pass the casts below, as a ContextLoader on the server or
        // a URLClassLoader otherwise, or a ClassCastException leaves scan.
        if (classLoader == null) {
            classLoader = Thread.currentThread().getContextClassLoader();
        }
        URL[] urls;
        boolean isWebinfFirst;
        // Left null outside the server, which makes every application URL count as not part of the
        // web application.
        String docBase = null;
        if (isServer) {
            ContextLoader contextLoader = (ContextLoader) classLoader;
            urls = contextLoader.getURLs();
            isWebinfFirst = contextLoader.loadWebinfFirst();
            docBase = ((Context) context).getDocumentBase();
        } else {
            URLClassLoader urlClassLoader = (URLClassLoader) classLoader;
            urls = urlClassLoader.getURLs();
            isWebinfFirst = Boolean.parseBoolean((String) context.getAttribute("jeus.servlet.jsp.WebinfFirst"));
        }
        // One string joined with the platform path separator; null means the root loader adds
        // nothing.
        String rootClasspath = RootClassLoaderHelper.getRootClassPaths();

        // The callback receives entries in this order, so this setting decides whether the
        // application's or the root loader's entries are seen first.
        if (isWebinfFirst) {
            scanApplicationClassPathUrls(jarScanType, urls, docBase, callback);
            scanRootClassLoaderPaths(jarScanType, rootClasspath, callback);
        } else {
            scanRootClassLoaderPaths(jarScanType, rootClasspath, callback);
            scanApplicationClassPathUrls(jarScanType, urls, docBase, callback);
        }
    }

    /**
     * Handles each entry on its own: a missing path is only logged, a directory goes to the
     * callback unfiltered, and a file goes as a Jar only if the filter accepts its path. No root
     * entry is marked as part of the web application.
     */
    private void scanRootClassLoaderPaths(JarScanType jarScanType, String rootClasspath, JarScannerCallback callback) {
        if (rootClasspath != null)  {
            // An empty entry, as in "a::b", becomes new File(""), which doesn't exist and is only
            // logged.
            String[] classpaths = rootClasspath.split(System.getProperty("path.separator"));
            for (String classpath : classpaths) {
                File file = new File(classpath);
                try {
                    if (!file.exists()) {
                        if (logger.isLoggable(JeusMessage_WebContainer0._1010_LEVEL)) {
                            logger.log(JeusMessage_WebContainer0._1010_LEVEL, JeusMessage_WebContainer0._1010, file);
                        }
                    } else {
                        if (file.isDirectory()) {
                            callback.scan(file, null, false);
                        } else {
                            if (getJarScanFilter().check(jarScanType, classpath)) {
                                callback.scan(JarFactory.newInstance(file.toURI().toURL()), null, false);
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Catching Throwable, including anything the callback throws, lets the loop go
                    // on to the remaining entries.
                    if (logger.isLoggable(JeusMessage_WebContainer0._1008_LEVEL)) {
                        logger.log(JeusMessage_WebContainer0._1008_LEVEL, JeusMessage_WebContainer0._1008, file, t);
                    }
                }
            }
        }
    }

    /**
     * For each URL it works out whether the URL lies under the document base and, if so, its path
     * inside the application, then hands directories over as File and other entries as Jar when
     * the filter accepts them.
     */
    private void scanApplicationClassPathUrls(JarScanType jarScanType, URL[] urls, String docBase, JarScannerCallback callback) {
        if (urls != null) {
            for (URL url : urls) {
                String webappPath = null;
                boolean isWebapp;
                if (docBase == null) {
                    isWebapp = false;
                } else {
                    String path = url.getPath();
                    // jar: URLs have paths such as file:/apps/web/WEB-INF/lib/a.jar!/; with
                    // docBase /apps/web this yields webappPath /WEB-INF/lib/a.jar once file: and
                    // the trailing !/ are removed.
                    if (path.startsWith(FILE_PROTOCOL)) {
                        path = path.substring(FILE_PROTOCOL.length());
                    }
                    isWebapp = path.startsWith(docBase);
                    if (isWebapp) {
                        webappPath = path.substring(docBase.length());
                        // A docBase with a trailing slash leaves no leading slash on the
                        // remainder, and one without leaves it on; this makes both forms give the
                        // same result.
                        if (!webappPath.startsWith("/")) {
                            webappPath = "/" + webappPath;
                        }
                        if (webappPath.endsWith("!/")) {
                            webappPath = webappPath.substring(0, webappPath.length() - "!/".length());
                        }
                    }
                }
                try {
                    // Starts again from the raw path, not the one stripped of file: above.
                    String path = url.getPath();
                    File file = null;
                    if (!path.isEmpty()) {
                        // URL paths are percent-encoded; '+' is escaped first because URLDecoder
                        // would otherwise turn a literal plus in a file name into a space.
                        file = new File(URLDecoder.decode(path.replace("+", "%2B"), "UTF-8"));
                    }
                    // A jar: URL's path, such as file:/x/a.jar!/, names no directory, so it falls
                    // through to the JAR branch.
                    if (file != null && file.isDirectory()) {
                        callback.scan(file, webappPath, isWebapp);
                    } else {
                        if (path.endsWith("!/")) {
                            path = path.substring(0, path.length() - 2);
                        }
                        // The filter is checked on the path without a trailing !/, while the Jar
                        // is still built from the unmodified URL.
                        if (getJarScanFilter().check(jarScanType, path)) {
                            callback.scan(JarFactory.newInstance(url), webappPath, isWebapp);
                        }
                    }
                } catch (IOException e) {
                    // Only IOException, from decoding, Jar creation or the callback, is logged per
                    // URL; other exceptions propagate out of scan.
                    if (logger.isLoggable(JeusMessage_WebContainer0._1008_LEVEL)) {
                        logger.log(JeusMessage_WebContainer0._1008_LEVEL, JeusMessage_WebContainer0._1008, url, e);
                    }
                }

            }
        }
    }

    /**
     * Scan the web application for application listeners that are defined in
     * TLD files.
     */
    void scanTldListeners(Context context, ListenerManager listenerManager) {
        // Taglibs declared in the JSP config descriptor
        Collection<String> parsedTagLibLocations = new HashSet<>();
        // Each JSP config location is recorded in the finally block whether or not it parsed, so a
        // failing or unresolved location is not read again by the later passes.
        JspConfigDescriptorImpl jspConfigDescriptor = context.getJspConfigDescriptor();
        if (jspConfigDescriptor != null) {
            for (TaglibDescriptor taglibDescriptor : jspConfigDescriptor.getTaglibs()) {
                String taglibLocation = taglibDescriptor.getTaglibLocation();

                InputStream is = null;
                try {
                    // A .jar location is searched for every .tld entry inside it; any other
                    // location is read as a single TLD through the context's resources.
                    if (taglibLocation.endsWith(".jar")) {
                        scanTldFilesInJar(context, listenerManager, taglibLocation);
                    } else {
                        URL resourceURL = context.getResource(taglibLocation);
                        if (resourceURL != null) {
                            is = resourceURL.openConnection().getInputStream();
                            findTldListeners(resourceURL.getPath(), is, listenerManager, null);
                        }
                    }
                } catch (Exception e) {
                    if (logger.isLoggable(JeusMessage_WebContainer0._1009_LEVEL)) {
                        logger.log(JeusMessage_WebContainer0._1009_LEVEL, JeusMessage_WebContainer0._1009, taglibLocation, e);
                    }
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            // Ignore
                        }
                    }
                    parsedTagLibLocations.add(taglibLocation);
                }
            }
        }

        // Library JARs are read before loose TLDs; the /WEB-INF pass also lists /WEB-INF/lib but
        // picks only .tld files, so JARs are not read twice.
        scanWebLibrariesTldListeners(context, listenerManager, parsedTagLibLocations);
        scanWebInfTldListeners(context, listenerManager, parsedTagLibLocations);
    }

    /**
     * Reads each .tld resource under /WEB-INF that the JSP config didn't already name; listeners
     * found here are registered with no JAR path.
     */
    private void scanWebInfTldListeners(Context context, ListenerManager listenerManager, Collection<String> parsedTagFiles) {
        Set<String> resourceList = context.getResourcePathsRecursively("/WEB-INF", null);
        if (resourceList != null) {
            for (String fileName : resourceList) {
                // Skipping goes by exact string match, so a JSP config location must be spelled
                // exactly like the listed resource path, e.g. /WEB-INF/tags/a.tld.
                if (fileName.endsWith(".tld") && !parsedTagFiles.contains(fileName)) {
                    InputStream is = null;
                    try {
                        URL resourceURL = context.getResource(fileName);
                        if (resourceURL == null) {
                            // continue still runs the finally block, where the stream is null and
                            // nothing is closed.
                            continue;
                        }
                        is = resourceURL.openConnection().getInputStream();
                        findTldListeners(resourceURL.getPath(), is, listenerManager, null);
                    } catch (Exception e) {
                        if (logger.isLoggable(JeusMessage_WebContainer0._1009_LEVEL)) {
                            logger.log(JeusMessage_WebContainer0._1009_LEVEL, JeusMessage_WebContainer0._1009, fileName, e);
                        }
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                // Ignore
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands each .jar path the context lists for /WEB-INF/lib to scanTldFilesInJar, except paths
     * already named in the JSP config.
     */
    private void scanWebLibrariesTldListeners(Context context, ListenerManager listenerManager, Collection<String> parsedTagLibLocation) {
        Set<String> resourceList = context.getResourcePathsRecursively("/WEB-INF/lib", null);
        if (resourceList != null) {
            for (String fileName : resourceList) {
                if (fileName.endsWith(".jar") && !parsedTagLibLocation.contains(fileName)) {
                    scanTldFilesInJar(context, listenerManager, fileName);
                }
            }
        }
    }

    /**
     * Only two kinds of location resolve: paths under /WEB-INF/lib, through the context, whose
     * form without the leading slash is passed on with each listener; and paths starting with
     * JEUS_HOME, turned into file: URLs. Any other location returns without scanning.
     */
    private void scanTldFilesInJar(Context context, ListenerManager listenerManager, String fileLocation) {
        try {
            String relativeJarPath = null;
            URL resourceURL = null;
            if (fileLocation.startsWith("/WEB-INF/lib")) {
                resourceURL = context.getResource(fileLocation);
                relativeJarPath = fileLocation.substring(1);        // converts "/WEB-INF/lib/a.jar" to "WEB-INF/lib/a.jar"
            } else if (fileLocation.startsWith(JeusBootstrapProperties.JEUS_HOME)) {
                resourceURL = new URL(FILE_PROTOCOL + fileLocation);
            }
            if (resourceURL == null) {
                return;
            }
            String fileURL = resourceURL.toString();
            // A resource URL that is already jar: is not scanned at all; others are wrapped, e.g.
            // file:/w/WEB-INF/lib/a.jar becomes jar:file:/w/WEB-INF/lib/a.jar!/.
            if (!fileURL.startsWith(JAR_PROTOCOL)) {
                URL jarURL = new URL(JAR_PROTOCOL + fileURL + "!/");
                Jar jar = null;
                try {
                    jar = JarFactory.newInstance(jarURL);
                    // nextEntry is called before the first getEntryName, and a null entry name
                    // ends the loop.
                    jar.nextEntry();
                    String entryName = jar.getEntryName();
                    while (entryName != null) {
                        if (entryName.endsWith(".tld")) {
                            InputStream is = null;
                            // No catch here: a failure in one TLD ends the walk of this JAR and is
                            // logged once for the whole location, after the Jar is closed.
                            try {
                                is = jar.getEntryInputStream();
                                // Every TLD in one JAR is parsed under the JAR URL's path, and its
                                // listeners are tagged with relativeJarPath, which is null for
                                // JEUS_HOME JARs.
                                findTldListeners(jarURL.getPath(), is, listenerManager, relativeJarPath);
                            } finally {
                                if (is != null) {
                                    try {
                                        is.close();
                                    } catch (IOException e) {
                                        // Ignore
                                    }
                                }
                            }
                        }
                        jar.nextEntry();
                        entryName = jar.getEntryName();
                    }
                } finally {
                    if (jar != null) {
                        jar.close();
                    }
                }
            }
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_WebContainer0._1009_LEVEL)) {
                logger.log(JeusMessage_WebContainer0._1009_LEVEL, JeusMessage_WebContainer0._1009, fileLocation, e);
            }
        }
    }

    /**
     * Scan the InputStream of a TLD for listeners, and add them to the listener manager.
     *
     * @param resourcePath The TLD resource path
     * @param stream       The InputStream of a TLD
     */
    private void findTldListeners(String resourcePath, InputStream stream, ListenerManager listenerManager, String relativeJarPath)
            throws IOException, JasperException {
        // Registers class names in the order the TLD lists them, each together with
        // relativeJarPath, which is null for TLDs outside /WEB-INF/lib.
        Set<String> tldListenerClassesFromTldFile = getTldListenerClassesFromTldFile(resourcePath, stream);
        for (String tldListenerClass : tldListenerClassesFromTldFile) {
            listenerManager.addTldListener(tldListenerClass, relativeJarPath);
        }
    }

    /**
     * tld file 에서 listener 들을 찾아내는 코드.
     *
     * @param resourcePath tld file resource path
     * @param stream       it's InputStream (should be closed outside this function)
     * @return presented listeners' class names
     * @throws IOException
     * @throws JasperException
     */
    private static Set<String> getTldListenerClassesFromTldFile(String resourcePath, InputStream stream)
            throws IOException, JasperException {
        Set<String> tldListenerClasses = new LinkedHashSet<>();        // keeping the order
        TreeNode tld = new ParserUtils().parseXMLDocument(resourcePath, stream);
        Iterator<TreeNode> listenerNodes = tld.findChildren("listener");
        if (listenerNodes != null) {
            while (listenerNodes.hasNext()) {
                TreeNode listenerNode = listenerNodes.next();
                TreeNode listenerClassNode = listenerNode.findChild("listener-class");
                if (listenerClassNode != null) {
                    // Whitespace around the class name is trimmed, and a name repeated in one TLD
                    // is kept once, in first-seen order; a listener element without listener-class
                    // is skipped.
                    tldListenerClasses.add(listenerClassNode.getBody().trim());
                }
            }
        }
        return tldListenerClasses;
    }


    /**
     * @return The filter used to determine which JARs are scanned.
     */
    public JarScanFilter getJarScanFilter() {
        return jarScanFilter;
    }


    /**
     * Sets the filter used to determine which JARs are scanned.
     *
     * @param jarScanFilter The new filter to use to determine which JARs are
     *                      scanned for TLDs.
     */
    public void setJarScanFilter(JarScanFilter jarScanFilter) {
        // Only the class path scan consults the filter; the TLD-listener passes read every JAR
        // they find.
        this.jarScanFilter = jarScanFilter;
    }
}
