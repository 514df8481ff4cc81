package jeus.servlet.engine;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;
import javax.enterprise.inject.spi.DefinitionException;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletSecurityElement;
import jeus.container.managedbean.ManagedBeanInfo;
import jeus.container.namingenv.DuplicateEntryException;
import jeus.container.namingenv.EnvironmentContext;
import jeus.container.namingenv.EnvironmentDescriptorProcessor;
import jeus.container.namingenv.JndiEnvironmentMappingGroup;
import jeus.container.namingenv.JndiEnvironmentRefsGroup;
import jeus.container.namingenv.NamingEnvManager;
import jeus.container.namingenv.NamingEnvironment;
import jeus.container.security.WebSecurityAnnotationInfo;
import jeus.deploy.InvalidDescriptorException;
import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.deployer.EJBModuleDeployer;
import jeus.management.j2ee.DeploymentContext;
import jeus.osgi.application.OSGiApplicationSupport;
import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.deployment.StartingException;
import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.deployment.descriptor.ContextDescriptor;
import jeus.servlet.deployment.descriptor.ListenerDescriptor;
import jeus.servlet.deployment.descriptor.ServletDescriptor;
import jeus.servlet.deployment.descriptor.WebAppDescriptor;
import jeus.servlet.jsp.JspMonitor;
import jeus.servlet.listener.ListenerManager;
import jeus.servlet.loader.ContextLoader;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.util.ContextAccessSynchronizer;
import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.factory.WebSessionManagerFactory;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.sessionmanager.util.SerializedObjectTable;
import jeus.util.LeftTime;
import jeus.util.file.FileUtils;
import jeus.util.logging.JeusLogger;
import jeus.util.logging.message.ErrorMsgManager;
import jeus.util.message.JeusMessageBundles;

public class Context implements ServletContext {
	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine");
	private final Set<String> annProcessedClasses = new CopyOnWriteArraySet<String>();

	// guards access to the context against reload, restart and termination
	private final ContextAccessSynchronizer contextAccessSynchronizer = new ContextAccessSynchronizer();

	// virtual host
	private final VirtualHost virtualHost;

	private final WebModuleDeployer webModuleDeployer;

	private final Set<String> declaredRoleNames = new HashSet<>();

	private final Map<String, ServletSecurityElement> servletSecurityElementMap = new HashMap<>();
	private final Map<String, WebSecurityAnnotationInfo> securityAnnotationInfos = new HashMap<>();

	private final Map<String, String> initParams = new HashMap<>();
	/**
	 * A ConcurrentHashMap, so null attribute names and values cannot be stored.
	 */
	private final ConcurrentHashMap<String, Object> attributes = new ConcurrentHashMap<>();

	// attributes that is used in container.
	private final Map<String, Object> execContextParamMap = new HashMap<>();
	private final String contextName;
	private final String contextPath;

	/**
	 * list for WebModule standard archive
	 */
	private final List<AbstractArchive> webModuleStandardArchiveList = new ArrayList<>();

	// list for all standard archives
	private final List<AbstractArchive> standardArchiveList = new ArrayList<>();

	private final List<FileArchive> metainfResourcesArchiveList = new ArrayList<>();

	// managed beans that are added programmatically
	private final Set<ManagedBeanInfo> programmaticallyAddedManagedBeans = new LinkedHashSet<>();

	private ServletManager servletManager;
	private ListenerManager listenerManager;
	private WebSessionManager webSessionManager;
	private ServletContextConfig contextSessionConfig;
	private NamingEnvManager namingEnvManager;
	private ContextDescriptor contextDesc;
	private WebAppDescriptor webAppDesc;
	private NamingEnvironment namingEnvironment;
	private EnvironmentContext envContext;
	private volatile boolean shutdown;
	/**
	 * Counts completed reloads and is changed only under the write lock.
	 */
	private int age;
	private ContextLoader contextLoader;
	private WebSessionManagerFactory sessionManagerFactory;
	/**
	 * When set, a reload carries the application attributes over by serialization. Otherwise they
	 * are dropped, with removal events.
	 */
	private SerializedObjectTable serAttributes;
	private String sessionManagerLifeCycle = DEFAULT_SESSION_MANAGER_SCOPE;

	private boolean contextInitialized;
	private EJBModuleDeployer embeddedEjbModuleDeployer;
	private WebThreadPoolExecutor asyncBackgroundProcessorPool;
	private WebThreadPoolExecutor asyncDispatcherPool;

	private JspMonitor jspMonitor;
	private ScheduledFuture<?> jspMonitorFuture;

	// OSGi
	private OSGiApplicationSupport oSGiApplicationSupport;

	private void configureWebApp(WebModuleDeployer webModuleDeployer) throws StartingException {
		// Context params are copied first, so they are in place before listeners and servlets are
		// set up.
		initParams.putAll(webAppDesc.getContextParamDescriptors());

		WebAppDescriptor commonWebAppDesc = virtualHost.getContainerManager().getCommonWebAppDescriptor();
		final List<ListenerDescriptor> commonWebAppListenerDescs = commonWebAppDesc.getListenerDescriptors();
		// Listener order is common listeners, then the login listener, then application listeners.
		// checkJsfListeners runs only after all of them are added.
		listenerManager.addListeners(commonWebAppListenerDescs);

		if (contextDesc.isUsingJeusLoginManager()) {
			listenerManager.addJeusLoginListener();
		}

		// Adds listeners declared at application
		List<ListenerDescriptor> listenerDescs = webAppDesc.getListenerDescriptors();
		listenerManager.addListeners(listenerDescs);
		listenerManager.checkJsfListeners();

		servletManager.initFiltersByDescriptor(commonWebAppDesc.getFilterDefs(),
				commonWebAppDesc.getFilterMappings(), webAppDesc.getFilterDefs(), webAppDesc.getFilterMappings());

		Map<String, ServletDescriptor> servletDescriptorMap = getMergedServletDescriptorMap();
		Map<String, List<String>> servletMappings = getMergedServletMappings();
		servletManager.initServletByDescriptorAll(servletDescriptorMap, servletMappings, webModuleDeployer);

		// re-adds the resource servlet mappings without overriding existing ones
		if (servletMappings.containsKey("jeus.servlet.servlets.ResourceServlet")) {
			List<String> urlPatterns =
					servletMappings.get("jeus.servlet.servlets.ResourceServlet");
			// The key can be present with a null value, so containsKey alone is not enough.
			if (urlPatterns != null) {
				servletManager.addServletMappings("jeus.servlet.servlets.ResourceServlet",
						urlPatterns, false);
			}
		}

		servletManager.addJspMappings();
	}

	private void initJndiEnvRefsGroup() throws StartingException {
		WebAppDescriptor webAppDesc = getWebAppDesc();
		JndiEnvironmentRefsGroup envRefs = new JndiEnvironmentRefsGroup();
		{
			envRefs.simpleEnvEntryList = webAppDesc.getEnvEntryTypes();
			envRefs.ejbRefList = webAppDesc.getEjbRefTypes();
			envRefs.ejbLocalRefList = webAppDesc.getEjbLocalRefTypes();
			// Service refs are collected only when the descriptor is newer than 2.4. The same rule
			// applies to the service ref mapping in initEnvironmentContext.
			boolean isJaxWsServiceRef = webAppDesc.isMoreThan_2_4();
			if (isJaxWsServiceRef) {
				envRefs.serviceRefList = webAppDesc.getServiceRefTypes();
			}
			envRefs.resourceRefList = webAppDesc.getResourceRefTypes();
			envRefs.resourceEnvRefList = webAppDesc.getResourceEnvRefTypes();
			envRefs.messageDestinationRefList = webAppDesc.getMessageDestinationRefTypes();
			envRefs.persistenceContextRefList = webAppDesc.getPersistenceContextRefTypes();
			envRefs.persistenceUnitRefList = webAppDesc.getPersistenceUnitRefTypes();
			envRefs.postConstructList = webAppDesc.getPostConstructTypes();
			envRefs.preDestroyList = webAppDesc.getPreDestoryTypes();

			//resource definition annotation
			envRefs.dataSourceList = webAppDesc.getDataSources();
			envRefs.mailSessionList = webAppDesc.getMailSessions();
			envRefs.jmsConnectionFactoryList = webAppDesc.getJmsConnectionFactoryTypes();
			envRefs.jmsDestinationList = webAppDesc.getJmsDestinationTypes();
			envRefs.connectionFactoryList = webAppDesc.getConnectionFactoryResourceTypes();
			envRefs.administeredObjectList = webAppDesc.getAdministeredObjectTypes();
		}

		EnvironmentDescriptorProcessor envDescProcessor =
				new EnvironmentDescriptorProcessor(namingEnvironment, contextLoader);

		try {
			envDescProcessor.process(envRefs);
		} catch (InvalidDescriptorException e) {
			// The same message is raised as DefinitionException when the module, or the EAR it
			// belongs to, is a CDI application, and as StartingException otherwise.
			if (!webModuleDeployer.isCDIApplication() && !(webModuleDeployer.isBelongToEAR() && webModuleDeployer.getEARDeployer().isCDIApplication())) { // JEUSMSG: 3125
				throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3125), e);
			} else {
				throw new DefinitionException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3125), e);
			}
		}
	}

	private void initEnvironmentContext() {
		JndiEnvironmentMappingGroup mapping = new JndiEnvironmentMappingGroup();
		mapping.setSimpleEnvMapping(contextDesc.getEnvType());
		mapping.setEjbRefMapping(contextDesc.getEjbRefType());
		mapping.setResRefMapping(contextDesc.getResRefType());
		mapping.setResEnvMapping(contextDesc.getResEnvRefType());
		mapping.setMessageDistinationRefMapping(contextDesc.getMessageDestRefType());
		boolean isJaxWsServiceRef = webAppDesc.isMoreThan_2_4();
		if (isJaxWsServiceRef) {
			mapping.setServiceRefMapping(contextDesc.getServiceRefType());
		}

		envContext = new EnvironmentContext(webModuleDeployer, mapping);
	}

	// jndi environment binding
	private void bindAllEntries() throws StartingException {
		try {
			// merges the naming environments of the managed beans
			for (ManagedBeanInfo managedBeanInfo : webModuleDeployer.getManagedBeanInfoList()) {
				NamingEnvironment env = managedBeanInfo.getNamingEnvironment();

				if (env != null) {
					try {
						// A duplicate entry from a managed bean is printed and skipped, so the
						// other entries are still merged and bound.
						namingEnvironment.mergeWith(env);
					} catch (DuplicateEntryException e) {
						e.printStackTrace();
					}
				}
			}
			// Binding comes after the merge, so managed-bean entries are bound together with the
			// module's own entries.
			namingEnvManager.bindAllEntries(envContext);
		} catch(Exception e) {
			if (!webModuleDeployer.isCDIApplication() && !(webModuleDeployer.isBelongToEAR() && webModuleDeployer.getEARDeployer().isCDIApplication())) {
				throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3126), e); // JEUSMSG: 3126
			} else {
				throw new DefinitionException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3126), e);
			}
		}
	}

	private void setSessionManagerTimeout(WebSessionManager manager) {
		if (manager == null) {
			return;
		}

		// context level timeout.
		final int contextTimeoutSec = getSessionTimeoutMin() * 60;

		final int managerTimeoutSec = manager.getMaxInactiveInterval();
		// Integer.MAX_VALUE marks a manager with no timeout set yet, which always takes the
		// context value.
		if (managerTimeoutSec == Integer.MAX_VALUE) {
			// always set
			manager.setMaxInactiveInterval(contextTimeoutSec);
		} else {
			// for a shared session manager with a positive timeout,
			// the context timeout applies when it is non-positive or shorter
			if (isSessionShared() && managerTimeoutSec > 0
					&& (contextTimeoutSec <= 0 || managerTimeoutSec < contextTimeoutSec)) {
				manager.setMaxInactiveInterval(contextTimeoutSec);
			}
		}

	}

	// releases the caller's read lock while reloading under the write lock, and reacquires it afterwards
	private void doReload(boolean hasReadLock) throws StartingException {
		// The age is read before any lock is taken, so if another thread finishes a reload while
		// this one waits for the write lock, the ages differ and this request returns without
		// reloading a second time.
		int selfAge = age;
		Long timeOut = contextDesc.getReloadTimeOut();
		// One timeout budget covers both the wait for the write lock and the graceful stop inside
		// reload, which receives only the time still left.
		LeftTime leftTime = new LeftTime(timeOut);
		WebThread webThread = null;
		Thread thread = Thread.currentThread();
		if (thread instanceof WebThread) {
			webThread = (WebThread) thread;
		}
		try {
			if (hasReadLock) {
				contextAccessSynchronizer.readUnlock(); // release read lock if caller has read lock
			}
			if (webThread != null) { webThread.setReloadingRequester(true); }
			
			if(contextAccessSynchronizer.tryWriteLock(leftTime.leftTime())) {
				try {
					if (shutdown) {
						// it has been shutdown before reload is finished
						return;
					}
					if(selfAge != age) {
						// some one has reloaded, no need to reload
						return;
					}
					reload(leftTime.check());
					age++;
					// Keeps the reload counter within 0 to Integer.MAX_VALUE - 1, so the next
					// increment can never overflow to a negative value.
					if (age >= Integer.MAX_VALUE) {
						age = 0;
					}
				} finally {
					contextAccessSynchronizer.writeUnlock();
				}
			}else {
				// Waiting for the write lock ran out of time while requests still held read locks,
				// so the context is left as it was.
				throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3127)); // JEUSMSG: 3127
			}
		} catch (InterruptedException e) {
			throw new StartingException(e);
		} finally {
			if (webThread != null) {
				webThread.setReloadingRequester(false);
			}
			// The read lock is taken again even when the reload failed or timed out, so the
			// caller's own later readUnlock stays balanced.
			if (hasReadLock) {
				contextAccessSynchronizer.readLock(); // acquire read lock again for caller
			}
		}
	}

	private void reload(long gracefulTimeout) throws StartingException {
		final boolean reloadPersistEnabled = sessionReloadPersistentEnabled();
		try {
			// Attributes are backed up before doStop, which removes every attribute and destroys
			// the class loader. A backup failure is only printed and the reload goes on.
			backupAttributesOnReload();
			if (webSessionManager != null) {
				webSessionManager.prepareReloadPersist(reloadPersistEnabled);
			}
		} catch(Throwable t) {
			t.printStackTrace();
		}
		// Converts the remaining milliseconds to whole seconds, dropping the rest; for example
		// 4500 ms gives 4 s.
		doStop(true, (int)(gracefulTimeout / 1000L));
		contextInitialized = false;
		// init and preDistribute should be called again
		init0();
		preDistribute2();
		if (webSessionManager != null && reloadPersistEnabled) {
			webSessionManager.performReloadPersist(); // restore sessions
		}
		// Runs after init0 and preDistribute2, so the saved attributes are read back through the
		// new context loader and not the destroyed one.
		restoreAttributesOnReload();
		distributeInternal(true);
	}

	private void backupAttributesOnReload() {
		if (serAttributes != null) {
			Map<String, Object> contextAttributes = new HashMap<String, Object>();
			for (Map.Entry<String, Object> entry : attributes.entrySet()) {
				String key = entry.getKey();
				if (key.startsWith("jeus.servlet") || key.startsWith("org.apache.tomcat") || key.startsWith("org.apache.jasper")) {
					continue; // container attributes are not serialized
				}
				contextAttributes.put(key, entry.getValue());
			}

			// The returned list holds the names of the attributes that were serialized. Only those
			// are removed here, with removal events. Everything else is removed later by doStop.
			List deserialized =
					serAttributes.serialize(contextAttributes);

			for (Iterator iter = deserialized.iterator(); iter.hasNext();) {
				String name = (String) iter.next();
				Object value = attributes.remove(name);
				if (value != null && listenerManager != null) {
					ServletContextAttributeEvent event =
							new ServletContextAttributeEvent(this, name, value);
					listenerManager.fireContextAttributeRemovedEvent(event);
				}
			}
		} else {
			// keep the tempdir attribute across the reload
			Object file = attributes.get("javax.servlet.context.tempdir");
			removeAttributes();
			attributes.put("javax.servlet.context.tempdir", file);
		}

	}

	private void restoreAttributesOnReload() {
		if (serAttributes != null) {
			// deserializes with the new context loader
			serAttributes.deserialize(attributes, contextLoader);
		}
	}

	private void doStop(boolean reload, int gracefulTimeoutInSec) {
		// Paired with postContextSwitch in the finally block, so the thread's context is restored
		// even if a cleanup step throws.
		WebAppContextSwitch.preContextSwitch(this, null, null, null);
		try {
			// first, unbind managed beans
			webModuleDeployer.unbindManagedBean();

			// Stops Jsp Monitor
			if(jspMonitor != null ) {
				jspMonitorFuture.cancel(true);
				jspMonitor = null;
			}
			// unbinds environment entries
			if (namingEnvManager != null) {
				try {
					namingEnvManager.unbindAllEntries();
				} catch(NamingException e) {
					e.printStackTrace();
				}
			}

			if (namingEnvironment != null) {
				namingEnvironment.clear();
			}

			annProcessedClasses.clear();

			// On a reload the session manager and its config are kept so that the sessions can be
			// restored afterwards. The MBean is unregistered only when the factory reports that it
			// destroyed the manager.
			if (!reload && webSessionManager != null) {
				if (sessionManagerFactory.destroySessionManager(sessionManagerLifeCycle)) {
					WebContainerManager webContainerManager = virtualHost.getContainerManager();
					webContainerManager.unRegisterSessionManagerMBean(webSessionManager, sessionManagerLifeCycle);
				}

				contextSessionConfig = null;
			}

			if (servletManager != null) {
				servletManager.destroy();
			}

			if(listenerManager != null) {
				listenerManager.stop();
			}
			
			removeAttributes();

			if (embeddedEjbModuleDeployer != null) {
				DeploymentContext context1 = DeploymentContext.currentContext();
				// With no current deployment context, the embedded EJB module is undeployed as if
				// the user had requested it.
				boolean undeployByUserRequest = true;
				if (context1 != null) {
					undeployByUserRequest = context1.isUndeploymentByUserRequest();
				}
				try {
					embeddedEjbModuleDeployer.doUndistribute(undeployByUserRequest, gracefulTimeoutInSec);
				} catch(Exception e) {
					if (logger.isLoggable(JeusMessage_WebContainer2._3973_LEVEL)) {
						logger.log(JeusMessage_WebContainer2._3973_LEVEL, JeusMessage_WebContainer2._3973, e);
					}
				}
			}
			// shutdown Weld(CDI) manager
			if ((!webModuleDeployer.isBelongToEAR() && webModuleDeployer.getWeldBootstrap() != null)) {
				ClassLoader oldTCCL = Thread.currentThread().getContextClassLoader();
				try {
					Thread.currentThread().setContextClassLoader(contextLoader);
					webModuleDeployer.getWeldBootstrap().shutdown();
				} finally {
					Thread.currentThread().setContextClassLoader(oldTCCL);
				}
			}

			execContextParamMap.clear();

			securityAnnotationInfos.clear();
			servletSecurityElementMap.clear();

			webModuleStandardArchiveList.clear();
			standardArchiveList.clear();
			programmaticallyAddedManagedBeans.clear();
			declaredRoleNames.clear();

			// A reload deletes the extracted META-INF resource archives from disk. A full stop
			// instead shuts down the async pools, which a reload keeps.
			if(reload) {
				for(FileArchive fileArchive : metainfResourcesArchiveList) {
					try {
						List<Path> files = FileUtils.remove(fileArchive.getFile());
						if(!files.isEmpty() && logger.isLoggable(JeusMessage_WebContainer2._3976_LEVEL)) {
							StringBuilder builder = new StringBuilder();
							for (Path file : files) {
								builder.append(file.toFile().getAbsolutePath()).append('\n');
							}
							logger.log(JeusMessage_WebContainer2._3976_LEVEL, JeusMessage_WebContainer2._3976,
									builder.toString());
						}
					} catch(IOException e) {
						if (logger.isLoggable(JeusMessage_WebContainer2._3975_LEVEL)) {
							logger.log(JeusMessage_WebContainer2._3975_LEVEL, JeusMessage_WebContainer2._3975,
									fileArchive.getFile(), e);
						}
					}
				}
			} else {
				if (asyncBackgroundProcessorPool != null) {
					asyncBackgroundProcessorPool.shutdownNow();
				}
				if (asyncDispatcherPool != null) {
					asyncDispatcherPool.shutdownNow();
				}
			}
			metainfResourcesArchiveList.clear();

			// OSGi support
			if (oSGiApplicationSupport != null) {
				oSGiApplicationSupport.cleanUp();
				contextLoader.setBundleClassLoadingDelegate(null);
			}

			// The context loader is destroyed last, after every step above that may still load
			// classes through it.
			if (contextLoader != null) {
				virtualHost.getContainerManager().getClassLoaderManager().destroyContextLoader(contextLoader);
				contextLoader = null;
			}
		} finally {
			WebAppContextSwitch.postContextSwitch();
		}
	}

	private void removeAttributes() {
		for (Map.Entry<String, Object> entry : attributes.entrySet()) {
			// Each attribute fires a removal event only when a listener manager exists, and the
			// events are fired before the map is cleared.
			if (listenerManager!=null) {
				ServletContextAttributeEvent event = new ServletContextAttributeEvent(this, entry.getKey(), entry.getValue());
				listenerManager.fireContextAttributeRemovedEvent(event);
			}
		}
		attributes.clear();
	}

	public boolean restartServlet(String servletName) throws StartingException, InterruptedException {
		// Waits up to 30000 ms for exclusive access. Returns false if the context is shut down,
		// and throws if the lock times out or the servlet is unknown.
		if(contextAccessSynchronizer.tryWriteLock(30000L)) {
			try {
				if (shutdown) {
					return false;
				}
				ServletDescriptor servletDesc = webAppDesc.getServletDescriptor(servletName);

				if (servletDesc == null) {
					throw new StartingException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer2._3395,
							contextName));
				}

				// These mappings come from the application descriptor alone, not from the merged
				// map used in configureWebApp.
				Map<String, List<String>> servletMappings = webAppDesc.getServletMappings();
				servletManager.initServletByDescriptor(servletName, servletDesc,
						servletMappings.get(servletName), webModuleDeployer);
			} finally {
				contextAccessSynchronizer.writeUnlock();
			}
		}else {
			throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3128,
					new Object[]{servletName})); // JEUSMSG: 3128
		}
		return true;
	}

	public boolean terminateServlet(String name) {
		try {
			// Returns false on lock timeout, on shutdown, when there is no servlet manager, and
			// when interrupted; an interruption is only logged.
			if(!contextAccessSynchronizer.tryWriteLock(30000L)){
				return false;
			}
			try {
				if(shutdown) {
					return false;
				}
				return servletManager != null && servletManager.terminateServlet(name);
			} finally {
				contextAccessSynchronizer.writeUnlock();
			}
		} catch(InterruptedException e) {
			if (logger.isLoggable(JeusMessage_WebContainer2._3168_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3168_LEVEL, JeusMessage_WebContainer2._3168, name, e);
			}
		}
		return false;
	}

	@Override
	public String getContextPath() {
		// the root context path is returned as the empty string
		if (this.contextPath == null || this.contextPath.equals("/")) {
			return "";
		} else {
			return this.contextPath;
		}
	}

}
