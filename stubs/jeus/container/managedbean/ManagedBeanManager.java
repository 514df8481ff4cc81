// Stand-in for the host's managed bean container of a module: keeps the module's managed beans.
package jeus.container.managedbean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.ManagedBean;

import jeus.container.namingenv.NamingEnvironment;

public class ManagedBeanManager {
    private final NamingEnvironment moduleEnvironment;
    private final ClassLoader classLoader;
    private final Map<String, ManagedBeanInfo> beans = new ConcurrentHashMap<>();
    /** Classes found by annotation scanning and not yet made beans. */
    private final Set<Class<?>> found = ConcurrentHashMap.newKeySet();

    public ManagedBeanManager(NamingEnvironment moduleEnvironment, Object moduleArchive, ClassLoader classLoader) {
        this.moduleEnvironment = moduleEnvironment;
        this.classLoader = classLoader;
    }

    /** Called by the annotation processor for each class carrying @ManagedBean. */
    void addManagedBeanClass(Class<?> beanClass) {
        found.add(beanClass);
    }

    /** The bean of the class, made if needed; null when the class is no managed bean or not found. */
    public ManagedBeanInfo initManagedBean(String className) {
        ManagedBeanInfo info = beans.get(className);
        if (info != null) {
            return info;
        }
        try {
            return initManagedBean(Class.forName(className, false, classLoader));
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    private ManagedBeanInfo initManagedBean(Class<?> beanClass) {
        if (!beanClass.isAnnotationPresent(ManagedBean.class)) {
            return null;
        }
        return beans.computeIfAbsent(beanClass.getName(), k -> new ManagedBeanInfo(beanClass, moduleEnvironment));
    }

    /** Makes beans of the classes annotation scanning found. */
    public void initAllManagedBeans() {
        for (Class<?> beanClass : found) {
            initManagedBean(beanClass);
        }
        found.clear();
    }

    public List<ManagedBeanInfo> getManagedBeanInfoList() {
        return new ArrayList<>(beans.values());
    }

    public void bindManagedBean(boolean rebind) {
        for (ManagedBeanInfo info : beans.values()) {
            info.bindManagedBean(rebind);
        }
    }

    public void unbindManagedBean() {
        for (ManagedBeanInfo info : beans.values()) {
            info.unbindManagedBean();
        }
    }

    public void initInterceptors() {
        for (ManagedBeanInfo info : beans.values()) {
            info.initInterceptors();
        }
    }
}
