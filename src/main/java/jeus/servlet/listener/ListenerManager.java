/*
 * Collects listener class names from web.xml, web-fragment.xml, container descriptors, TLDs,
 * annotations and programmatic API calls, then at start runs ServletContainerInitializers, loads
 * each listener class and fires context-initialized events. After start, the listeners list is the
 * one dispatch list for context, request and session events; creation-type events go forward
 * through it and destruction-type events in reverse. The expected call order is addListeners and
 * addTldListener, then checkJsfListeners (the only path that moves descriptor and TLD names into
 * listenerClasses), then prepareServletContainerInitializer, then start, and finally stop. The
 * class also implements the session manager's listener interfaces and turns each Session event
 * into an HttpSession event for the wrapped listeners.
 */
package jeus.servlet.listener;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequestAttributeEvent;
import javax.servlet.ServletRequestEvent;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionIdListener;
import javax.servlet.http.HttpSessionListener;

import jeus.container.annotation.ClassAnnotationReader;
import jeus.deploy.ValidationException;
import jeus.management.j2ee.DeploymentContext;
import jeus.management.j2ee.servlet.ListenerInfo;
import jeus.management.j2ee.servlet.RegistrationType;
import jeus.service.library.ClassPathEntry;
import jeus.service.library.LibraryNotFoundException;
import jeus.service.library.shared.SharedLibraryManager;
import jeus.service.library.shared.SharedLibraryRef;
import jeus.servlet.ServletLoggers;
import jeus.servlet.deployment.HandlesTypesAnnotationProcessor;
import jeus.servlet.deployment.StartingException;
import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.deployment.descriptor.ListenerDescriptor;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.WebModuleGracefulRedeploymentHttpSessionListener;
import jeus.servlet.listener.el.JeusWeldELContextListener;
import jeus.servlet.loader.ContextLoader;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.servlet.logger.message.JeusMessage_WebContainer1;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.servlet.session.support.JeusSessionManagerListenerImpl;
import jeus.sessionmanager.SessionActivationListener;
import jeus.sessionmanager.SessionAttributeListener;
import jeus.sessionmanager.SessionIdListener;
import jeus.sessionmanager.SessionListener;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.session.Session;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

/**
 * Manager class for {@link ListenerWrapper}.
 * ListenerManager is used to manage listener(s).
 */

public class ListenerManager implements SessionListener,
		SessionAttributeListener, SessionActivationListener, SessionIdListener {

	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener");

	/** Deployment context key set while servlet container initializers run. */
	private static final String servletContainerInitializerModeKey = "jeus.servlet.listener.ServletContainerInitializer_onStartup";

	/**
	 * Class name registered by addJeusLoginListener through addListener, so it is loaded in start
	 * like any other listener class.
	 */
	private static final String JeusLoginManagerListener = "jeus.servlet.session.support.JeusApplicationLoginListener";

	/** Execution context key set while a TLD listener from an excluded jar is initialized. */
	public static final String SERVLET_CONTEXT_LISTENER_IN_EXCLUDED_JAR_TLD = "jeus.servlet.listener.servlet_context_listener.ExecludedJarTld";
	/** Execution context key set while a listener not defined in a descriptor is initialized. */
	public static final String SERVLET_CONTEXT_LISTENER_NOT_DEFINED = "jeus.servlet.listener.servlet_context_listener.NotDefined";

	/**
	 * JSF configuration listener names; checkJsfListeners keeps only the first of these found
	 * among descriptor and TLD listeners.
	 */
	private static final HashSet<String> jsfListeners = new HashSet<String>();
	static {
		jsfListeners.add("org.apache.myfaces.webapp.StartupServletContextListener");
		jsfListeners.add("com.sun.faces.config.ConfigureListener");
		jsfListeners.add("com.sun.faces.config.GlassFishConfigureListener");
	}
	/**
	 * Added by addJsf20Listeners when the context is a JSF application but no JSF listener was
	 * declared anywhere.
	 */
	private static final List<String> jsf20Listeners = new ArrayList<String>();
	static {
		jsf20Listeners.add("com.sun.faces.config.ConfigureListener");
	}

	private final ContextLoader contextLoader;
	private final Context context;

	/** list of listeners. */
	private final List<ListenerWrapper> listeners = new ArrayList<ListenerWrapper>();

	/** list of listeners added programmatically. */
	private final List<ListenerWrapper> programmaticListeners = new ArrayList<ListenerWrapper>();

	/** List of all listener classes registered to contexts. */
	private final List<String> listenerClasses = new ArrayList<String>();
	/**
	 * Non-annotation descriptor listener names, with duplicates dropped; they reach
	 * listenerClasses only through checkJsfListeners.
	 */
	private final List<String> descriptorListeners = new ArrayList<String>();
	/**
	 * Subset of descriptorListeners that start uses to mark a listener as WEB_FRAGMENT_XML.
	 */
	private final List<String> webfragmentxmlListeners = new ArrayList<String>();
	/**
	 * Subset of descriptorListeners that start uses to mark a listener as CONTAINER.
	 */
	private final List<String> containerListeners = new ArrayList<String>();
	/**
	 * Annotated listeners go straight into listenerClasses too; this set only drives the
	 * ANNOTATION registration type in start.
	 */
	private final Set<String> annotatedListeners = new HashSet<String>();
	private final List<String> tldListeners = new ArrayList<String>();
	/**
	 * Names whose jar path is in the context's excluded jars; fireContextInitializedEvent flags
	 * these while they initialize.
	 */
	private final List<String> tldListenersInExcludedJars = new ArrayList<String>();

	/**
	 * Initializers with no HandlesTypes; fireServletContainerInitializers calls them first, with a
	 * null class set.
	 */
	private final Collection<ServletContainerInitializer> nonAnnotatedContainerInitializers = new ArrayList<ServletContainerInitializer>();
	/**
	 * LinkedHashMap keeps service-loader discovery order, which is the order in which these
	 * initializers fire.
	 */
	private final Map<ServletContainerInitializer, Collection<Class>> annotatedContainerInitializersMap = new LinkedHashMap<ServletContainerInitializer, Collection<Class>>();

	/**
	 * Built on the first getAllListenerInfos call and reused afterwards; volatile so a list built
	 * by one thread is seen by the others.
	 */
	private volatile Collection<ListenerInfo> allListenerInfos;

	/**
	 * Set by start only when the context has a mapped application index; null otherwise.
	 */
	private WebModuleGracefulRedeploymentHttpSessionListener gracefulRedeployHttpSessionEventListener;

	public ListenerManager(Context context, ContextLoader contextLoader) {
		this.context = context;
		this.contextLoader = contextLoader;
	}

	/** adds listener to the context. */
	public void addListeners(List<ListenerDescriptor> listenerDescriptors) {

		// A null descriptor list is ignored.
		if (listenerDescriptors == null) {
			return;
		}

		for (ListenerDescriptor desc : listenerDescriptors) {
			String className = desc.getListenerClass();
			// Annotation-registered listeners are queued for loading at once; the other types are
			// only recorded here and wait for checkJsfListeners.
			if (desc.getRegistrationType() == RegistrationType.ANNOTATION) {
				addAnnotatedListener(className);
			} else {
				// The first descriptor that names a class wins: if web.xml lists it before a
				// fragment does, it is never recorded in webfragmentxmlListeners.
				if (!descriptorListeners.contains(className)) {
					descriptorListeners.add(className);

					if (desc.getRegistrationType() == RegistrationType.WEB_FRAGMENT_XML) {
						webfragmentxmlListeners.add(className);
					} else if (desc.getRegistrationType() == RegistrationType.CONTAINER) {
						containerListeners.add(className);
					}
				}
			}
		}
	}

	/** adds listener to the context. */
	public void addTldListener(String className, String jarRelativePath) {

		// Duplicate TLD names are dropped, and only the first occurrence's jar path is checked for
		// exclusion.
		if (!tldListeners.contains(className)) {
			tldListeners.add(className);

			// A null jar path means the listener is never flagged as coming from an excluded jar.
			if (jarRelativePath != null) {
				if (context.getExcludedJars().contains(jarRelativePath)) {
					tldListenersInExcludedJars.add(className);
				}
			}
		}
	}

	/** adds listener to the context. */
	public void addListener(String className) {
		// Insertion order is kept, and it becomes the order in which start loads and initializes
		// these listeners.
		if (!listenerClasses.contains(className)) {
			listenerClasses.add(className);
		}
	}

	/** adds listener to the context. */
	public void addAnnotatedListener(String className) {
		if (!listenerClasses.contains(className)) {
			listenerClasses.add(className);
			annotatedListeners.add(className);
		}
	}

	/** adds programmatically added listener to the context. */
	public void addListenerProgrammatically(String className, EventListener eventListener) throws IllegalArgumentException {
		// A name already queued in listenerClasses is silently ignored.
		if (!listenerClasses.contains(className)) {
			ListenerWrapper listenerWrapper = new ListenerWrapper(contextLoader, className);
			listenerWrapper.setInstance(eventListener);

			// init returns false when the class cannot be loaded, which is reported as an
			// IllegalArgumentException.
			if (!listenerWrapper.init()) {
				// cannot load listener class
				throw new IllegalArgumentException(JeusMessageBundles.getMessage(
						JeusMessage_WebContainer2._3163, new Object[]{className}));
			}

			DeploymentContext deploymentContext = DeploymentContext.currentContext();
			// A ServletContextListener is accepted only while start has set the initializer-mode
			// key, that is from inside a ServletContainerInitializer's onStartup.
			if (deploymentContext.getContextData(servletContainerInitializerModeKey) == null) {
				if (listenerWrapper.getListener() instanceof ServletContextListener) {
					throw new IllegalArgumentException(JeusMessageBundles.getMessage(
							JeusMessage_WebContainer2._3162, new Object[]{className}));
				}
			}

			listenerWrapper.setRegistrationType(RegistrationType.API);
			// The Weld initial listener goes to the front, so it runs before the other
			// programmatic listeners.
			if (className.equals("org.jboss.weld.module.web.servlet.WeldInitialListener")) {
				programmaticListeners.add(0, listenerWrapper);
			} else {
				programmaticListeners.add(listenerWrapper);
			}
		}
	}

	/**
	 * Returns a fresh copy, descriptor names followed by TLD names, with no deduplication between
	 * the two groups.
	 */
	public Collection<String> getAllDescriptorConfiguredListeners() {
		List<String> listeners = new ArrayList<String>(descriptorListeners);
		listeners.addAll(tldListeners);
		return listeners;
	}

	/**
	 * Registers at most one JSF listener, then the rest. Example: descriptors [A,
	 * com.sun.faces.config.ConfigureListener] and TLD
	 * [org.apache.myfaces.webapp.StartupServletContextListener] give two JSF names, so only
	 * ConfigureListener is added, followed by A.
	 */
	public void checkJsfListeners() {
		List<String> jsfs = new ArrayList<String>();
		List<String> others = new ArrayList<String>();

		for (String className : descriptorListeners) {
			if (jsfListeners.contains(className)) {
				jsfs.add(className);
			} else {
				others.add(className);
			}
		}

		for (String className : tldListeners) {
			if (jsfListeners.contains(className)) {
				jsfs.add(className);
			} else {
				others.add(className);
			}
		}

		WebProperties webProperties = PropertyUtil.getContainerProperties();
		switch (jsfs.size()) {
			case 0:
				// No JSF listener declared: a JSF application gets the libraries plus
				// ConfigureListener; any other application gets the libraries only when
				// ENFORCE_ADD_JSFLIBS is set.
				if (context.isJsfApplication()) {
					addJsfLibs();
					addJsf20Listeners();
				} else {
					if (webProperties.ENFORCE_ADD_JSFLIBS.value) {
						addJsfLibs();
					}
				}

				break;

			case 1:
				addJsfLibs();
				addListener(jsfs.get(0));
				break;

			// Same as a single match; every JSF listener after the first is dropped.
			default:
				addJsfLibs();
				addListener(jsfs.get(0));
		}

		// Non-JSF names are queued after the chosen JSF listener, so it initializes before them.
		for (String className : others) {
			addListener(className);
		}
	}

	/**
	 * Starts listenerClasses, for ServletContextListeners it calls contextInitialized
	 * method.
	 * 
	 * @throws javax.servlet.ServletException
	 * @throws jeus.servlet.deployment.StartingException
	 * 
	 */
	public void start(Map<Class, Collection<Class<?>>> classToRealClassesMap) throws ServletException, StartingException {

		DeploymentContext deploymentContext = DeploymentContext.currentContext();
		assert (deploymentContext != null);
		// The marker lets addListenerProgrammatically accept ServletContextListeners while
		// initializers run; the finally block clears it even if an initializer throws.
		deploymentContext.setContextData(servletContainerInitializerModeKey, new Object());
		try {
			fireServletContainerInitializers(classToRealClassesMap);

			WebModuleDeployer webModuleDeployer = context.getWebModuleDeployer();
			if (webModuleDeployer.isCDIApplication()) {
				// Registered while the mode key is still set, before listenerClasses is processed.
				context.addListener("org.jboss.weld.module.web.servlet.WeldInitialListener");
				context.addListener(JeusWeldELContextListener.class);
			}
		} finally {
			deploymentContext.setContextData(servletContainerInitializerModeKey, null);
		}

		// listenerClasses order decides the position in listeners, which is the forward dispatch
		// order.
		for (String className : listenerClasses) {
			ListenerWrapper listenerWrapper = new ListenerWrapper(contextLoader, className);
			// only listenerClasses which can be loaded are added.
			if (listenerWrapper.init()) {
				// Be careful to order, the first matching registration type wins
				if (webfragmentxmlListeners.contains(listenerWrapper.getClassName())) {
					listenerWrapper.setRegistrationType(RegistrationType.WEB_FRAGMENT_XML);
				} else if (containerListeners.contains(listenerWrapper.getClassName())) {
					listenerWrapper.setRegistrationType(RegistrationType.CONTAINER);
				} else if (annotatedListeners.contains(listenerWrapper.getClassName())) {
					listenerWrapper.setRegistrationType(RegistrationType.ANNOTATION);
				} else if (descriptorListeners.contains(listenerWrapper.getClassName())) {
					listenerWrapper.setRegistrationType(RegistrationType.WEB_XML);
				} else if (tldListeners.contains(listenerWrapper.getClassName())) {
					listenerWrapper.setRegistrationType(RegistrationType.TLD);
				}

				// A class in none of the lists, such as one queued through addListener by the JSF
				// or login helpers, keeps whatever registration type the wrapper starts with.
				listeners.add(listenerWrapper);
			}
		}
		// Programmatic listeners initialize first, then the loaded classes, and only after that
		// are the programmatic listeners merged into listeners.
		fireContextInitializedEvent();
		// The Weld terminal listener is appended after context initialization, so it gets no
		// contextInitialized call; it is last in forward dispatch and first in reverse.
		if (context.getWebModuleDeployer().isCDIApplication()) {
			ListenerWrapper listenerWrapper = new ListenerWrapper(contextLoader,
					"org.jboss.weld.module.web.servlet.WeldTerminalListener");
			// The init result is not checked here, unlike in the loop above.
			listenerWrapper.init();
			listeners.add(listenerWrapper);
		}

		if (context.getMappedApplicationIndex() != null) {
			// register graceful redeploy listener.
			ListenerWrapper listenerWrapper = new ListenerWrapper(contextLoader,
					WebModuleGracefulRedeploymentHttpSessionListener.class.getName());
			listenerWrapper.init();
			listeners.add(listenerWrapper);
			// The instance is kept so getGracefulRedeployHttpSessionEventListener can return it.
			gracefulRedeployHttpSessionEventListener = (WebModuleGracefulRedeploymentHttpSessionListener) listenerWrapper.getListener();
		}
	}

	private void addJsfLibs() {
		// Only descriptors newer than 2.4 get the JSF shared libraries.
		if (this.context.getWebAppDesc().isMoreThan_2_4()) {
			List<URL> jsfUrls = new ArrayList<URL>();
			SharedLibraryManager sharedLibraryManager = SharedLibraryManager.getInstance();
			// Refreshes before the lookup so the library entries are current.
			sharedLibraryManager.refresh();
			SharedLibraryRef ref = new SharedLibraryRef("jsf-jeusport", null, null, false, false, false);

			try {
				List<ClassPathEntry> entries = sharedLibraryManager.getClassPathEntries(ref);
				if (entries != null) {
					for (ClassPathEntry entry : entries) {
						try {
							// Each class path entry becomes a file URL; a malformed one is skipped
							// without logging.
							jsfUrls.add(new File(entry.getPath()).toURI().toURL());
						} catch (MalformedURLException e) {
						}
					}
				}
			} catch (LibraryNotFoundException e) {
				// A missing jsf-jeusport library is logged and the Weld integration lookup still
				// runs.
				if (logger.isLoggable(JeusMessage_WebContainer1._2407_LEVEL)) {
					logger.log(JeusMessage_WebContainer1._2407_LEVEL, JeusMessage_WebContainer1._2407, "jsf-jeusport", e);
				}
			}

			try {
				// Any Throwable from the Weld integration lookup is logged, and the URLs already
				// collected are still added.
				if (context.getWebModuleDeployer().hasBeansXml()) {
					// Required only if CDI is active!
					ref = new SharedLibraryRef("jsf-weld-integration", null, null, false, false, false);
					List<ClassPathEntry> entries = sharedLibraryManager.getClassPathEntries(ref);
					if (entries != null) {
						for (ClassPathEntry entry : entries) {
							try {
								jsfUrls.add(new File(entry.getPath()).toURI().toURL());
							} catch (MalformedURLException e) {}
						}
					}
				}
			} catch (Throwable th) {
				if (logger.isLoggable(JeusMessage_WebContainer1._2407_LEVEL)) {
					logger.log(JeusMessage_WebContainer1._2407_LEVEL, JeusMessage_WebContainer1._2407, "jsf-weld-integration", th);
				}
			}

			// URLs are added to the context loader only after both lookups are done.
			for (URL url : jsfUrls) {
				contextLoader.addClassPath(url);
			}
		}
	}

	private void addJsf20Listeners() {
		for (String className : jsf20Listeners) {
			addListener(className);
		}
	}

	/**
	 * Stops all listenerClasses.
	 * For ServletContextListeners it calls contextDestroyed.
	 */
	public void stop() {
		// contextDestroyed goes to all listeners in reverse order first, and only then is each
		// wrapper destroyed, in forward order.
		ServletContextEvent event = new ServletContextEvent(context);
		// fire context destroyed events in reverse order.
		fireContextDestroyedEvent(event);

		Iterator<ListenerWrapper> iter = listeners.iterator();
		while (iter.hasNext()) {
			ListenerWrapper listenerWrapper = iter.next();
			listenerWrapper.destroy();
		}

		listeners.clear();
		// Because listenerClasses is cleared, a later start loads only names queued again after
		// this.
		listenerClasses.clear();
		nonAnnotatedContainerInitializers.clear();
		annotatedContainerInitializersMap.clear();
	}

	public void fireContextInitializedEvent() throws StartingException {
		ServletContextEvent event = new ServletContextEvent(context);

		Collection<ListenerWrapper> listenerWrappers = new ArrayList<ListenerWrapper>();
		// Shared marker value put under the execution-context keys; only the key's presence
		// matters to whoever reads it.
		Object obj = new Object();

		// Iterates a copy of programmaticListeners.
		listenerWrappers.addAll(programmaticListeners);
		try {
			// The not-defined flag covers the initialization of every programmatic listener and is
			// removed in finally even if one of them throws.
			context.getExecutionContextMap().put(SERVLET_CONTEXT_LISTENER_NOT_DEFINED, obj);

			for (ListenerWrapper listener : listenerWrappers) {
				listener.contextInitialized(event);
			}
		} finally {
			context.getExecutionContextMap().remove(SERVLET_CONTEXT_LISTENER_NOT_DEFINED);
		}

		listenerWrappers.clear();
		listenerWrappers.addAll(listeners);
		for (ListenerWrapper listener : listenerWrappers) {
			// TLD listeners initialize with the not-defined flag, and also the excluded-jar flag
			// when their jar is excluded.
			if (listener.getRegistrationType() == RegistrationType.TLD) {
				if (tldListeners.contains(listener.getClassName())) {
					context.getExecutionContextMap().put(SERVLET_CONTEXT_LISTENER_NOT_DEFINED, obj);
				}
				if (tldListenersInExcludedJars.contains(listener.getClassName())) {
					context.getExecutionContextMap().put(SERVLET_CONTEXT_LISTENER_IN_EXCLUDED_JAR_TLD, obj);
				}
			}

			try {
				listener.contextInitialized(event);
			} finally {
				context.getExecutionContextMap().remove(SERVLET_CONTEXT_LISTENER_NOT_DEFINED);
				context.getExecutionContextMap().remove(SERVLET_CONTEXT_LISTENER_IN_EXCLUDED_JAR_TLD);
			}
		}

		// listeners added via Context are programmatic listeners,
		// these listeners must be recorded in the list of listeners added programmatically
		// that has been used above
		for (ListenerWrapper wrapper : programmaticListeners) {
			// Programmatic listeners join the dispatch list only now: the Weld initial listener at
			// index 0, the others appended at the end.
			if (wrapper.getClassName().equals("org.jboss.weld.module.web.servlet.WeldInitialListener")) {
				listeners.add(0, wrapper);
			} else {
				listeners.add(wrapper);
			}
		}
	}

	/**
	 * Reverse order; an exception from one listener stops the remaining calls.
	 */
	public void fireContextDestroyedEvent(ServletContextEvent e) {
			// some listenerClasses reference others so destruction go reverse order.
			for (int i = listeners.size()-1; i >= 0; i--) {
				ListenerWrapper listener = listeners.get(i);
				listener.contextDestroyed(e);
			}
	}

	/**
	 * Forward order, with no exception handling, so a throwing listener stops the rest.
	 */
	public void fireContextAttributeAddedEvent(ServletContextAttributeEvent e) {
		for (ListenerWrapper listener : listeners) {
			listener.contextAttributeAdded(e);
		}
	}

	public void fireContextAttributeRemovedEvent(ServletContextAttributeEvent e) {
		for (ListenerWrapper listener : listeners) {
			listener.contextAttributeRemoved(e);
		}
	}

	public void fireContextAttributeReplacedEvent(ServletContextAttributeEvent e) {
		for (ListenerWrapper listener : listeners) {
			listener.contextAttributeReplaced(e);
		}
	}

	public void fireRequestInitializedEvent(ServletRequestEvent e) {
		// With no listeners the context switch is skipped.
		if (listeners.isEmpty()) {
			return;
		}

		// The context loader is switched in for the whole loop and restored in finally; a
		// Throwable from one listener is only logged, so the others still run.
		WebAppContextSwitch.preContextSwitch(contextLoader);

		try {
			for (ListenerWrapper listener : listeners) {
				try {
					listener.requestInitialized(e);
				} catch (Throwable th) {
					if (logger.isLoggable(JeusMessage_WebContainer1._2408_LEVEL)) {
						logger.log(JeusMessage_WebContainer1._2408_LEVEL, JeusMessage_WebContainer1._2408,
								listener.getClassName(), th);
					}
				}
			}
		} finally {
			WebAppContextSwitch.postContextSwitch();
		}
	}

	public void fireRequestDestroyedEvent(ServletRequestEvent e) {
		if (listeners.isEmpty()) {
			return;
		}

		WebAppContextSwitch.preContextSwitch(contextLoader);

		try {
			// Request destruction runs in reverse order, mirroring fireRequestInitializedEvent.
			for (int i = listeners.size()-1; i >= 0; i--) {
				ListenerWrapper listener = listeners.get(i);
				try {
					listener.requestDestroyed(e);
				} catch (Throwable th) {
					if (logger.isLoggable(JeusMessage_WebContainer1._2408_LEVEL)) {
						logger.log(JeusMessage_WebContainer1._2408_LEVEL, JeusMessage_WebContainer1._2408,
								listener.getClassName(), th);
					}
				}
			}
		} finally {
			WebAppContextSwitch.postContextSwitch();
		}
	}

	public void fireRequestAttributeAddedEvent(ServletRequestAttributeEvent e) {
		for (ListenerWrapper listener : listeners) {
			listener.requestAttributeAdded(e);
		}
	}

	public void fireRequestAttributeRemovedEvent(ServletRequestAttributeEvent e) {
		for (ListenerWrapper listener : listeners) {
			listener.requestAttributeRemoved(e);
		}
	}

	public void fireRequestAttributeReplacedEvent(ServletRequestAttributeEvent e) {
		for (ListenerWrapper listener : listeners) {
			listener.requestAttributeReplaced(e);
		}
	}

	@Override
	public void notifySessionCreation(Session session) {
		// Non-WebSession sessions, including null, are ignored; listeners receive an event built
		// on the session's HTTP wrapper.
		if (session == null || !(session instanceof WebSession)) {
			return;
		}
		WebSession webSession = (WebSession) session;
		HttpSessionEvent hse = new HttpSessionEvent(webSession.getHttpWrapper());
		for (ListenerWrapper listener : listeners) {
			listener.sessionCreated(hse);
		}
	}

	@Override
	public void notifySessionDestruction(Session session) {
		if (session == null || !(session instanceof WebSession)) {
			return;
		}
		WebSession webSession = (WebSession) session;
		HttpSessionEvent hse = new HttpSessionEvent(webSession.getHttpWrapper());

		// some listenerClasses reference others so destruction go reverse order.
		for (int i = listeners.size() - 1; i >= 0; i--) {
			ListenerWrapper listener = listeners.get(i);
			listener.sessionDestroyed(hse);
		}
	}

	@Override
	public void notifySessionIdChanged(Object either, String originalId) {
		// The session manager passes an HttpSessionEvent here; anything else, including null, is
		// ignored.
		if (either == null || !(either instanceof HttpSessionEvent)) {
			return;
		}
		HttpSessionEvent hse = (HttpSessionEvent) either;
		for (ListenerWrapper listener : listeners) {
			listener.sessionIdChanged(hse, originalId);
		}
	}

	@Override
	public void notifySessionActivation(Session session) {
		if (session == null || !(session instanceof WebSession)) {
			return;
		}
		WebSession webSession = (WebSession) session;
		HttpSessionEvent hse = new HttpSessionEvent(webSession.getHttpWrapper());
		for (ListenerWrapper listener : listeners) {
			listener.sessionDidActivate(hse);
		}
	}

	@Override
	public void notifySessionPassivation(Session session) {
		if (session == null || !(session instanceof WebSession)) {
			return;
		}
		WebSession webSession = (WebSession) session;
		HttpSessionEvent hse = new HttpSessionEvent(webSession.getHttpWrapper());
		for (ListenerWrapper listener : listeners) {
			listener.sessionWillPassivate(hse);
		}
	}

	@Override
	public void notifyAttibuteAddition(Object either) {
		// Only an HttpSessionBindingEvent is dispatched; any other object, or null, is dropped.
		if (either == null || !(either instanceof HttpSessionBindingEvent)) {
			return;
		}
		HttpSessionBindingEvent hsbe = (HttpSessionBindingEvent) either;
		for (ListenerWrapper listener : listeners) {
			listener.sessionAttributeAdded(hsbe);
		}
	}

	@Override
	public void notifyAttibuteReplacement(Object either) {
		if (either == null || !(either instanceof HttpSessionBindingEvent)) {
			return;
		}
		HttpSessionBindingEvent hsbe = (HttpSessionBindingEvent) either;
		for (ListenerWrapper listener : listeners) {
			listener.sessionAttributeReplaced(hsbe);
		}
	}

	@Override
	public void notifyAttibuteRemoval(Object either) {
		if (either == null || !(either instanceof HttpSessionBindingEvent)) {
			return;
		}
		HttpSessionBindingEvent hsbe = (HttpSessionBindingEvent) either;
		for (ListenerWrapper listener : listeners) {
			listener.sessionAttributeRemoved(hsbe);
		}
	}

	/**
	 * Finds initializers with ServiceLoader on the context loader, skips the excluded names, and
	 * sorts the rest by whether they declare HandlesTypes. Returns the union of all declared
	 * types, so the caller can gather matching classes for start.
	 */
	public Set<Class> prepareServletContainerInitializer(Set<String> excludedServletContainerInializers) {
		ServiceLoader<ServletContainerInitializer> serviceLoader =
				ServiceLoader.load(ServletContainerInitializer.class, contextLoader);
		for (ServletContainerInitializer initializer : serviceLoader) {
			String name = initializer.getClass().getName();
			if (excludedServletContainerInializers.contains(name)) {
				if (logger.isLoggable(JeusMessage_WebContainer2._3912_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3912_LEVEL, JeusMessage_WebContainer2._3912, context, name);
				}
				continue;
			}

			if (logger.isLoggable(JeusMessage_WebContainer2._3913_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3913_LEVEL, JeusMessage_WebContainer2._3913, context, name);
			}

			// get {@link HandlesTypes} annotation
			// if annotation does not exist then onStartup is called with no parameter
			try {
				// A ValidationException drops this initializer after logging, so it is never
				// called.
				ClassAnnotationReader reader = new ClassAnnotationReader(initializer.getClass());
				HandlesTypesAnnotationProcessor handlesTypesProcessor = new HandlesTypesAnnotationProcessor();
				reader.addAnnotationProcessor(handlesTypesProcessor);
				reader.process(true);
				if (handlesTypesProcessor.getHandlesTypes().isEmpty()) {
					/*
					initializers must be called even there is no HandlesTypes annotation.
					 */
					nonAnnotatedContainerInitializers.add(initializer);
				} else {
					annotatedContainerInitializersMap.put(initializer, handlesTypesProcessor.getHandlesTypes());
				}
			} catch (ValidationException e) {
				if (logger.isLoggable(JeusMessage_WebContainer2._3915_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3915_LEVEL, JeusMessage_WebContainer2._3915, name, e);
				}
			}
		}

		//collect classes to collect real-classes
		Set<Class> handlesTypesClasses = new HashSet<Class>();
		// Example: HandlesTypes {A, B} on one initializer and {B, C} on another returns {A, B, C}.
		for (Collection<Class> classes : annotatedContainerInitializersMap.values()) {
			handlesTypesClasses.addAll(classes);
		}
		return handlesTypesClasses;
	}

	private void fireServletContainerInitializers(Map<Class, Collection<Class<?>>> classToRealClassesMap) throws ServletException {
		//first call initializers without annotation
		for (ServletContainerInitializer containerInitializer : nonAnnotatedContainerInitializers) {
			// Initializers without HandlesTypes run first, in the order they were discovered.
			containerInitializer.onStartup(null, context);
		}
		for (Map.Entry<ServletContainerInitializer, Collection<Class>> entry : annotatedContainerInitializersMap.entrySet()) {
			Set<Class<?>> classesOfInitializer = new HashSet<Class<?>>();
			// generate real classes from superclasses
			Collection<Class> classes = entry.getValue();
			// Example: HandlesTypes {A, B} with A mapped to {X, Y} and B missing from the map
			// gives {X, Y}.
			for (Class clazz : classes) {
				Collection<Class<?>> realClasses = classToRealClassesMap.get(clazz);
				if (realClasses != null) {
					classesOfInitializer.addAll(realClasses);
				}
			}
			ServletContainerInitializer containerInitializer = entry.getKey();
			// When no matching class was found, null is passed instead of an empty set.
			if (classesOfInitializer.isEmpty()) {
				containerInitializer.onStartup(null, context);
			} else {
				containerInitializer.onStartup(classesOfInitializer, context);
			}
		}
	}

	public Collection<ListenerInfo> getAllListenerInfos() {
		// The list is built only once, so listeners added after the first call are not reflected.
		if(allListenerInfos == null) {
			List<ListenerInfo> allListenerInfos = new ArrayList<ListenerInfo>();
			for (ListenerWrapper listenerWrapper : listeners) {
				ListenerInfo listenerInfo = new ListenerInfo();
				listenerInfo.setListenerClass(listenerWrapper.getClassName());
				String typeString = listenerWrapper.getTypeString();
				// Wrappers with no type string are left out of the result.
				if (typeString == null) {
					continue;
				}
				listenerInfo.setListenerType(typeString);
				listenerInfo.setRegistrationType(listenerWrapper.getRegistrationType());
				allListenerInfos.add(listenerInfo);
			}

			this.allListenerInfos = allListenerInfos;
		}

		return allListenerInfos;
	}

	public WebModuleGracefulRedeploymentHttpSessionListener getGracefulRedeployHttpSessionEventListener() {
		return gracefulRedeployHttpSessionEventListener;
	}

	public void addJeusLoginListener() {
		this.addListener(JeusLoginManagerListener);
	}

	public List<EventListener> getEventListeners() {
		List listenerList = new ArrayList();
		for (ListenerWrapper listener : listeners) {
			EventListener eventListener = listener.getListener();
			// Only session-related listeners are wrapped with their own loader, and each gets one
			// wrapper even if it implements several of these interfaces.
			if (eventListener instanceof HttpSessionListener) {
				listenerList.add(new ServletListenerWrapper(eventListener, listener.getContextLoader()));
			} else if (eventListener instanceof HttpSessionActivationListener) {
				listenerList.add(new ServletListenerWrapper(eventListener, listener.getContextLoader()));
			} else if (eventListener instanceof HttpSessionAttributeListener) {
				listenerList.add(new ServletListenerWrapper(eventListener, listener.getContextLoader()));
			} else if (eventListener instanceof HttpSessionIdListener) {
				listenerList.add(new ServletListenerWrapper(eventListener, listener.getContextLoader()));
			}
		}
		// The session manager listener is always appended last, even when no servlet listener
		// matched.
		listenerList.add(JeusSessionManagerListenerImpl.getInstance());
		return listenerList;
	}
}
