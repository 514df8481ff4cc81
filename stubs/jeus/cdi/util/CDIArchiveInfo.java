// Stand-in for the host CDI container's description of a module's bean archive.
package jeus.cdi.util;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CDIArchiveInfo {
    private final ClassLoader classLoader;
    private final List<URL> beansXmls = new ArrayList<>();
    private final Set<String> beanClassNames = new LinkedHashSet<>();

    CDIArchiveInfo(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    /** The beans.xml files of the archive (none for an empty archive). */
    public List<URL> getBeansXmls() {
        return beansXmls;
    }

    public Set<String> getBeanClassNames() {
        return beanClassNames;
    }

    /** The bean classes that load through the archive's loader. */
    public List<Class> getBeanClasses() {
        List<Class> classes = new ArrayList<>();
        for (String name : beanClassNames) {
            try {
                classes.add(Class.forName(name, false, classLoader));
            } catch (ClassNotFoundException | LinkageError ignore) {
                // a class that does not load is no bean
            }
        }
        return classes;
    }

    /** The classes not yet checked, in the given order. */
    public List<Class> getClassesToBeProcessed(Collection<Class> classes, Collection<Class> checked) {
        List<Class> result = new ArrayList<>(classes);
        result.removeAll(checked);
        return result;
    }

    /** Takes the bean archive of an EJB module packed in the web module into the web module's. */
    public static void mergeEjbInAWarArchiveInfo(CDIArchiveInfo war, CDIArchiveInfo ejb) {
        if (war == null || ejb == null) {
            return;
        }
        war.beansXmls.addAll(ejb.beansXmls);
        war.beanClassNames.addAll(ejb.beanClassNames);
    }
}
