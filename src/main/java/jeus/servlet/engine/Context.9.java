package jeus.servlet.engine;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import javax.servlet.ServletContext;
import javax.servlet.ServletSecurityElement;
import javax.servlet.SessionTrackingMode;
import jeus.container.namingenv.NamingEnvManager;
import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.deployer.EJBModuleDeployer;
import jeus.deploy.deployer.GracefulUndeployer;
import jeus.deploy.deployer.description.GracefulRedeploymentInformation;
import jeus.deploy.deployer.state.ApplicationState;
import jeus.io.Selector;
import jeus.osgi.application.OSGiApplicationInfo;
import jeus.osgi.application.OSGiApplicationSupport;
import jeus.servlet.ServletLoggers;
import jeus.servlet.cookie.CookieHeader;
import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.deployment.descriptor.ContextDescriptor;
import jeus.servlet.deployment.descriptor.JspConfigDescriptorImpl;
import jeus.servlet.deployment.descriptor.SessionDescriptor;
import jeus.servlet.deployment.descriptor.WebAppDescriptor;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.executor.ExecutorManager;
import jeus.servlet.executor.Rule;
import jeus.servlet.loader.ContainerManagedInstanceReloader;
import jeus.servlet.loader.ContextLoader;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.servlet.property.ContextProperties;
import jeus.servlet.security.RedirectStrategy;
import jeus.servlet.util.ContextAccessSynchronizer;
import jeus.servlet.valve.Pipeline;
import jeus.servlet.websocket.ServerContainerManagementView;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.transport.unification.UnifiedTransportServer;
import jeus.util.JeusVersion;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.xml.binding.jeusDD.ApplicationBundleType;
import jeus.xml.binding.jeusDD.ContextType;
import jeus.xml.binding.jeusDD.OsgiType;

public class Context implements ServletContext {
	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine");

	/**
	 * Shared dummy value, because ConcurrentHashMap rejects null values and asyncContextList is
	 * used only as a concurrent set of its keys.
	 */
	private static final Object EMPTY_OBJECT = new Object();

	private final Set<String> annProcessedClasses = new CopyOnWriteArraySet<>();
	private final ContextAccessSynchronizer contextAccessSynchronizer = new ContextAccessSynchronizer();
	private final VirtualHost virtualHost;
	private final WebModuleDeployer webModuleDeployer;
	private final Set<String> declaredRoleNames = new HashSet<>();
	private final Map<String, ServletSecurityElement> servletSecurityElementMap = new HashMap<>();

	private final ContextProperties contextProperties;
	private final Map<String, String> initParams = new HashMap<>();

	private final SessionCookieConfigImpl sessionCookieConfig = new SessionCookieConfigImpl(this);
	private final Set<SessionTrackingMode> sessionTrackingModes = new HashSet<>();

	private final List<AbstractArchive> webModuleStandardArchiveList = new ArrayList<>();
	private final List<AbstractArchive> standardArchiveList = new ArrayList<>();
	private final List<FileArchive> metainfResourcesArchiveList = new ArrayList<>();

	private final String mappedApplicationIndex;
	private final int indexOfSessionId;

	private final ConcurrentHashMap<AsyncContextImpl, Object> asyncContextList = new ConcurrentHashMap<>();

	private final ReentrantReadWriteLock contextLock;

	private ServletContextConfig contextSessionConfig;

	private NamingEnvManager namingEnvManager;
	private ContextDescriptor contextDesc;
	private ContextType jeusWebDD;
	private WebAppDescriptor webAppDesc;
	private SessionDescriptor thisSessionConfig;
	private ContextLoader contextLoader;

	private boolean contextInitialized;
	private boolean needTLDListenersThrowIllegalStateException;

	private String cachedSessionCookieName;
	private Pipeline pipeline;

	private EJBModuleDeployer embeddedEjbModuleDeployer;

	private WebThreadPoolExecutor asyncBackgroundProcessorPool;
	private WebThreadPoolExecutor asyncDispatcherPool;
	private RedirectStrategy redirectStrategy;

	private boolean noSecurityLogin;

	private ServerContainerManagementView webSocketServerContainerManagementView;

	private OSGiApplicationSupport oSGiApplicationSupport;

	private HashSet<String> sessionIdSet;

	private CookieHeader cookieHeader;

	/**
	 * A null name throws before the status and operation checks run. A name that is already
	 * present returns false and keeps its first value. A null value is stored as given.
	 */
	public boolean setInitParameter(String name, String value) {
		if (name == null) {
			throw new NullPointerException();
		}

		checkContextStatus();

		checkUnsupportedOperation();

		if (initParams.containsKey(name)) {
			return false;
		}

		initParams.put(name, value);
		return true;
	}

	public boolean isEnabledSessionTrackingByCookie() {
		return sessionTrackingModes.contains(SessionTrackingMode.COOKIE);
	}

	public boolean isEnabledSessionTrackingByUrlRewriting() {
		return sessionTrackingModes.contains(SessionTrackingMode.URL);
	}

	public boolean isEnabledSessionTrackingBySsl() {
		return sessionTrackingModes.contains(SessionTrackingMode.SSL);
	}

	public void setSessionTrackingModes(Set<SessionTrackingMode> sessionTrackingModes) {
		checkContextStatus();

		checkUnsupportedOperation();

		if (sessionTrackingModes == null) {
			throw new IllegalArgumentException(JeusMessageBundles
					.getMessage(JeusMessage_WebContainer2._3134));
		}

		// Every set that contains SSL is rejected here. SSL alone, without COOKIE or URL, gets its
		// own message that carries the server version; SSL combined with COOKIE or URL gets a
		// different one. Sets without SSL pass through, including the empty set, which turns off
		// all tracking modes.
		if (sessionTrackingModes.contains(SessionTrackingMode.SSL)) {
			if (!sessionTrackingModes.contains(SessionTrackingMode.COOKIE)
					&& !sessionTrackingModes.contains(SessionTrackingMode.URL))
				throw new IllegalArgumentException(JeusMessageBundles
						.getMessage(JeusMessage_WebContainer2._3859,
								new Object[]{JeusVersion.getVersion()}));

			throw new IllegalArgumentException(JeusMessageBundles.getMessage(
					JeusMessage_WebContainer2._3858));
		}

		setSessionTrackingModesInternal(sessionTrackingModes);
	}

	private void setSessionTrackingModesInternal(Set<SessionTrackingMode> sessionTrackingModes) {
		if (!sessionTrackingModes.contains(SessionTrackingMode.COOKIE)
				&& logger.isLoggable(JeusMessage_WebContainer5_4._5704_LEVEL)) {
			logger.log(JeusMessage_WebContainer5_4._5704_LEVEL, JeusMessage_WebContainer5_4._5704);
		}
		// The new set replaces the old one entirely rather than merging. The warning above is
		// logged whenever COOKIE is absent, including for an empty set.
		this.sessionTrackingModes.clear();
		this.sessionTrackingModes.addAll(sessionTrackingModes);
	}

	public Set<SessionTrackingMode> getDefaultSessionTrackingModes() {
		checkUnsupportedOperation();
		// Read-only view, not a copy, so later changes to the descriptor's set show through.
		return Collections.unmodifiableSet(thisSessionConfig.getTrackingModes());
	}

	public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() {
		checkUnsupportedOperation();
		// Read-only view of the live field, so a later setSessionTrackingModes call is visible
		// through an earlier returned set.
		return Collections.unmodifiableSet(sessionTrackingModes);
	}

	public WebModuleDeployer getWebModuleDeployer() {
		return webModuleDeployer;
	}

	public EJBModuleDeployer getEmbeddedEjbModuleDeployer() {
		return embeddedEjbModuleDeployer;
	}

	public boolean isWebInfFirst() {
		return contextDesc.isWebinfFirst();
	}

	public boolean isContextInitialized() {
		return contextInitialized;
	}

	/**
	 * True only while the deployer's current state allows serving, so the answer can change
	 * between calls.
	 */
	public boolean isServiceable() {
		WebModuleDeployer webModuleDeployer = getWebModuleDeployer();
		ApplicationState state = webModuleDeployer.getState();
		return ApplicationState.isServiceProvidable(state);
	}

	public String getSessionCookieName() {
		return sessionCookieConfig.getName();
	}

	public void setNeedTLDListenersThrowIllegalStateException(boolean b) {
		needTLDListenersThrowIllegalStateException = b;
	}

	@Override
	public ContextLoader getClassLoader() {
		checkUnsupportedOperation();
		return contextLoader;
	}

	public int getEffectiveMajorVersion() {
		checkUnsupportedOperation();
		return webAppDesc.getEffectiveMajorVersion();
	}

	public int getEffectiveMinorVersion() {
		checkUnsupportedOperation();
		return webAppDesc.getEffectiveMinorVersion();
	}

	@Override
	public JspConfigDescriptorImpl getJspConfigDescriptor() {
		checkUnsupportedOperation();
		return webAppDesc.getJspConfigDescriptor();
	}

	public void declareRoles(String... roleNames) {
		checkUnsupportedOperation();
		checkContextStatus();
		// All names are validated before any is added, so one null or empty name leaves the
		// declared roles unchanged. Duplicates collapse because the target is a set.
		for (String roleName : roleNames) {
			if (roleName == null || roleName.equals(""))
				throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3135));
		}

		declaredRoleNames.addAll(Arrays.asList(roleNames));
	}

	public boolean isRoleDeclared(String roleName) {
		return declaredRoleNames.contains(roleName);
	}

	public String getVirtualServerName() {
		checkUnsupportedOperation();
		return virtualHost.getName();
	}

	public void addServletSecurityElement(String urlPattern, ServletSecurityElement constraint) {
		// A later element for the same URL pattern replaces the earlier one.
		servletSecurityElementMap.put(urlPattern, constraint);
	}

	public WebThreadPoolExecutor getAsyncBackgroundProcessorPool() {
		return asyncBackgroundProcessorPool;
	}

	public WebThreadPoolExecutor getAsyncDispatcherPool() {
		return asyncDispatcherPool;
	}

	public ApplicationState getState() {
		return webModuleDeployer.getState();
	}

	public String getMappedApplicationIndex() {
		return mappedApplicationIndex;
	}

	public int getIndexOfSessionId() {
		return indexOfSessionId;
	}

	/**
	 * @return the session cookie name cached for this context; expected to be set already
	 */
	public String getCachedSessionCookieName() {
		// The assertion is checked only when assertions are enabled; otherwise this can return
		// null.
		assert cachedSessionCookieName != null;
		return cachedSessionCookieName;
	}

	/**
	 * Returns the live list. Callers that add to it change this context's state directly.
	 */
	public List<AbstractArchive> getStandardArchiveList() {
		return standardArchiveList;
	}

	public List<AbstractArchive> getWebModuleStandardArchiveList() {
		return webModuleStandardArchiveList;
	}


	public List<FileArchive> getMetainfResourcesArchiveList() {
		return metainfResourcesArchiveList;
	}

	public RedirectStrategy getRedirectStrategy() {
		return redirectStrategy;
	}

	public boolean isStandardContext() {
		return contextProperties.FORCE_STANDARD_SESSION_MANAGER.value.booleanValue();
	}

	public void setGracefulUndeployerRef(GracefulUndeployer gracefulUndeployer) {
		contextAccessSynchronizer.setGracefulUndeployer(gracefulUndeployer);
	}

	public boolean isNoSecurityLogin() {
		return noSecurityLogin;
	}

	/**
	 * Returns the live copy-on-write set. Additions are visible to every holder, and iteration
	 * never throws ConcurrentModificationException.
	 */
	public Set<String> getAnnotaionProcessedClasses() {
		return annProcessedClasses;
	}

	public boolean isGracefulRedeploymentSupported() {
		GracefulRedeploymentInformation gracefulRedeploymentInformation = webModuleDeployer
				.getGracefulRedeploymentInformation();
		return gracefulRedeploymentInformation.isGracefulRedeploymentSupported();
	}

	public void addAsyncContextList(AsyncContextImpl asyncContext) {
		asyncContextList.put(asyncContext, EMPTY_OBJECT);
	}

	/**
	 * A null argument throws, because ConcurrentHashMap rejects null keys.
	 */
	public void removeAsyncContextList(AsyncContextImpl asyncContext) {
		if (asyncContextList.containsKey(asyncContext)) {
			asyncContextList.remove(asyncContext);
		}
	}

	/**
	 * Only contexts whose removal from the timeout pool succeeds get their connection closed; the
	 * others are simply forgotten. The map is cleared before any connection is closed, so each
	 * candidate is closed once, from a snapshot taken in the first loop.
	 */
	public void cleanUpAsyncContext() {
		List<AsyncContextImpl> destroyCandidateList = new ArrayList<>();
		for (AsyncContextImpl asyncContext : asyncContextList.keySet()) {
			if (asyncContext.removeFromTimeOutThreadPool()) {
				destroyCandidateList.add(asyncContext);
			}
		}

		asyncContextList.clear();

		if (!destroyCandidateList.isEmpty()) {
			for (AsyncContextImpl asyncContext : destroyCandidateList) {
				asyncContext.asyncContextCloseConnection();
			}
		}
	}

	Object getManagedInstance(Class<?> clazz) throws Throwable {
		// Annotations of the class are processed before the instance is obtained, so the class is
		// recorded as processed before the first instance exists.
		processRequiredAnnotationsOfAddedComponent(clazz, false);
		return ContainerManagedInstanceReloader.getManagedInstance(clazz, webModuleDeployer, namingEnvManager, contextLoader);
	}

	public ContextType getJeusWebDD() {
		return jeusWebDD;
	}

	public ServletContextConfig getContextSessionConfig() {
		return contextSessionConfig;
	}

	public ServerContainerManagementView getWebSocketServerContainerManagementView() {
		return webSocketServerContainerManagementView;
	}

	public void setWebSocketServerContainerManagementView(
			ServerContainerManagementView webSocketServerContainerManagementView) {
		this.webSocketServerContainerManagementView = webSocketServerContainerManagementView;
	}

	/**
	 * Precedence is shared session, then an explicitly set SessionCookieConfig path, then the
	 * descriptor path, then the context path. The result can still be null if the context path is
	 * null.
	 */
	private String getJeusCookiePath() {
		if (isSessionShared()) {
			return "/"; // shared sessions use the root cookie path
		} else {
			if (getSessionCookieConfig().isPathSet())
				return getSessionCookieConfig().getPath();
			String cookiePath = getSessionDescriptor().getSessionCookieDescriptor().getPath();
			if (cookiePath == null)
				cookiePath = getContextPath();

			// root context gets cookie path "/"
			if (cookiePath != null && cookiePath.equals(""))
				cookiePath = "/";

			return cookiePath;
		}
	}

	/**
	 * Builds a new map on each call. Only connections whose listener type equals HttpListener,
	 * ignoring case, are included, keyed by listener id; a repeated id keeps the last selector.
	 */
	public Map<String, Selector> getHttpListenerSelectors() {
		Map<String, Selector> listenerNameAndPort = new HashMap<String, Selector>();
		Collection<ConnectionDescriptor> connectionDescs = virtualHost.getContainerManager()
				.getWebContainerDescriptor().getConnectionDescriptor().values();
		for (ConnectionDescriptor descriptor : connectionDescs) {
			if (descriptor.getListenerType().equalsIgnoreCase("HttpListener")) {
				UnifiedTransportServer unifiedTransportServer = UnifiedTransportServer
						.getUnifiedTransportServer(descriptor.getServerListenerRefName());
				listenerNameAndPort.put(descriptor.getListenerId(), unifiedTransportServer.getSelector());
			}
		}

		return listenerNameAndPort;
	}

	/**
	 * Guarded so that prepare() runs at most once per context. A missing bundles location defaults
	 * to /WEB-INF/osgi, and it is then resolved to a real filesystem path. Delegate bundles keep
	 * descriptor order as (symbolic name, version) pairs.
	 */
	private void prepareOSGiSupport(ContextType jeusWebDD) throws Exception {
		/*
		 * OSGi support function with OSGi specific configuration for this context
		 */
		if (oSGiApplicationSupport != null) {
			return;
		}

		/* if no OSGi configuration, just return */
		if (!jeusWebDD.isSetOsgi())
			return;

		/* create OSGi support object */
		OsgiType osgiType = jeusWebDD.getOsgi();
		String initialBundlesDirectoryLocation = osgiType.getInitialBundlesDirectoryLocation();
		if (initialBundlesDirectoryLocation == null) {
			initialBundlesDirectoryLocation = "/WEB-INF/osgi";
		}
		initialBundlesDirectoryLocation = getRealPathInternal(initialBundlesDirectoryLocation, true, null);

		List<Map.Entry<String, String>> delegateBundles = new ArrayList<Map.Entry<String, String>>();
		if (osgiType.isSetClassLoadingDelegation()) {
			for (ApplicationBundleType applicationBundle : osgiType.getClassLoadingDelegation()
					.getApplicationBundle()) {
				delegateBundles.add(new AbstractMap.SimpleEntry<String, String>(applicationBundle
						.getBundleSymbolicName(), applicationBundle.getVersion()));
			}
		}

		oSGiApplicationSupport = new OSGiApplicationSupport(osgiType.getFrameworkName(),
				osgiType.getInstallInitialBundles(), initialBundlesDirectoryLocation,
				osgiType.getDefaultStartLevel(), osgiType.getFailOnError(), delegateBundles);
		/* configure OSGi support work */
		oSGiApplicationSupport.prepare();
	}

	/**
	 * Returns null when the descriptor has no osgi element or prepareOSGiSupport has not run yet.
	 */
	public OSGiApplicationInfo getOSGiApplicationInfo() {
		if (oSGiApplicationSupport != null) {
			return oSGiApplicationSupport.getOSGiApplicationInfo();
		}

		return null;
	}

	/**
	 * Both lock getters return views of the same ReentrantReadWriteLock, so readers here exclude
	 * holders of getWriteLock().
	 */
	public ReentrantReadWriteLock.ReadLock getReadLock() {
		return contextLock.readLock();
	}

	public ReentrantReadWriteLock.WriteLock getWriteLock() {
		return contextLock.writeLock();
	}

	public void addSessionId(String sessionId) {

		sessionIdSet.add(sessionId);
	}

	public void removeSessionId(String sessionId) {

		sessionIdSet.remove(sessionId);
	}

	public boolean hasSessionId(String sessionId) {

		return sessionIdSet.contains(sessionId);
	}

	public CookieHeader getCookieHeader() {
		return cookieHeader;
	}

	/**
	 * The context is registered under the path before the executor rule is added, so requests
	 * matching the rule resolve to this context on the caller executor.
	 */
	public void addNodeJavaContext(String path) {
		Rule rule = new Rule(path);
		virtualHost.getContextManager().addContext(path, this);
		virtualHost.getContainerManager()
				.addExecutorRule(rule, ExecutorManager.CALLER_EXECUTOR, virtualHost.isSystem());
	}

	public Pipeline getPipeline() {
		return pipeline;
	}
}
