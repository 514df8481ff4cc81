package jeus.servlet.jsp.el;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The bean properties of one class, read once through the Introspector and kept per class. The
 * cache is released for the classes of a class loader when that loader goes away, so it does not
 * hold the classes of an undeployed application.
 */
public class BeanInfoManager {
	private static final Map<Class<?>, BeanInfoManager> managers = new ConcurrentHashMap<Class<?>, BeanInfoManager>();

	private final Map<String, PropertyDescriptor> properties = new HashMap<String, PropertyDescriptor>();

	private BeanInfoManager(Class<?> beanClass) throws IntrospectionException {
		BeanInfo beanInfo = Introspector.getBeanInfo(beanClass);
		PropertyDescriptor[] descriptors = beanInfo.getPropertyDescriptors();
		if (descriptors != null) {
			for (PropertyDescriptor descriptor : descriptors) {
				properties.put(descriptor.getName(), descriptor);
			}
		}
	}

	public static BeanInfoManager getBeanInfoManager(Class<?> beanClass) throws IntrospectionException {
		BeanInfoManager manager = managers.get(beanClass);
		if (manager == null) {
			manager = new BeanInfoManager(beanClass);
			managers.put(beanClass, manager);
		}
		return manager;
	}

	/** The descriptor of the named property, or null when the class has no such property. */
	public PropertyDescriptor getPropertyDescriptor(String propertyName) {
		return properties.get(propertyName);
	}

	/**
	 * Drops the managers of the classes that the loader (or a loader below it) defined, and the
	 * Introspector's own cache entries for them.
	 */
	public static void releaseBeanInfoManagers(ClassLoader loader) {
		if (loader == null) {
			return;
		}
		for (Iterator<Class<?>> it = managers.keySet().iterator(); it.hasNext();) {
			Class<?> beanClass = it.next();
			for (ClassLoader l = beanClass.getClassLoader(); l != null; l = l.getParent()) {
				if (l == loader) {
					it.remove();
					Introspector.flushFromCaches(beanClass);
					break;
				}
			}
		}
	}
}
