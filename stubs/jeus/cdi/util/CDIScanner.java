// Stand-in for the host CDI container's scanner: finds a web module's explicit bean archives (those with a beans.xml).
package jeus.cdi.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import javax.decorator.Decorator;
import javax.enterprise.context.Dependent;
import javax.enterprise.context.NormalScope;
import javax.enterprise.inject.Stereotype;
import javax.inject.Scope;
import javax.interceptor.Interceptor;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import jeus.deploy.archivist.AbstractArchive;

/**
 * WEB-INF/classes is a bean archive when WEB-INF/beans.xml or WEB-INF/classes/META-INF/beans.xml
 * exists, a WEB-INF/lib jar when it holds META-INF/beans.xml. With bean-discovery-mode
 * "annotated" only classes with a bean defining annotation are beans; with "none" none is.
 */
public final class CDIScanner {
    private static final String CLASSES = "WEB-INF/classes/";
    private static final String LIB = "WEB-INF/lib/";

    private CDIScanner() {
    }

    /** Null when the module has no bean archive. */
    public static CDIArchiveInfo scanWar(AbstractArchive war, ClassLoader loader, String id) {
        CDIArchiveInfo info = createEmptyCDIArchiveInfo(war, loader, id);
        String beansXml = war.contains("WEB-INF/beans.xml") ? "WEB-INF/beans.xml"
                : war.contains(CLASSES + "META-INF/beans.xml") ? CLASSES + "META-INF/beans.xml" : null;
        if (beansXml != null) {
            try {
                addArchive(info, war, CLASSES, war.getEntryURL(beansXml));
            } catch (IOException ignore) {
                // a beans.xml that cannot be named by a URL is not read
            }
        }
        for (Enumeration<String> e = war.entries(); e.hasMoreElements(); ) {
            String entry = e.nextElement();
            if (entry.startsWith(LIB) && entry.endsWith(".jar") && entry.indexOf('/', LIB.length()) < 0) {
                try {
                    AbstractArchive jar = war.getEmbeddedArchive(entry);
                    if (jar != null && jar.contains("META-INF/beans.xml")) {
                        addArchive(info, jar, "", jar.getEntryURL("META-INF/beans.xml"));
                    }
                } catch (IOException ignore) {
                    // an unreadable jar holds no beans
                }
            }
        }
        return info.getBeansXmls().isEmpty() ? null : info;
    }

    public static CDIArchiveInfo createEmptyCDIArchiveInfo(AbstractArchive war, ClassLoader loader, String id) {
        return new CDIArchiveInfo(loader);
    }

    private static void addArchive(CDIArchiveInfo info, AbstractArchive archive, String prefix, URL beansXml) {
        String mode = discoveryMode(beansXml);
        if (mode.equals("none")) {
            return;
        }
        info.getBeansXmls().add(beansXml);
        for (Enumeration<String> e = archive.entries(); e.hasMoreElements(); ) {
            String entry = e.nextElement();
            if (entry.startsWith(prefix) && entry.endsWith(".class") && !entry.endsWith("module-info.class")) {
                String name = entry.substring(prefix.length(), entry.length() - ".class".length()).replace('/', '.');
                if (mode.equals("all") || hasBeanDefiningAnnotation(name, info.getClassLoader())) {
                    info.getBeanClassNames().add(name);
                }
            }
        }
    }

    /** "all" for an empty beans.xml or one of version 1.0, otherwise its mode ("annotated" by default). */
    private static String discoveryMode(URL beansXml) {
        try (InputStream in = beansXml.openStream()) {
            byte[] bytes = in.readAllBytes();
            if (new String(bytes, StandardCharsets.UTF_8).trim().isEmpty()) {
                return "all";
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes)).getDocumentElement();
            String mode = root.getAttribute("bean-discovery-mode");
            if (!mode.isEmpty()) {
                return mode.trim();
            }
            String version = root.getAttribute("version");
            return version.isEmpty() || version.equals("1.0") ? "all" : "annotated";
        } catch (Exception e) {
            return "all";
        }
    }

    private static boolean hasBeanDefiningAnnotation(String name, ClassLoader loader) {
        try {
            for (Annotation a : Class.forName(name, false, loader).getAnnotations()) {
                Class<? extends Annotation> type = a.annotationType();
                if (type == Dependent.class || type == Interceptor.class || type == Decorator.class
                        || type.isAnnotationPresent(NormalScope.class) || type.isAnnotationPresent(Stereotype.class)
                        || type.isAnnotationPresent(Scope.class)) {
                    return true;
                }
            }
        } catch (ClassNotFoundException | LinkageError ignore) {
            // a class that does not load is no bean
        }
        return false;
    }
}
