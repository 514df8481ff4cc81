/*
 * Turns the servlet annotations found on a class into plain fields that the getters expose.
 * processClass is called once per annotation, and each call updates only the fields of that
 * annotation's kind, so several annotations on one class add up in one instance. A servlet or
 * filter class is checked against the type its annotation requires before any field of that kind
 * is set, and a listener class must implement at least one listener interface.
 */
package jeus.servlet.deployment;

import java.lang.annotation.Annotation;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.MultipartConfigElement;
import javax.servlet.Servlet;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRequestAttributeListener;
import javax.servlet.ServletRequestListener;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebFilter;
import javax.servlet.annotation.WebInitParam;
import javax.servlet.annotation.WebListener;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionIdListener;
import javax.servlet.http.HttpSessionListener;

import jeus.container.annotation.AnnotationProcessor;
import jeus.deploy.ValidationException;

/**
 * Reads what one class declares with {@code @WebServlet}, {@code @WebFilter},
 * {@code @WebListener} and {@code @MultipartConfig}. A name getter returns null when the class
 * does not declare that kind of component. A misused annotation fails with ValidationException.
 */
public class ServletAnnotationProcessor implements AnnotationProcessor {
	/**
	 * Shared empty default, so the array getters return an empty array rather than null when
	 * nothing was declared.
	 */
	private static final String[] NONE = new String[0];

	private static final Class<?>[] LISTENER_TYPES = { ServletContextListener.class,
			ServletContextAttributeListener.class, ServletRequestListener.class, ServletRequestAttributeListener.class,
			HttpSessionListener.class, HttpSessionAttributeListener.class, HttpSessionIdListener.class };

	/**
	 * Set from every processClass call, so it names the class of the latest annotation.
	 */
	private String className;
	private String servletName;
	private String filterName;
	private String listenerName;
	private boolean asyncSupported;
	private int loadOnStartup = -1;
	/**
	 * Servlets and filters share this field and asyncSupported; whichever of the two annotations
	 * is processed last sets them.
	 */
	private String[] urlPatterns = NONE;
	private String[] servletNames = NONE;
	private DispatcherType[] dispatcherTypes;
	private WebInitParam[] servletInitParameters;
	private WebInitParam[] filterInitParameters;
	private MultipartConfigElement multipartConfig;

	@Override
	public void processClass(Class<?> clazz, Annotation annotation) throws ValidationException {
		className = clazz.getName();
		if (annotation instanceof WebServlet) {
			WebServlet webServlet = (WebServlet) annotation;
			check(clazz, Servlet.class, annotation);
			// An empty name falls back to the class name: @WebServlet("/hi") on a.b.Hello gives
			// the servlet name a.b.Hello.
			servletName = webServlet.name().isEmpty() ? className : webServlet.name();
			urlPatterns = urlPatterns(clazz, webServlet.value(), webServlet.urlPatterns());
			asyncSupported = webServlet.asyncSupported();
			loadOnStartup = webServlet.loadOnStartup();
			servletInitParameters = webServlet.initParams();
		} else if (annotation instanceof WebFilter) {
			WebFilter webFilter = (WebFilter) annotation;
			check(clazz, Filter.class, annotation);
			filterName = webFilter.filterName().isEmpty() ? className : webFilter.filterName();
			// For @WebFilter("/x") the value is {"/x"} and urlPatterns is empty, so the result is
			// {"/x"}.
			urlPatterns = urlPatterns(clazz, webFilter.value(), webFilter.urlPatterns());
			servletNames = webFilter.servletNames();
			dispatcherTypes = webFilter.dispatcherTypes();
			asyncSupported = webFilter.asyncSupported();
			filterInitParameters = webFilter.initParams();
		} else if (annotation instanceof WebListener) {
			boolean listener = false;
			for (Class<?> type : LISTENER_TYPES) {
				// The or-assignment makes the check pass when the class implements any one of the
				// listed interfaces.
				listener |= type.isAssignableFrom(clazz);
			}
			if (!listener) {
				// The message is the class name followed by @WebListener, for example a.b.Hello:
				// @WebListener.
				throw new ValidationException(className + ": @" + WebListener.class.getSimpleName());
			}
			listenerName = className;
		} else if (annotation instanceof MultipartConfig) {
			MultipartConfig config = (MultipartConfig) annotation;
			// The element takes over the annotation's location, size limits and threshold.
			multipartConfig = new MultipartConfigElement(config);
		}
	}

	private static void check(Class<?> clazz, Class<?> required, Annotation annotation) throws ValidationException {
		if (!required.isAssignableFrom(clazz)) {
			// For example, a.b.Hello: @WebServlet when the class does not implement Servlet.
			throw new ValidationException(clazz.getName() + ": @" + annotation.annotationType().getSimpleName());
		}
	}

	/** value and urlPatterns are the same attribute; giving both is an error. */
	private static String[] urlPatterns(Class<?> clazz, String[] value, String[] urlPatterns) throws ValidationException {
		if (value.length > 0 && urlPatterns.length > 0) {
			throw new ValidationException(clazz.getName() + ": value, urlPatterns");
		}
		// When neither attribute is given, the empty urlPatterns array is returned.
		return value.length > 0 ? value : urlPatterns;
	}

	public String getClassName() {
		return className;
	}

	public String getServletName() {
		return servletName;
	}

	public String getFilterName() {
		return filterName;
	}

	public String getListenerName() {
		return listenerName;
	}

	public boolean isAsyncSupported() {
		return asyncSupported;
	}

	public int getLoadOnStartup() {
		return loadOnStartup;
	}

	/** The url-patterns of the servlet or filter. */
	public String[] getUrlPatterns() {
		return urlPatterns;
	}

	/** The servlet names the filter is mapped to. */
	public String[] getServletNames() {
		return servletNames;
	}

	public DispatcherType[] getDispatcherTypes() {
		return dispatcherTypes;
	}

	public WebInitParam[] getServletInitParameters() {
		return servletInitParameters;
	}

	public WebInitParam[] getFilterInitParameters() {
		return filterInitParameters;
	}

	/** The servlet's {@code @MultipartConfig}, or null. */
	public MultipartConfigElement getMultipartConfig() {
		return multipartConfig;
	}
}
