package jeus.servlet.loader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.InjectionTarget;
import javax.servlet.ServletException;

import jeus.container.namingenv.NamingEnvManager;
import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.engine.Context;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.message.JeusMessageBundles;

import org.jboss.weld.module.web.servlet.WeldInitialListener;

/**
 * Holds the one instance of an application component (listener, servlet) that the container
 * creates from its class name through the context loader. The instance is made on first use and
 * made again after destroy(), so the component follows a reloaded class. A candidate instance
 * handed in by the application is used instead of a new one.
 */
public class ContainerManagedInstanceReloader {
	/** The context attribute under which the deployer publishes the CDI bean manager. */
	private static final String BEAN_MANAGER_ATTRIBUTE =
			WeldInitialListener.class.getPackage().getName() + "." + BeanManager.class.getName();

	protected final ContextLoader contextLoader;
	protected final String className;
	private Object instanceCandidate;
	private volatile Object instance;
	@SuppressWarnings("rawtypes")
	private InjectionTarget managedTarget;
	@SuppressWarnings("rawtypes")
	private CreationalContext managedCreationalContext;

	public ContainerManagedInstanceReloader(ContextLoader contextLoader, String className) {
		this.contextLoader = contextLoader;
		this.className = className;
	}

	public String getClassName() {
		return className;
	}

	public synchronized void setInstanceCandidate(Object candidate) {
		this.instanceCandidate = candidate;
	}

	public Object getInstance() throws ServletException {
		Object current = instance;
		if (current == null) {
			synchronized (this) {
				if (instance == null) {
					instance = createInstance();
				}
				current = instance;
			}
		}
		return current;
	}

	private Object createInstance() throws ServletException {
		if (instanceCandidate != null) {
			Object candidate = instanceCandidate;
			instanceCandidate = null;
			return candidate;
		}
		try {
			Class<?> clazz = contextLoader.loadClass(className);
			Context context = contextLoader.getContext();
			Object[] cdiHolder = new Object[2];
			Object created = getManagedInstance(clazz, context.getWebModuleDeployer(), context.getNamingEnvManager(),
					contextLoader, cdiHolder);
			managedTarget = (InjectionTarget) cdiHolder[0];
			managedCreationalContext = (CreationalContext) cdiHolder[1];
			return created;
		} catch (Throwable t) {
			throw new ServletException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3233, className), t);
		}
	}

	/**
	 * Drops the instance after calling its PreDestroy methods; the next getInstance makes a new one.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public void destroy() {
		Object current;
		InjectionTarget target;
		CreationalContext creational;
		synchronized (this) {
			current = instance;
			instance = null;
			target = managedTarget;
			managedTarget = null;
			creational = managedCreationalContext;
			managedCreationalContext = null;
		}
		if (current != null) {
			try {
				invokeAnnotated(current, PreDestroy.class);
			} catch (Exception ignored) {
				// a failing PreDestroy does not keep the instance
			}
		}
		if (creational != null) {
			try {
				if (target != null && current != null) {
					target.dispose(current);
				}
			} finally {
				creational.release();
			}
		}
	}

	/**
	 * Makes an instance of a component class the way the container manages it: through the CDI
	 * bean manager of the module when it has one (with injection and PostConstruct), otherwise
	 * through its no-argument constructor followed by its PostConstruct methods.
	 */
	public static Object getManagedInstance(Class<?> clazz, WebModuleDeployer webModuleDeployer,
			NamingEnvManager namingEnvManager, ContextLoader contextLoader) throws Exception {
		return getManagedInstance(clazz, webModuleDeployer, namingEnvManager, contextLoader, null);
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private static Object getManagedInstance(Class<?> clazz, WebModuleDeployer webModuleDeployer,
			NamingEnvManager namingEnvManager, ContextLoader contextLoader, Object[] cdiHolder) throws Exception {
		BeanManager beanManager = null;
		if (contextLoader != null && contextLoader.getContext() != null) {
			Object attribute = contextLoader.getContext().getAttribute(BEAN_MANAGER_ATTRIBUTE);
			if (attribute instanceof BeanManager) {
				beanManager = (BeanManager) attribute;
			}
		}
		if (beanManager != null) {
			InjectionTarget target = beanManager.createInjectionTarget(beanManager.createAnnotatedType(clazz));
			CreationalContext creationalContext = beanManager.createCreationalContext(null);
			Object instance = target.produce(creationalContext);
			target.inject(instance, creationalContext);
			target.postConstruct(instance);
			if (cdiHolder != null) {
				cdiHolder[0] = target;
				cdiHolder[1] = creationalContext;
			}
			return instance;
		}
		Constructor<?> constructor = clazz.getDeclaredConstructor();
		constructor.setAccessible(true);
		Object instance = constructor.newInstance();
		invokeAnnotated(instance, PostConstruct.class);
		return instance;
	}

	/**
	 * Calls the no-argument methods carrying the annotation, those of superclasses first.
	 */
	private static void invokeAnnotated(Object instance, Class<? extends java.lang.annotation.Annotation> annotation)
			throws Exception {
		List<Class<?>> hierarchy = new ArrayList<>();
		for (Class<?> c = instance.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			hierarchy.add(0, c);
		}
		for (Class<?> c : hierarchy) {
			for (Method method : c.getDeclaredMethods()) {
				if (method.isAnnotationPresent(annotation) && method.getParameterCount() == 0) {
					method.setAccessible(true);
					method.invoke(instance);
				}
			}
		}
	}
}
