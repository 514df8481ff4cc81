/*
 * Deploys a web module (WAR) through the deployer lifecycle. distribute1 sets up the naming
 * environment and security policy, builds a ContextDescriptor from the extracted module directory
 * and hands it to the web container manager; later phases reach the resulting Context through the
 * field that setContext fills. preDistribute2, startWeldBootstrap and postDistribute2 prepare
 * batch execution, the CDI container and the context's own second phase. doStart and postStart
 * move servlet MBean references over from an older deployment and schedule the graceful undeployer
 * for it, and undeployInternal cancels that task and removes the context. Helper methods gather
 * persistence units, manifest Class-Path archives, shared libraries and META-INF/resources content
 * for class loading.
 */
package jeus.servlet.deployment;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.enterprise.inject.spi.BeanManager;

import jeus.cdi.weld.WeldContainer;
import jeus.container.managedbean.ManagedBeanManager;
import jeus.container.namingenv.ApplicationNamingEnvManager;
import jeus.container.namingenv.NamingEnvironment;
import jeus.deploy.JeusDeploymentException;
import jeus.deploy.TargetModuleIDImpl;
import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.archivist.FileArchiveFactory;
import jeus.deploy.archivist.InputJarArchive;
import jeus.deploy.deployer.AbstractDeployer;
import jeus.deploy.deployer.AbstractGracefulRedeploymentHttpSessionListener;
import jeus.deploy.deployer.EARDeployer;
import jeus.deploy.deployer.EJBModuleDeployer;
import jeus.deploy.deployer.GracefulUndeployer;
import jeus.deploy.deployer.ModuleDeployer;
import jeus.deploy.deployer.description.type.JeusModuleType;
import jeus.deploy.deployer.state.ApplicationState;
import jeus.deploy.io.ConfigurationDeploymentDescriptorFile;
import jeus.deploy.io.DeploymentDescriptorFile;
import jeus.deploy.io.DescriptorConstants;
import jeus.deploy.io.WebDeploymentDescriptorFile;
import jeus.deploy.io.runtime.WebRuntimeDDFile;
import jeus.deploy.plan.WebModuleDeploymentPlanApplier;
import jeus.deploy.util.ClassPathProcessor;
import jeus.management.j2ee.DeploymentContext;
import jeus.management.j2ee.DeploymentException;
import jeus.management.j2ee.J2EEDeployedObject;
import jeus.management.j2ee.J2EEDeployedObjectMBean;
import jeus.security.base.Policy;
import jeus.security.container.ear.ApplicationSecurity;
import jeus.security.container.web.ServletSecurity;
import jeus.server.Server;
import jeus.server.jbatch.JeusBatchHelper;
import jeus.service.library.ClassPathEntry;
import jeus.service.library.LibraryNotFoundException;
import jeus.service.library.LibraryRef;
import jeus.service.library.shared.SharedLibraryManager;
import jeus.service.library.shared.SharedLibraryRef;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.deployment.descriptor.ContextDescriptor;
import jeus.servlet.deployment.descriptor.WebAppDescriptor;
import jeus.servlet.deployment.descriptor.WebXmlJaxbHelper;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.ServletManager;
import jeus.servlet.engine.VirtualHost;
import jeus.servlet.engine.WebContainer;
import jeus.servlet.engine.WebModuleGracefulRedeploymentHttpSessionListener;
import jeus.servlet.engine.WebModuleGracefulUndeployer;
import jeus.servlet.engine.descriptor.VirtualHostDescriptor;
import jeus.servlet.loader.ContextLoader;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.management.ServletInternalDelegate;
import jeus.servlet.management.WebModuleInternal;
import jeus.servlet.management.WebModuleInternalDelegate;
import jeus.util.StringUtil;
import jeus.util.file.FileNameUtils;
import jeus.util.file.ZipUtility;
import jeus.util.io.IOUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_JMX;
import jeus.util.pool.WorkItem;
import jeus.xml.binding.j2ee.ApplicationType;
import jeus.xml.binding.j2ee.ModuleType;
import jeus.xml.binding.j2ee.Persistence;
import jeus.xml.binding.j2ee.WebAppType;
import jeus.xml.binding.j2ee.WebType;
import jeus.xml.binding.jeusDD.DedicatedPoolType;
import jeus.xml.binding.jeusDD.LibraryRefType;

import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.module.web.servlet.WeldInitialListener;

public class WebModuleDeployer extends ModuleDeployer {

	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.deployer");
	/**
	 * Key formed from the package of Weld's initial servlet listener plus the BeanManager class
	 * name; startWeldBootstrap stores the bean manager in the context under this attribute name.
	 */
	private static final String BEAN_MANAGER_ATTRIBUTE_NAME = WeldInitialListener.class.getPackage().getName() + "." + BeanManager.class.getName();

	/**
	 * Flips to true on the first postDistribute2 with a context, so the context's postDistribute2
	 * runs at most once even if the phase is entered again or concurrently.
	 */
	private final AtomicBoolean distributed = new AtomicBoolean();
	/**
	 * Pending graceful-undeployer task; atomic so undeployInternal can take and cancel it once
	 * while setGracefulUndeployerWorkItem may store it from another path.
	 */
	private final AtomicReference<WorkItem> gracefulUndeployerWorkItem = new AtomicReference<>();
	/**
	 * Null until setContext runs; some methods check for null, but many dereference it directly
	 * and so may only be called after the container has created the context.
	 */
	private Context context;

	/**
	 * Set by fillBasicInfo and again by setContext; undeployInternal uses it as the key for
	 * undeployContext.
	 */
	private String contextName;
	/**
	 * context-root read from application.xml by processSpecificPreparation; it is the second
	 * choice when fillBasicInfo picks the context path.
	 */
	private String contextRoot;
	/**
	 * Raw Class-Path attribute of the module manifest, filled by fillBasicInfo; stays null without
	 * a manifest or without that attribute.
	 */
	private String manifestClassPaths;
	/**
	 * Created by prepareGracefulUndeployer for the old context during graceful redeploy; doStart
	 * reads the old deployer from it, and postStart schedules it and then clears it.
	 */
	private WebModuleGracefulUndeployer gracefulUndeployer;
	/**
	 * hasBeansXml computes its answer once and caches it in these two flags.
	 */
	private boolean hasBeansXmlChecked;
	private boolean hasBeansXml;

	/**
	 * @param j2eeDeployedObject module mbean
	 */
	public WebModuleDeployer(J2EEDeployedObject j2eeDeployedObject) {
		super(j2eeDeployedObject);
	}

	/**
	 * First distribution phase; every failure other than a JeusDeploymentException is wrapped with
	 * the module name attached, and targetModuleID is built only after the whole try block
	 * succeeds.
	 */
	public void distribute1() throws JeusDeploymentException {
		// Set before any step runs, so it stays true even if a later step throws.
		isDeployed = true;
		// Popped in the finally block, so the previous deployment context comes back on both
		// success and failure.
		pushDeploymentContext();
		try {
			String extractedDirPath = deploymentRootArchive.getArchiveUri();

			// Keeps a policy that was already assigned and creates an empty one only when none
			// exists.
			if (appPolicy == null) {
				appPolicy = new Policy();
			}

			// A standalone module gets its own application naming environment; a module inside an
			// EAR reuses the EAR's manager, so all modules of the application share it.
			if (getEARDeployer() == null) {
				NamingEnvironment appNamingEnvironment = new NamingEnvironment();
				appNamingEnvManager = new ApplicationNamingEnvManager(appNamingEnvironment);
				setAppNamingEnvManager(appNamingEnvManager);
			} else {
				appNamingEnvManager = eARDeployer.getAppNamingEnvManager();
			}

			if (logger.isLoggable(JeusMessage_WebContainer0._1502_LEVEL)) {
				logger.log(JeusMessage_WebContainer0._1502_LEVEL, JeusMessage_WebContainer0._1502, extractedDirPath, moduleUri);
			}

			// Applied before fillBasicInfo, which passes the same applier on to
			// loadWebDescriptors.
			if (deploymentPlanApplier != null) {
				deploymentPlanApplier.apply();
			}

			WebContainerManager manager = WebContainer.getInstance().getContainerManager();
			ContextDescriptor ctxDesc = fillBasicInfo(manager, extractedDirPath, null, contextRoot);

			// A graceful redeploy goes through redeployContextGracefully so the old context can
			// keep running; otherwise the context is deployed normally.
			if (getDeploymentContext().isGracefulRedeploymentProgressing()) {
				manager.redeployContextGracefully(ctxDesc, appPolicy, applicationClassLoader, this);
			} else {
				manager.deployContext(ctxDesc, appPolicy, applicationClassLoader, this);
			}

			String subjectMapId;
			// Inside an EAR the servlet subjects are filed under the EAR's policy id, so all web
			// modules of one application share a subject map.
			if (isBelongToEAR()) {
				subjectMapId = getEARDeployer().getPolicyIdForServlet();
			} else {
				subjectMapId = getPolicyIdForServlet();
			}

			ServletSecurity.addServletSubjectsToApp(securityDomainName, subjectMapId, extractedDirPath + File.separator + "WEB-INF");

			// Only a standalone module adds its policy here; a module inside an EAR adds none in
			// this method.
			if (!isBelongToEAR()) {
				assert appPolicy != null;
				ApplicationSecurity.addPolicy(appPolicy, securityDomainName, null, getApplicationIndex());
			}
		} catch (Exception e) {
			// Rethrown unchanged so its own message and module information are preserved; other
			// exceptions are wrapped below.
			if (e instanceof JeusDeploymentException) {
				throw (JeusDeploymentException) e;
			}
			JeusDeploymentException dex = new JeusDeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1500), e);
			dex.setModuleName(getModuleName());
			throw dex;
		} finally {
			popDeploymentContext();
		}

		targetModuleID = new TargetModuleIDImpl(j2EEDeployedObject.getObjectName(), Server.getMBeanInstance().getTarget(),
				applicationDeploymentDescription.getApplicationId(), getModuleType());
	}

	/**
	 * Does nothing when no context exists. The batch thread pool defined in the web module's own
	 * descriptor wins over the EAR's; a standalone module without one ends up with null. A batch
	 * executor is created only when the archive contains batch job XML.
	 */
	protected void preDistribute2() throws StartingException {
		if (context != null) {
			context.preDistribute2();

			DedicatedPoolType earThreadPoolType = eARDeployer != null ? eARDeployer.getBatchThreadPoolType() : null;
			DedicatedPoolType webThreadPoolType = context.getJeusWebDD().getBatchThreadPool();
			threadPoolType = webThreadPoolType != null ? webThreadPoolType : earThreadPoolType;

			if (JeusBatchHelper.containsJBatchXML(deploymentRootArchive)) {
				batchExecutorService = JeusBatchHelper.createBatchExecutorService(threadPoolType, getUniqueModuleName(), this);
			}
		}
	}

	/**
	 * Only a standalone CDI web module starts a Weld container here. Startup runs inside the web
	 * application's loader context, which the finally block switches back, and the resulting bean
	 * manager for this module's archive is published as a context attribute.
	 */
	public void startWeldBootstrap() {
		if (isCDIApplication() && !isBelongToEAR()) {
			WebAppContextSwitch.preContextSwitch((ContextLoader) getClassLoader());
			try {
				weldBootstrap = WeldContainer.startCDIContainer(applicationID, getCDIArchiveInfo(), getClassLoader(), this, getEmbeddedEJBModuleDeployer(),
						getInternalUniqueName());
				context.setAttribute(BEAN_MANAGER_ATTRIBUTE_NAME, weldBootstrap.getManager(getBeanDeploymentArchive()));
			} finally {
				WebAppContextSwitch.postContextSwitch();
			}
		}
	}

	protected void postDistribute2() throws StartingException {
		// compareAndSet lets exactly one caller through, even if the phase is entered twice.
		if (context != null && distributed.compareAndSet(false, true)) {
			context.postDistribute2();
		}
	}

	/**
	 * Starts the embedded EJB module first, inside its own deployment context. It then hands MBean
	 * references over from an older deployment: either the old deployer from this module's own
	 * graceful undeployer, or, for an EAR redeploy, the old EAR's deployer for the same module
	 * URI. In both cases the representative module MBean is pointed at this deployment, and the
	 * old representative servlet MBean map is passed to the new servlet manager.
	 */
	public void doStart() {
		EJBModuleDeployer embeddedEJBModuleDeployer = getEmbeddedEJBModuleDeployer();
		if (embeddedEJBModuleDeployer != null) {
			embeddedEJBModuleDeployer.pushDeploymentContext();
			try {
				embeddedEJBModuleDeployer.doStart();
			} finally {
				embeddedEJBModuleDeployer.popDeploymentContext();
			}
		}
		if (gracefulUndeployer != null) {
			changeRepresentativeMBeanReference(getJ2EEDeployedObject());
			ServletManager servletManagerOfOldApp = ((WebModuleDeployer) gracefulUndeployer.getOldDeployer()).getContext().getServletManager();
			Map<String, ServletInternalDelegate> representativeServletMBeansFromOld = servletManagerOfOldApp.getRepresentativeServletMBeans();
			if (representativeServletMBeansFromOld != null) {
				getContext().getServletManager().updateAllRepresentiveServletMBeans(representativeServletMBeansFromOld);
			}
		} else {
			EARDeployer earDeployter = getEARDeployer();
			if (earDeployter != null) {
				GracefulUndeployer earGracefulUndeployer = getEARDeployer().getGracefulUndeployer();
				if (earGracefulUndeployer != null) {
					EARDeployer oldEARDeployer = (EARDeployer) (Object) earGracefulUndeployer.getOldDeployer();
					if (oldEARDeployer != null) {
						// Looking up by moduleUri finds the same WAR inside the old application;
						// it is null when the old EAR did not have it.
						WebModuleDeployer oldWebModuleDeployer = (WebModuleDeployer) oldEARDeployer.getModuleDeployer(moduleUri);
						if (oldWebModuleDeployer != null) {
							changeRepresentativeMBeanReference(getJ2EEDeployedObject());
							ServletManager servletManagerOfOldApp = oldWebModuleDeployer.getContext().getServletManager();
							Map<String, ServletInternalDelegate> representativeServletMBeansFromOld = servletManagerOfOldApp.getRepresentativeServletMBeans();
							if (representativeServletMBeansFromOld != null) {
								getContext().getServletManager().updateAllRepresentiveServletMBeans(representativeServletMBeansFromOld);
							}
						}
					}
				}
			}
		}

		if (logger.isLoggable(JeusMessage_WebContainer2._3484_LEVEL)) {
			logger.log(JeusMessage_WebContainer2._3484_LEVEL, JeusMessage_WebContainer2._3484, context);
		}
	}

	/**
	 * Runs after the new module has started. It tells the virtual host to start the gracefully
	 * distributed context at its path, marks the old deployer RETIRING, schedules the undeployer
	 * on the deploy pool and stores the task on both deployers so either one's undeploy can cancel
	 * it. Clearing the field keeps a later start from scheduling it again.
	 */
	protected void postStart() {
		if (gracefulRedeploymentInformation.isGracefulRedeploymentSupported()) {
			VirtualHost virtualHost = context.getVirtualHost();
			virtualHost.startGracefullyDistributedContext(context.getContextDescriptor().getContextPath());
		}

		/* start gracefully undeployer after starting new webmodule */
		if (gracefulUndeployer != null) {
			AbstractDeployer oldDeployer = gracefulUndeployer.getOldDeployer();
			oldDeployer.setState(ApplicationState.RETIRING);

			WorkItem workItem = deployPool.schedule(gracefulUndeployer);
			setGracefulUndeployerWorkItem(workItem);
			oldDeployer.setGracefulUndeployerWorkItem(workItem);

			gracefulUndeployer.notifyReady();
			gracefulUndeployer = null;
		}
	}

	/**
	 * The representative MBean is used as a WebModuleInternalDelegate; this retargets it at the
	 * given real module MBean. Without a representative MBean nothing happens.
	 */
	protected void changeRepresentativeMBeanReference(J2EEDeployedObjectMBean realMBeanRef) {
		if (representativeMBean != null) {
			((WebModuleInternalDelegate) representativeMBean).setRealMBeanReference((WebModuleInternal) realMBeanRef);
		}
	}

	/**
	 * Servlet-level references are rolled back only when a representative module MBean exists.
	 */
	protected void rollbackComponentRepresentativeMBeanReferences() {
		if (representativeMBean != null) {
			context.getServletManager().rollbackComponentRepresentativeMBeanReferences();
		}
	}

	protected void preStop() {
	}

	@Override
	protected void postStop() throws Exception {
		// The parent's stop work runs first; only then is the stop logged for this context.
		super.postStop();
		if (logger.isLoggable(JeusMessage_WebContainer2._3485_LEVEL)) {
			logger.log(JeusMessage_WebContainer2._3485_LEVEL, JeusMessage_WebContainer2._3485, context);
		}
	}

	/**
	 * Cancels any pending graceful-undeployer task, then asks the container manager to undeploy
	 * the context within the given graceful time. Servlet subjects are removed in a finally block,
	 * so they are cleared even when undeployContext throws. Without a context, only the cancel
	 * step runs.
	 */
	protected void undeployInternal(long gracefulTimeMillis) throws Exception {
		if (logger.isLoggable(JeusMessage_WebContainer0._1501_LEVEL)) {
			logger.log(JeusMessage_WebContainer0._1501_LEVEL, JeusMessage_WebContainer0._1501, contextName);
		}

		// getAndSet(null) hands the task to one caller only, so it is cancelled at most once.
		WorkItem workItem = this.gracefulUndeployerWorkItem.getAndSet(null);
		if (workItem != null) {
			workItem.cancel();
		}

		if (context != null) {
			try {
				WebContainerManager manager = WebContainer.getInstance().getContainerManager();
				manager.undeployContext(contextName, context.getMappedApplicationIndex(), gracefulTimeMillis);
			} finally {
				ServletSecurity.removeServletSubjectsFromApp(securityDomainName, getModuleName());
			}

			if (logger.isLoggable(JeusMessage_WebContainer0._1504_LEVEL)) {
				StringBuilder builder = new StringBuilder(contextName);
				// Application time and index are added to the log line only when the context was
				// mapped to an application index.
				if (context.getMappedApplicationIndex() != null) {
					builder.append(", ").append(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1511)).append("=").append(context.getWebModuleDeployer().getApplicationTime());
					builder.append(", ").append(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1512)).append("=").append(context.getMappedApplicationIndex());
				}
				logger.log(JeusMessage_WebContainer0._1504_LEVEL, JeusMessage_WebContainer0._1504, builder.toString());
			}
		}
	}

	@Override
	public JeusModuleType getModuleType() {
		return JeusModuleType.WAR;
	}

	public ClassLoader getClassLoader() {
		// Null until setContext has run, so callers must expect null before deployment.
		return context == null ? null : context.getContextLoader();
	}

	public NamingEnvironment getNamingEnvironment() {
		return context.getNamingEnvManager().getNamingEnvironment();
	}

	public List<String> getRequestInfo() {
		return context.getServletManager().getRequestServletUrl();
	}

	/**
	 * Reads the standard web.xml and the runtime descriptor under modulePath as strings and stores
	 * them as the module's descriptor text and deployment plan.
	 */
	public void setDeploymentPlanWithXML(String modulePath) throws IOException {
		DeploymentDescriptorFile standardDD = new WebDeploymentDescriptorFile();
		ConfigurationDeploymentDescriptorFile jeusDD = new WebRuntimeDDFile(null);
		setJ2EEDDString(standardDD.getDescriptorString(modulePath));
		setJeusDeploymentPlan(jeusDD.getDescriptorString(modulePath));
	}

	@Override
	public EJBModuleDeployer getEmbeddedEJBModuleDeployer() {
		return context.getEmbeddedEjbModuleDeployer();
	}

	/**
	 * Returns null when the module has no embedded EJB module; otherwise the embedded deployer
	 * answers.
	 */
	protected String getBeanJndiName(String beanName, String beanInterface, Boolean isRemote) {
		if (getEmbeddedEJBModuleDeployer() != null) {
			return getEmbeddedEJBModuleDeployer().getBeanJndiName(beanName, beanInterface, isRemote);
		} else {
			return null;
		}
	}

	// Collect persistence units from WEB-INF/classes and the JARs in WEB-INF/lib
	public void initPersistenceUnits() throws DeploymentException {
		Persistence puDescriptor = null;

		/**
		 * 1. Search persistence.xml from WEB-INF/classes/META-INF.
		 */
		AbstractArchive classesArchive = null;
		try {
			// Only WEB-INF/classes is checked for a descriptor in this first pass, and its units
			// are registered under that URI.
			if (deploymentRootArchive.contains("WEB-INF/classes")) {
				classesArchive = deploymentRootArchive.getEmbeddedArchive("WEB-INF/classes");
				puDescriptor = getPersistenceDescriptor(classesArchive);

				if (puDescriptor != null) {
					if (logger.isLoggable(JeusMessage_JMX.JMX_133_LEVEL)) {
						logger.log(JeusMessage_JMX.JMX_133_LEVEL, JeusMessage_JMX.JMX_133, "WEB-INF/classes");
					}
					addPersistenceUnits("WEB-INF/classes", puDescriptor);
				}
			}
		} catch (IOException ex) {
			throw new DeploymentException(ex);
		} finally {
			// Close errors are swallowed so they cannot hide the result or an earlier exception.
			if (classesArchive != null) {
				try {
					classesArchive.close();
				} catch (IOException ex) {
				}
			}
		}

		/**
		 * 2. Search persistence.xml from lib/*.jar/META-INF.
		 */
		FileArchive libArchive = null;
		try {
			if (deploymentRootArchive.contains(DescriptorConstants.WEB_INF_LIB_DIR)) {
				// Cast to FileArchive because the jar names come from listing its directory on
				// disk.
				libArchive = (FileArchive) deploymentRootArchive.getEmbeddedArchive(DescriptorConstants.WEB_INF_LIB_DIR);
				File f = libArchive.getFile();
				for (String entry : f.list()) {
					// Only entries ending in .jar are searched; each opened jar is closed in
					// finally whether or not it held a descriptor.
					if (entry.endsWith(".jar")) {
						AbstractArchive jarArchive = libArchive.getEmbeddedArchive(entry);
						try {
							puDescriptor = getPersistenceDescriptor(jarArchive);
							if (puDescriptor != null) {
								// Units found in a jar are registered under the lib directory
								// constant, the platform file separator and the jar name.
								String uri = DescriptorConstants.WEB_INF_LIB_DIR + File.separator + entry;

								if (logger.isLoggable(JeusMessage_JMX.JMX_133_LEVEL)) {
									logger.log(JeusMessage_JMX.JMX_133_LEVEL, JeusMessage_JMX.JMX_133, uri);
								}
								addPersistenceUnits(uri, puDescriptor);
							}
						} finally {
							jarArchive.close();
						}
					}
				}
				libArchive.close();
			}
		} catch (IOException ex) {
			// IOExceptions from either pass become a DeploymentException, so loadPersistenceUnits
			// is not reached after a failure.
			throw new DeploymentException(ex);
		} finally {
			if (libArchive != null) {
				try {
					libArchive.close();
				} catch (IOException ex) {
				}
			}
		}

		// After scanning all archives, load persistence units.
		loadPersistenceUnits();
	}

	public String getManifestClassPaths() {
		return manifestClassPaths;
	}

	/** The archives the module manifest's Class-Path names, for the class loader and the annotation scan. */
	public List<AbstractArchive> getManifestClassPathArchives() throws IOException {
		List<AbstractArchive> archives = new ArrayList<>();
		if (manifestClassPaths != null) {
			// Each Class-Path entry is resolved against the EAR root when the module sits in an
			// EAR, otherwise against the module's own root; unresolved entries are dropped, and a
			// missing attribute yields an empty list.
			List<String> pathList = StringUtil.parseAttributeInManifest(manifestClassPaths);
			for (String path : pathList) {
				AbstractArchive abstractArchive = null;
				if (isBelongToEAR()) {
					abstractArchive = getEARDeployer().getDeploymentRootArchive().getEmbeddedArchive(path);
				} else {
					abstractArchive = getDeploymentRootArchive().getEmbeddedArchive(path);
				}
				if (abstractArchive != null) {
					archives.add(abstractArchive);
				}
			}
		}
		return archives;
	}

	public BeanDeploymentArchive getBeanDeploymentArchive() {
		return context.getBeanDeploymentArchive();
	}

	public void setBeanDeploymentArchive(BeanDeploymentArchive bda) {
		context.setBeanDeploymentArchive(bda);
	}

	protected void processSpecificPreparation() {
		// Relies on the deployment pipeline having pushed a context that holds the application
		// descriptor under the ApplicationType class name.
		DeploymentContext deploymentContext = DeploymentContext.currentContext();
		assert deploymentContext != null;

		ApplicationType applicationDescriptor = (ApplicationType) deploymentContext.getContextData("jeus.xml.binding.j2ee.ApplicationType");

		List<ModuleType> moduleTypeList = applicationDescriptor.getModule();

		for (ModuleType moduleType : moduleTypeList) {
			WebType web = moduleType.getWeb();
			// The first web module whose web-uri equals this module's URI decides; its
			// context-root is taken only when both the element and its value are non-null.
			if (web != null && web.getWebUri().getValue().equals(getModuleUri())) {
				if (web.getContextRoot() != null) {
					if (web.getContextRoot().getValue() != null)
						contextRoot = web.getContextRoot().getValue();
				}
				break;
			}
		}
	}

	public boolean isRetiringModuleServicable(HttpServletRequestImpl requestImpl) {
		ApplicationState currentState = getState();
		// RETIRING counts as serviceable, so an old module that is being replaced can still take
		// requests during graceful redeploy.
		if ((currentState == ApplicationState.RUNNING) || (currentState == ApplicationState.RETIRING)) {
			return true;
		} else {
			return false;
		}
	}

	protected boolean isUndeployable() {
		// With no context there is nothing to wait for, so the module counts as undeployable.
		if (context == null) {
			return true;
		}
		return context.isUndeployable();
	}

	public boolean isOldUndeployable() {
		return isOldUndeployable(null);
	}

	/**
	 * Returns false while the context is not undeployable or while the graceful-redeploy session
	 * listener still counts live sessions; in the second case sessionExists[0] is set to true so
	 * the caller can tell the two apart. The array may be null.
	 */
	public boolean isOldUndeployable(boolean[] sessionExists) {
		if (context.isUndeployable()) {
			AbstractGracefulRedeploymentHttpSessionListener gracefulRedeploymentHttpSessionListener = getGracefulRedeploymentHttpSessionListener();
			if (gracefulRedeploymentHttpSessionListener.getCurrentSessionCount() > 0) {
				if (sessionExists != null) {
					sessionExists[0] = true;
				}
				return false;
			}

			return true;
		} else {
			return false;
		}
	}

	protected void setGracefulUndeployerRef(GracefulUndeployer gracefulUndeployer) {
		// Silently ignored before a context exists.
		if (context == null) {
			return;
		}
		context.setGracefulUndeployerRef(gracefulUndeployer);
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Also records the context name and passes the context to the module MBean; a null context
	 * throws here.
	 */
	public void setContext(Context context) {
		this.context = context;
		this.contextName = context.getContextName();
		((WebModuleInternal) this.j2EEDeployedObject).setContext(context);
	}

	/**
	 * Builds the ContextDescriptor from the extracted WAR using the first target virtual host's
	 * descriptor, names it with the unique module name and picks the context path. As a side
	 * effect it stores the manifest Class-Path in manifestClassPaths.
	 */
	private ContextDescriptor fillBasicInfo(WebContainerManager manager, String extractedDirPath, String jeusDDPath, String contextRoot)
			throws Exception {
		WarFile warFile = new WarFile(extractedDirPath, jeusDDPath);

		String targetVirtualHostName = getApplicationDeploymentDescription().getVirtualHostName();
		List<VirtualHostDescriptor> targetVirtualHostDescritors = manager.getTargetVirtualHostDescritors(targetVirtualHostName);
		// Only the first descriptor is used even when the virtual host name matches several.
		assert !targetVirtualHostDescritors.isEmpty();

		ContextDescriptor contextDescriptor = warFile.loadWebDescriptors(targetVirtualHostDescritors.get(0), deploymentPlanApplier);
		contextDescriptor.setContextName(getUniqueModuleName());
		contextDescriptor.setDocumentBase(extractedDirPath);
		contextName = contextDescriptor.getContextName();

		WebDeploymentDescriptorFile file = new WebDeploymentDescriptorFile(); // DD File object is used just for JAXB unmarshal tool
		FileInputStream fileInputStream = null;
		WebAppDescriptor webAppDescriptor = new WebAppDescriptor();
		try {
			fileInputStream = new FileInputStream(warFile.getWebXmlPath());
			WebAppType webApp = (WebAppType) file.getDeploymentDescriptor(fileInputStream);
			WebXmlJaxbHelper.configureWeb(webApp, webAppDescriptor);
		} catch (Exception e) {
			// ignored; the default context path is then simply not taken from web.xml
		} finally {
			IOUtil.closeSilently(fileInputStream);
		}

		// Priority: the deployment description's path, then application.xml context-root, then the
		// descriptor's own path, then web.xml's default context path, and finally the module name.
		String contextPath = null;
		if (applicationDeploymentDescription.getContextPath() != null) {
			contextPath = applicationDeploymentDescription.getContextPath();
		} else if (contextRoot != null) {
			contextPath = contextRoot;
		} else if (contextDescriptor.getContextPath() != null) {
			contextPath = contextDescriptor.getContextPath();
		} else if (webAppDescriptor.getDefaultContextPath() != null) {
			contextPath = webAppDescriptor.getDefaultContextPath();
		} else {
			contextPath = getModuleName();
		}

		// Example: "shop/" becomes "/shop/" and then "/shop"; "/" is left as is.
		if (!contextPath.startsWith("/")) {
			contextPath = "/" + contextPath;
		}
		if (!contextPath.equals("/") && contextPath.endsWith("/")) {
			contextPath = contextPath.substring(0, contextPath.length() - 1);// remove '/'
		}

		contextPath = contextPath.trim();
		contextDescriptor.setContextPath(contextPath);

		// The deployment description can only force this flag on; otherwise the descriptor's own
		// value stays.
		contextDescriptor.setNodeJavaContext(applicationDeploymentDescription.isNodeJavaContext() ? true : contextDescriptor.isNodeJavaContext());

		FileArchive fileArchive = new FileArchive(extractedDirPath);
		Manifest manifest = fileArchive.getManifest();
		// Without a manifest, manifestClassPaths keeps its previous value.
		if (manifest != null) {
			Attributes attribs = manifest.getMainAttributes();
			manifestClassPaths = attribs.getValue(Attributes.Name.CLASS_PATH);
		}

		return contextDescriptor;
	}

	public void prepareGracefulUndeployer(Context oldContext) {
		// The old context is given the configured old-application undeployment timeout.
		gracefulUndeployer = new WebModuleGracefulUndeployer(oldContext, applicationDeploymentDescription.getOldApplicationUndeploymentTimeout());
	}

	@Override
	public void setGracefulUndeployerWorkItem(WorkItem gracefulUndeployerWorkItem) {
		// Stored so that undeployInternal can later cancel the task.
		this.gracefulUndeployerWorkItem.set(gracefulUndeployerWorkItem);
	}

	/**
	 * Beans.xml may sit in WEB-INF or in WEB-INF/classes/META-INF. Having both throws and leaves
	 * the cache unset, so every later call throws again; otherwise the result is true when either
	 * exists and is cached.
	 */
	public boolean hasBeansXml() throws DeploymentException, IOException {
		if (!hasBeansXmlChecked) {
			boolean exist1 = deploymentRootArchive.contains("WEB-INF/beans.xml");
			boolean exist2 = deploymentRootArchive.contains("WEB-INF/classes/META-INF/beans.xml");
			if (exist1 && exist2) {
				throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1506, new Object[] { "WEB-INF/beans.xml",
						"WEB-INF/classes/META-INF/beans.xml" }));
			} else {
				hasBeansXml = exist1 || exist2;
				hasBeansXmlChecked = true;
			}
		}

		return hasBeansXml;
	}

	public void extractMetainfResourcesToGeneratedDirectory(InputJarArchive jarArchive, List<FileArchive> metainfResourcesArchiveList) throws IOException {
		File generationDirectory = getGenerationDirectory();

		String fileNameFromPath = FileNameUtils.getFileNameFromPath(jarArchive.getArchiveUri());
		// Target is the lib directory constant, the platform separator, the jar's
		// extract-directory name and "__", resolved under the generation directory.
		String childPath = DescriptorConstants.WEB_INF_LIB_DIR + File.separator + FileNameUtils.getExtractDirName(fileNameFromPath)
				+ "__";

		File targetDirFile = new File(generationDirectory, childPath);

		// An existing directory is reused; if it cannot be created, the failure is logged and the
		// jar contributes nothing to the list.
		if (!targetDirFile.exists()) {
			if (!targetDirFile.mkdirs()) {
				if (logger.isLoggable(JeusMessage_WebContainer0._1505_LEVEL)) {
					logger.log(JeusMessage_WebContainer0._1505_LEVEL, JeusMessage_WebContainer0._1505, targetDirFile, jarArchive);
				}

				return;
			}
		}

		// Extracts only the entries that MetainfResourceFilter accepts, then adds an archive
		// rooted at the META-INF/resources subdirectory.
		ZipUtility.expressZipFile(new File(jarArchive.getArchiveUri()), targetDirFile, new MetainfResourceFilter());

		File metainfResourceDirFile = new File(targetDirFile, DescriptorConstants.META_INF_RESOURCES);

		FileArchive fileArchive = FileArchiveFactory.createArchiveStatic(metainfResourceDirFile.getPath());

		metainfResourcesArchiveList.add(fileArchive);
	}

	public FileArchive getEJBGeneratedClassesDirArchive() throws IOException {
		// Created once and cached in the inherited field: the "classes" archive under
		// "__embedded_ejb" in the generation directory.
		if (ejbGeneratedClassesDirArchive == null) {
			File embeddedEJBGenDirectory = new File(getGenerationDirectory(), "__embedded_ejb");
			FileArchive genArchive = FileArchiveFactory.createArchiveStatic(embeddedEJBGenDirectory.getAbsolutePath());
			ejbGeneratedClassesDirArchive = (FileArchive) genArchive.getEmbeddedArchive("classes");
		}
		return ejbGeneratedClassesDirArchive;
	}

	public ManagedBeanManager prepareManagedBeanManager(ClassLoader classLoader) {
		// Later calls return the first manager and ignore their classLoader argument.
		if (managedBeanManager != null) {
			return managedBeanManager;
		}

		managedBeanManager = new ManagedBeanManager(getModuleNamingEnvironment(), deploymentRootArchive, classLoader);

		return managedBeanManager;
	}

	protected void createDeploymentPlanApplier(AbstractDeployer deployer) {
		this.deploymentPlanApplier = new WebModuleDeploymentPlanApplier(deployer);
	}

	public void registerGracefulUndeployerToHttpSessionListener(GracefulUndeployer gracefulUndeployer) {
		// Passes the undeployer to the context's graceful-redeploy session listener.
		WebModuleGracefulRedeploymentHttpSessionListener gracefulRedeployHttpSessionEventListener = context.getListenerManager()
				.getGracefulRedeployHttpSessionEventListener();

		gracefulRedeployHttpSessionEventListener.setGracefulUndeployer(gracefulUndeployer);
	}

	public AbstractGracefulRedeploymentHttpSessionListener getGracefulRedeploymentHttpSessionListener() {
		return context.getListenerManager().getGracefulRedeployHttpSessionEventListener();
	}

	/**
	 * Reads the library references from the module's runtime descriptor, refreshes the shared
	 * library manager only when there is at least one, and appends an opened archive for every
	 * class path entry. With a security manager, permissions are added to each archive; jar
	 * archives also have their class path and extension list followed. A null entry list is
	 * skipped, while an I/O error or a missing library aborts with JeusDeploymentException.
	 */
	public void processSharedLibraries(List<AbstractArchive> classpathArchiveList, PermissionCollection permissionCollection) throws JeusDeploymentException {
		// user defined libraries
		List<LibraryRef> libraryRefList = new ArrayList<>();

		if (context.getJeusWebDD() != null) {
			for (LibraryRefType r : (context.getJeusWebDD()).getLibraryRef()) {
				libraryRefList.add(new SharedLibraryRef(r));
			}
		}

		SharedLibraryManager libraryManager = SharedLibraryManager.getInstance();

		if (libraryRefList.size() > 0) {
			libraryManager.refresh();
		}

		for (LibraryRef libraryRef : libraryRefList) {
			try {
				List<ClassPathEntry> entries = libraryManager.getClassPathEntries(libraryRef);

				if (entries == null) {
					continue;
				}

				for (ClassPathEntry path : entries) {
					try {
						AbstractArchive archive = path.openArchive();
						if (System.getSecurityManager() != null) {
							archive.addPermissions(permissionCollection);
						}
						classpathArchiveList.add(archive);

						if (archive instanceof InputJarArchive) {
							ClassPathProcessor.processClassPath(archive, classpathArchiveList, permissionCollection, null);
							ClassPathProcessor.processExtensionList(archive, classpathArchiveList, permissionCollection);
						}
					} catch (IOException e) {
						throw new JeusDeploymentException(e.getMessage(), e);
					}
				}
			} catch (LibraryNotFoundException ex) {
				throw new JeusDeploymentException(ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Accepts a file whose path starts with the META-INF resources constant, so extraction keeps
	 * only that subtree.
	 */
	private class MetainfResourceFilter implements FileFilter {
		@Override
		public boolean accept(File pathname) {
			String path = pathname.getPath();
			return path.startsWith(DescriptorConstants.META_INF_RESOURCES);
		}
	}
}
