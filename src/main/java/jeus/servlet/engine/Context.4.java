package jeus.servlet.engine;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import javax.enterprise.inject.spi.DefinitionException;
import javax.servlet.ServletContext;
import jeus.container.managedbean.ManagedBeanInfo;
import jeus.container.managedbean.ManagedBeanManager;
import jeus.container.namingenv.NamingEnvironment;
import jeus.container.security.WebSecurityAnnotationProcessor;
import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.deployer.EJBModuleDeployer;
import jeus.deploy.io.DescriptorConstants;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.descriptor.sessioncluster.SessionClusterDescriptor;
import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.cookie.CookieHeader;
import jeus.servlet.cookie.Rfc6265CookieHeader;
import jeus.servlet.deployment.StartingException;
import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.deployment.descriptor.ContextDescriptor;
import jeus.servlet.deployment.descriptor.ServletDescriptor;
import jeus.servlet.deployment.descriptor.SessionCookieDescriptor;
import jeus.servlet.deployment.descriptor.SessionDescriptor;
import jeus.servlet.deployment.descriptor.WebAppDescriptor;
import jeus.servlet.filter.FilterDef;
import jeus.servlet.jsp.JspEngine;
import jeus.servlet.jsp.JspMonitor;
import jeus.servlet.listener.HandlesTypesNavigator;
import jeus.servlet.listener.ListenerManager;
import jeus.servlet.loader.ContextLoader;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.servlet.util.CookieUtil;
import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.WebSessionManagerServiceProvider;
import jeus.sessionmanager.servlet.spi.factory.WebSessionManagerFactory;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.sessionmanager.stickyrouter.StickyRouter;
import jeus.util.Runner;
import jeus.util.StringUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.pool.ScheduledExecutor;
import jeus.util.server.JeusEnvironment;
import jeus.util.server.ServerContext;

/**
 * ServletContext for one web module in a virtual host. It also drives the module's startup:
 * managed beans, listeners, filters, servlets, cookie handling, the JSP monitor and the session
 * manager.
 */
@SuppressWarnings("rawtypes")
public class Context implements ServletContext {
	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine");
	private final VirtualHost virtualHost;
	private final WebModuleDeployer webModuleDeployer;
	private final String contextName;
	private final Set<String> excludedJars = new HashSet<>();
	/**
	 * Insertion order is kept, so programmatically added beans are bound in the order they were
	 * added, and each one only once.
	 */
	private final Set<ManagedBeanInfo> programmaticallyAddedManagedBeans = new LinkedHashSet<>();
	private ServletManager servletManager;
	private ListenerManager listenerManager;
	private WebSessionManager webSessionManager;
	private ServletContextConfig contextSessionConfig;
	private ContextDescriptor contextDesc;
	private WebAppDescriptor webAppDesc;
	private SessionDescriptor thisSessionConfig;
	private SessionCookieDescriptor mergedSessionCookieDescriptor;
	private NamingEnvironment namingEnvironment;
	private ContextLoader contextLoader;
	private WebSessionManagerFactory sessionManagerFactory;
	/**
	 * Replaced with the real scope when the session manager is created.
	 */
	private String sessionManagerLifeCycle = DEFAULT_SESSION_MANAGER_SCOPE;
	private String sessionClusterName;
	private boolean contextInitialized;
	private String cachedSessionCookieName;
	private EJBModuleDeployer embeddedEjbModuleDeployer;
	private JspMonitor jspMonitor;
	private ScheduledFuture<?> jspMonitorFuture;
	private HandlesTypesNavigator handlesTypesNavigator;
	private CookieHeader cookieHeader;
	public void preDistribute2() throws StartingException {
		// Every step in this block runs with the module's loader switched in. The finally block
		// always switches it back.
		WebAppContextSwitch.preContextSwitch(contextLoader);
		try {
			webModuleDeployer.bindManagedBean(false);
			webModuleDeployer.initManagedBeanInterceptors();
			initJndiEnvRefsGroup();
			initEnvironmentContext();
			bindAllEntries();
		} catch (Throwable th) {
			if (th instanceof StartingException) {
				throw (StartingException) th;
			}
			if (th instanceof DefinitionException) {
				throw (DefinitionException) th;
			}
			throw new StartingException(th);
		} finally {
			WebAppContextSwitch.postContextSwitch();
		}
		// Runs after the web module's own context switch has been undone, inside the EJB
		// deployer's own push/pop deployment context. Any failure is reported as one
		// StartingException with the cause attached.
		if (embeddedEjbModuleDeployer != null) {
			embeddedEjbModuleDeployer.pushDeploymentContext();
			try {
				embeddedEjbModuleDeployer.preDistribute2();
			} catch (Exception e) {
				throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1510), e);
			} finally {
				embeddedEjbModuleDeployer.popDeploymentContext();
			}
		}
		// Reached only when the web and embedded EJB steps both succeeded.
		webModuleDeployer.startWeldBootstrap();
	}

	@SuppressWarnings("unchecked")
	private boolean distributeInternal(boolean reload) throws StartingException {
		WebAppContextSwitch.preContextSwitch(contextLoader);
		try {
			listenerManager.start((handlesTypesNavigator != null) ? handlesTypesNavigator.getClassToRealClassesMap() : null);
			// Set as soon as listeners have started, before managed beans and filters. It stays
			// true if a later step throws.
			contextInitialized = true;
			for (ManagedBeanInfo managedBeanInfo : programmaticallyAddedManagedBeans) {
				managedBeanInfo.bindManagedBean(false);
				managedBeanInfo.initInterceptors();
			}
			if (!JeusEnvironment.isRunningInOthers()) {
				initSecurityEnvironment();
			}
			servletManager.startFilters();
		} catch (Throwable th) {
			if (th instanceof StartingException) {
				throw (StartingException) th;
			} else {
				throw new StartingException(th);
			}
		} finally {
			WebAppContextSwitch.postContextSwitch();
			// Cleared even when start fails, so the class map is handed to the listeners only once
			// and the scan results can be released after startup.
			handlesTypesNavigator = null;
		}
		// Servlets are preloaded outside the context switch, after all filters have started.
		servletManager.preloadServlets();
		// Must be computed before the cookie header is built, because SameSite and the encode
		// exception both come from it.
		mergedSessionCookieDescriptor = CookieUtil.getMergedSessionCookieDescriptor(getSessionCookieConfig(), getSessionDescriptor().getSessionCookieDescriptor(),
				getJeusCookiePath());
		cookieHeader = new Rfc6265CookieHeader();
		cookieHeader.setUrlEncode(contextDesc.getCookieValueApplyEncodingRule());
		cookieHeader.setSameSite(mergedSessionCookieDescriptor.getSameSite());
		String charset = contextDesc.getCookieValueCharsetEncoding();
		if (charset != null) {
			cookieHeader.setCharset(charset);
		}
		WebProperties webProperties = PropertyUtil.getContextPropertiesFromCurrentThread();
		// When the property is off, the session cookie's value is left out of URL encoding.
		if (!webProperties.SET_JSESSIONID_URL_ENCODED.value) {
			cookieHeader.setEncodeExcept(mergedSessionCookieDescriptor.getCookieName());
		}
		cachedSessionCookieName = CookieUtil.getJeusSessionCookieName(getSessionCookieConfig(), getSessionDescriptor().getSessionCookieDescriptor());
		if (logger.isLoggable(JeusMessage_WebContainer2._3480_LEVEL)) {
			StringBuilder builder = new StringBuilder(contextName);
			if (getMappedApplicationIndex() != null) {
				builder.append(", packaged time=").append(getWebModuleDeployer().getApplicationTime());
				builder.append(", index=").append(getMappedApplicationIndex());
			}
			if (reload) {
				if (logger.isLoggable(JeusMessage_WebContainer2._3479_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3479_LEVEL, JeusMessage_WebContainer2._3479, builder.toString());
				}
			} else if (logger.isLoggable(JeusMessage_WebContainer2._3480_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3480_LEVEL, JeusMessage_WebContainer2._3480, builder.toString());
			}
		}
		JspEngine jspEngine = servletManager.getJspEngine();
		if (jspEngine != null) {
			boolean useGracefulReload = jspEngine.getJspConfig().isGracefulJspReloading();
			long period = jspEngine.getJspConfig().getGracefulJspReloadingPeriod();
			// Scheduled only when graceful reloading is on and the period is positive. With a
			// period of 5000, the first check runs at once and each later one starts 5 s after the
			// previous one ends.
			if (useGracefulReload && period > 0) {
				jspMonitor = new JspMonitor(this, period);
				jspMonitorFuture = ScheduledExecutor.getInstance().scheduleWithFixedDelay(jspMonitor, 0L, period, TimeUnit.MILLISECONDS);
				if (logger.isLoggable(JeusMessage_WebContainer2._3486_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3486_LEVEL, JeusMessage_WebContainer2._3486, Long.valueOf(period));
				}
			}
		}
		// The session manager is created last. Any failure here fails the whole start, so true is
		// the only value returned.
		try {
			webSessionManager = createSessionManager();
			setSessionManagerTimeout(webSessionManager);
			webSessionManager.start();
			return true;
		} catch (Throwable th) {
			if (th instanceof StartingException) {
				throw (StartingException) th;
			}
			throw new StartingException(th);
		}
	}

	private WebSessionManager createSessionManager() throws StartingException {
		boolean lightVersion = false;
		int edition = Runner.getLicenseEdition();
		// Any edition other than 2 or 5 only ever gets a stand-alone manager.
		if (!(edition == 2 || edition == 5)) {
			lightVersion = true;
		}
		WebSessionManager manager = null;
		WebContainerManager webContainerManager = virtualHost.getContainerManager();
		ServerContext serverContext = JeusEnvironment.currentServerContext();
		JEUSDomainDescriptor domainDescriptor = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor();
		SessionClusterDescriptor sessionClusterDescriptor = domainDescriptor.getSessionClusterDescriptor();
		String providerOption = sessionClusterDescriptor.getSessionManagerProvider();
		WebSessionManagerServiceProvider provider;
		// A web-profile domain always uses the default provider and ignores the configured option.
		if (JeusEnvironment.currentDomain().isWebProfile()) {
			provider = SessionManagerProviderLoader.getProvider(SessionManagerProviderLoader.DEFAULT_SESSION_MANAGER_PROVIDER);
		} else {
			provider = SessionManagerProviderLoader.getProvider(providerOption);
		}
		sessionManagerFactory = provider.createSessionManagerFactory();
		StickyRouter stickyRouter = webContainerManager.getStickyRouter();
		contextSessionConfig = provider.createServletContextConfig(stickyRouter, this, listenerManager.getEventListeners());
		boolean excludeInCluster = false;
		// An admin server with the exclude flag set never gets forced sharing and always gets a
		// stand-alone manager.
		if (sessionClusterDescriptor.isExcludeDasInCluster() && serverContext.isAdminServer()) {
			excludeInCluster = true;
		}
		boolean configurationShared = false;
		// Domain-wide clustering switches sharing on here. A standard context still has it
		// switched back off just below.
		if (sessionClusterDescriptor.isDomainWideSessionCluster() && !isSessionShared() && !excludeInCluster) {
			if (logger.isLoggable(JeusMessage_WebContainer2.SessionShareForciblyActivated_4300_LEVEL)) {
				logger.log(JeusMessage_WebContainer2.SessionShareForciblyActivated_4300_LEVEL,
						JeusMessage_WebContainer2.SessionShareForciblyActivated_4300);
			}
			thisSessionConfig.setShared(true);
		}
		// Picks the manager name. A standard context uses its unique scope. A shared session uses
		// the server name, so every shared context on the server gets the same name. Otherwise the
		// cluster name is used if set, and the unique scope if not.
		if (isStandardContext()) {
			sessionManagerLifeCycle = webModuleDeployer.getUniqueSessionScope();
			thisSessionConfig.setShared(false);
		} else {
			if (isSessionShared()) {
				sessionManagerLifeCycle = JeusEnvironment.getCurrentServerName();
				configurationShared = true;
			} else if (sessionClusterName != null) {
				sessionManagerLifeCycle = sessionClusterName;
			} else {
				sessionManagerLifeCycle = webModuleDeployer.getUniqueSessionScope();
			}
		}

		WebSessionManagerFactory.SessionManagerType type;
		// Stand-alone if any one of these holds. Distributed only when none does.
		if (lightVersion || isStandardContext() || excludeInCluster || !isSessionDistributable()) {
			type = WebSessionManagerFactory.SessionManagerType.STAND_ALONE;
			manager = sessionManagerFactory.createWebSessionManager(sessionManagerLifeCycle, contextSessionConfig, type);
		} else {
			type = WebSessionManagerFactory.SessionManagerType.DISTRIBUTED;
			manager = sessionManagerFactory.createWebSessionManager(sessionManagerLifeCycle, contextSessionConfig, type);
		}
		// A factory that returns null fails the start with the context name in the message.
		if (manager == null) {
			throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2.SessionManagerCreationFailed_4301,
					new Object[]{contextName}));
		}
		manager.setName(sessionManagerLifeCycle);
		if (configurationShared) {
			manager.setSharedSessionManager(true);
		}
		manager.setSessionConfig(contextSessionConfig);
		// The manager and the config point at each other, so both links are set before the MBean
		// is registered.
		contextSessionConfig.setWebSessionManager(manager);
		webContainerManager.registerSessionManagerMBean(type, manager, sessionManagerLifeCycle, this);
		return manager;
	}

	private void searchAnnotationsForHandlesTypes(Set<Class> handlesTypesClasses) throws Exception {
		// With no types to look for, the navigator stays null and the listeners start with a null
		// map.
		if (handlesTypesClasses.isEmpty()) {
			return;
		}
		FileArchive rootArchive = webModuleDeployer.getDeploymentRootArchive();
		List<AbstractArchive> webArchivesOfStandardLocations = new ArrayList<>();
		FileArchive classesArchive = null;
		if (rootArchive.contains("WEB-INF/classes")) {
			classesArchive = (FileArchive) rootArchive.getEmbeddedArchive("WEB-INF/classes");
			webArchivesOfStandardLocations.add(classesArchive);
		}
		// Scans the lib directory itself plus each .jar not listed in excludedJars. .war and .zip
		// entries get a relative path but are never added.
		if (rootArchive.contains(DescriptorConstants.WEB_INF_LIB_DIR)) {
			FileArchive webinfLibArchive = (FileArchive) rootArchive.getEmbeddedArchive(DescriptorConstants.WEB_INF_LIB_DIR);
			webArchivesOfStandardLocations.add(webinfLibArchive);
			Enumeration<String> libDirEntry = webinfLibArchive.entries();
			while (libDirEntry.hasMoreElements()) {
				String jarEntry = libDirEntry.nextElement();
				if ((jarEntry.endsWith(".jar") || jarEntry.endsWith(".war") || jarEntry.endsWith(".zip"))) {
					String relativeJarPath = makeRelativeWebLibJarPath(jarEntry);
					if (jarEntry.endsWith(".jar") && !excludedJars.contains(relativeJarPath)) {
						AbstractArchive jarArchive = webinfLibArchive.getEmbeddedArchive(jarEntry);
						webArchivesOfStandardLocations.add(jarArchive);
					}
				}
			}
		}
		handlesTypesNavigator = new HandlesTypesNavigator(handlesTypesClasses, webArchivesOfStandardLocations, contextLoader);
		try {
			for (AbstractArchive archive : webArchivesOfStandardLocations) {
				Enumeration<String> e = archive.entries();
				while (e.hasMoreElements()) {
					String entry = e.nextElement();
					// Entries starting with "jsp" are not navigated.
					if (entry.endsWith(".class") && !entry.startsWith("jsp")) {
						if (handlesTypesNavigator != null) { // can be null!!!
							handlesTypesNavigator.navigateClass(entry, archive);
						}
					}
				}
			}
		} finally {
			try {
				for (AbstractArchive abstractArchive : webArchivesOfStandardLocations) {
					abstractArchive.close();
				}
			} catch (IOException ignored) {
			}
		}
	}

	private List<WebAppDescriptor> searchAnnotations() throws IOException {
		ManagedBeanManager managedBeanManager = webModuleDeployer.prepareManagedBeanManager(contextLoader);
		FileArchive rootArchive = webModuleDeployer.getDeploymentRootArchive();
		List<AbstractArchive> webArchivesOfStandardLocations = new ArrayList<>();
		FileArchive classesArchive = null;
		List<String> classNamesToProcess = new ArrayList<>();
		List<String> jarNamePrefixesToProcess = new ArrayList<>();
		if (rootArchive.contains("WEB-INF/classes")) {
			classesArchive = (FileArchive) rootArchive.getEmbeddedArchive("WEB-INF/classes");
			webArchivesOfStandardLocations.add(classesArchive);
		}

		String manifestClassPaths = webModuleDeployer.getManifestClassPaths();
		if (manifestClassPaths != null) {
			List<String> pathList = StringUtil.parseAttributeInManifest(manifestClassPaths);
			for (String path : pathList) {
				AbstractArchive abstractArchive = null;
				// Manifest class-path entries are resolved against the EAR root when the module
				// belongs to an EAR, and against the WAR root otherwise. Entries that resolve to
				// nothing are skipped.
				if (webModuleDeployer.isBelongToEAR()) {
					abstractArchive = webModuleDeployer.getEARDeployer().getDeploymentRootArchive().getEmbeddedArchive(path);
				} else {
					abstractArchive = rootArchive.getEmbeddedArchive(path);
				}
				if (abstractArchive != null) {
					webArchivesOfStandardLocations.add(abstractArchive);
				}
			}
		}
		// Stays an empty immutable list when there is nothing to scan.
		List<WebAppDescriptor> annotationDescriptors = Collections.emptyList();
		if (webArchivesOfStandardLocations.size() != 0) {
			try {
				annotationDescriptors = scanAnnotationsInArchives(webArchivesOfStandardLocations, managedBeanManager);
			} finally {
				try {
					for (AbstractArchive abstractArchive : webArchivesOfStandardLocations) {
						abstractArchive.close();
					}
				} catch (IOException ignored) {
				}
			}
		}

		Map<String, ServletDescriptor> servletDescriptors = webAppDesc.getServletDescriptors();
		for (ServletDescriptor servletDesc : servletDescriptors.values()) {
			String servletClass = servletDesc.getServletClass();
			try {
				// Servlets without a class name are skipped.
				if ((servletClass == null) || servletClass.isEmpty()) {
					continue;
				}
				Class cls = contextLoader.loadClass(servletClass);
				// Classes the naming environment has already checked are not processed again.
				if (namingEnvironment.isCheckedClass(cls)) {
					continue;
				}
				// Only servlets get the security annotation processor. Filters and listeners get
				// the managed bean processor alone.
				executeAnnotationProcessors(cls, null, new WebSecurityAnnotationProcessor(), getManagedBeanAnnotationProcessor(managedBeanManager, cls));
			} catch (Throwable th) {
				if (logger.isLoggable(JeusMessage_WebContainer2._3910_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3910_LEVEL, JeusMessage_WebContainer2._3910, servletClass, th.toString());
				}
			}
		}

		Map<String, FilterDef> filterDefs = webAppDesc.getFilterDefs();
		for (FilterDef filterDef : filterDefs.values()) {
			String filterClass = filterDef.getFilterClass();
			try {
				Class cls = contextLoader.loadClass(filterClass);
				if (namingEnvironment.isCheckedClass(cls)) {
					continue;
				}
				executeAnnotationProcessors(cls, null, null, getManagedBeanAnnotationProcessor(managedBeanManager, cls));
			} catch (Throwable th) {
				if (logger.isLoggable(JeusMessage_WebContainer2._3910_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3910_LEVEL, JeusMessage_WebContainer2._3910, filterClass, th.toString());
				}
			}
		}

		return annotationDescriptors;
	}

	private void searchAnnotationsForListener() {
		ManagedBeanManager managedBeanManager = webModuleDeployer.prepareManagedBeanManager(contextLoader);
		// Same per-class rules as servlets and filters: checked classes are skipped, and failures
		// are logged without stopping the loop.
		for (String listenerClass : listenerManager.getAllDescriptorConfiguredListeners()) {
			try {
				Class cls = contextLoader.loadClass(listenerClass);
				if (namingEnvironment.isCheckedClass(cls)) {
					continue;
				}
				executeAnnotationProcessors(cls, null, null, getManagedBeanAnnotationProcessor(managedBeanManager, cls));
			} catch (Throwable th) {
				if (logger.isLoggable(JeusMessage_WebContainer2._3910_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3910_LEVEL, JeusMessage_WebContainer2._3910, listenerClass, th.toString());
				}
			}
		}
	}
}
