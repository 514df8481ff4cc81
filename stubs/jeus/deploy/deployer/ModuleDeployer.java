// Stand-in for the host's module deployer: holds a deployed module and drives its lifecycle (distribute, start, stop, undeploy) through the hooks a module type implements.
package jeus.deploy.deployer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.PermissionCollection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.enterprise.inject.spi.BeanManager;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.transform.stream.StreamSource;

import org.jboss.weld.bootstrap.api.Bootstrap;
import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;

import jeus.cdi.util.CDIArchiveInfo;
import jeus.container.managedbean.ManagedBeanInfo;
import jeus.container.managedbean.ManagedBeanManager;
import jeus.container.namingenv.NamingEnvironment;
import jeus.deploy.JeusDeploymentException;
import jeus.deploy.TargetModuleIDImpl;
import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.GracefulRedeploymentInformation;
import jeus.deploy.deployer.description.ModuleDeploymentDescription;
import jeus.deploy.deployer.description.type.ClassLoading;
import jeus.deploy.deployer.description.type.JeusModuleType;
import jeus.deploy.deployer.state.ApplicationState;
import jeus.deploy.io.DescriptorConstants;
import jeus.deploy.plan.DeploymentPlanApplier;
import jeus.management.j2ee.DeploymentException;
import jeus.management.j2ee.J2EEDeployedObject;
import jeus.management.j2ee.J2EEManagedObjectSupport;
import jeus.security.base.Policy;
import jeus.xml.binding.j2ee.Persistence;
import jeus.xml.binding.jeusDD.DedicatedPoolType;

public abstract class ModuleDeployer extends AbstractDeployer {
	protected final J2EEDeployedObject j2EEDeployedObject;
	protected J2EEManagedObjectSupport representativeMBean;
	protected EARDeployer eARDeployer;
	protected String moduleUri;
	protected String moduleName;
	protected String securityDomainName;
	protected FileArchive deploymentRootArchive;
	protected DeploymentPlanApplier deploymentPlanApplier;
	/** Parent loader of the module's loader (the EAR's), or null for the server's. */
	protected ClassLoader applicationClassLoader;
	protected Policy appPolicy;
	protected TargetModuleIDImpl targetModuleID;
	/** Set once distribution has begun: from then on an undeployment has things to remove. */
	protected boolean isDeployed;
	protected DedicatedPoolType threadPoolType;
	protected ExecutorService batchExecutorService;
	protected Bootstrap weldBootstrap;
	protected FileArchive ejbGeneratedClassesDirArchive;
	protected ManagedBeanManager managedBeanManager;
	protected NamingEnvironment moduleNamingEnvironment;
	/** What the CDI scan found in the module, or null when it is no CDI application. */
	public CDIArchiveInfo cdiArchiveInfo;
	private final Map<String, Persistence> persistenceUnits = new LinkedHashMap<>();

	protected ModuleDeployer(J2EEDeployedObject j2EEDeployedObject) {
		this.j2EEDeployedObject = j2EEDeployedObject;
		if (j2EEDeployedObject != null) {
			j2EEDeployedObject.setDeployer(this);
		}
	}

	public void initialize(ApplicationDeploymentDescription application, ModuleDeploymentDescription module,
			GracefulRedeploymentInformation graceful) {
		this.applicationDeploymentDescription = application;
		this.applicationID = application.getApplicationId();
		this.securityDomainName = application.getSecurityDomainName();
		if (module != null) {
			this.eARDeployer = module.getEARDeployer();
			this.moduleUri = module.getModuleUri();
			this.moduleName = module.getModuleName();
		}
		if (graceful != null) {
			this.gracefulRedeploymentInformation = graceful;
		}
	}

	// ---- lifecycle

	/** Makes the module ready to serve; on failure whatever was set up is removed again. */
	public synchronized void distribute() throws Exception {
		state = ApplicationState.DISTRIBUTING;
		pushDeploymentContext();
		try {
			if (isBelongToEAR()) {
				processSpecificPreparation();
			}
			createDeploymentPlanApplier(this);
			distribute1();
			preDistribute2();
			postDistribute2();
			state = ApplicationState.DISTRIBUTED;
		} catch (Exception e) {
			state = ApplicationState.FAILED;
			if (isDeployed) {
				try {
					undeployInternal(0);
				} catch (Exception cleanup) {
					e.addSuppressed(cleanup);
				}
				isDeployed = false;
			}
			throw e;
		} finally {
			popDeploymentContext();
		}
	}

	/** Starts serving a distributed module. */
	public synchronized void start() throws Exception {
		if (state != ApplicationState.DISTRIBUTED) {
			throw new JeusDeploymentException(getModuleName() + " is " + state);
		}
		pushDeploymentContext();
		try {
			doStart();
			state = ApplicationState.RUNNING;
			postStart();
		} catch (Exception e) {
			state = ApplicationState.DISTRIBUTED;
			throw e;
		} finally {
			popDeploymentContext();
		}
	}

	/** Stops serving; the module stays distributed and can be started again. */
	public synchronized void stop() throws Exception {
		if (!ApplicationState.isServiceProvidable(state)) {
			return;
		}
		pushDeploymentContext();
		try {
			preStop();
			postStop();
		} finally {
			popDeploymentContext();
		}
	}

	/** Removes the module, waiting up to the given time for requests in progress. */
	public synchronized void undeploy(long gracefulTimeMillis) throws Exception {
		if (state == ApplicationState.UNDEPLOYING) {
			return;
		}
		state = ApplicationState.UNDEPLOYING;
		pushDeploymentContext();
		try {
			if (isDeployed) {
				undeployInternal(gracefulTimeMillis);
			}
		} finally {
			isDeployed = false;
			if (batchExecutorService != null) {
				batchExecutorService.shutdownNow();
			}
			popDeploymentContext();
			state = ApplicationState.INSTALLED;
		}
	}

	public abstract void distribute1() throws JeusDeploymentException;

	protected abstract void preDistribute2() throws Exception;

	protected abstract void postDistribute2() throws Exception;

	public abstract void doStart() throws Exception;

	protected abstract void postStart() throws Exception;

	protected abstract void preStop() throws Exception;

	protected void postStop() throws Exception {
		state = ApplicationState.DISTRIBUTED;
	}

	protected abstract void undeployInternal(long gracefulTimeMillis) throws Exception;

	protected abstract void createDeploymentPlanApplier(AbstractDeployer deployer);

	/** Takes what the module needs from the EAR's descriptors. */
	protected abstract void processSpecificPreparation();

	public abstract JeusModuleType getModuleType();

	// ---- graceful redeployment of this module as the old version

	/** Whether the old version can go: nothing in progress and (for sessionExists[0]) no session left. */
	public abstract boolean isOldUndeployable(boolean[] sessionExists);

	protected abstract void setGracefulUndeployerRef(GracefulUndeployer gracefulUndeployer);

	public abstract void registerGracefulUndeployerToHttpSessionListener(GracefulUndeployer gracefulUndeployer);

	// ---- what the module is

	public J2EEDeployedObject getJ2EEDeployedObject() {
		return j2EEDeployedObject;
	}

	public J2EEManagedObjectSupport getRepresentativeMBean() {
		return representativeMBean;
	}

	public EARDeployer getEARDeployer() {
		return eARDeployer;
	}

	public boolean isBelongToEAR() {
		return eARDeployer != null;
	}

	public String getModuleName() {
		return moduleName != null ? moduleName : applicationID;
	}

	public String getModuleUri() {
		return moduleUri;
	}

	public void setModuleUri(String moduleUri) {
		this.moduleUri = moduleUri;
	}

	/** Name of the module among all applications; the same for every version of it. */
	public String getUniqueModuleName() {
		return isBelongToEAR() ? eARDeployer.getApplicationName() + "#" + getModuleName() : getModuleName();
	}

	/** Name of this version of the module among all deployments. */
	public String getInternalUniqueName() {
		return applicationIndex == null ? getUniqueModuleName() : getUniqueModuleName() + "_" + applicationIndex;
	}

	/** Scope of the module's sessions; kept across versions so sessions survive a graceful redeployment. */
	public String getUniqueSessionScope() {
		return getUniqueModuleName();
	}

	@Override
	public String getApplicationName() {
		return isBelongToEAR() ? eARDeployer.getApplicationName() : super.getApplicationName();
	}

	@Override
	public String getPolicyIdForServlet() {
		return isBelongToEAR() ? eARDeployer.getPolicyIdForServlet() : getInternalUniqueName();
	}

	public String getSecurityDomainName() {
		return securityDomainName;
	}

	public ClassLoading getClassLoading() {
		return applicationDeploymentDescription == null ? ClassLoading.ISOLATED : applicationDeploymentDescription.getClassLoading();
	}

	public ClassLoader getClassLoader() {
		return applicationClassLoader;
	}

	public FileArchive getDeploymentRootArchive() {
		return deploymentRootArchive;
	}

	public void setDeploymentRootArchive(FileArchive deploymentRootArchive) {
		this.deploymentRootArchive = deploymentRootArchive;
	}

	public DeploymentPlanApplier getDeploymentPlanApplier() {
		return deploymentPlanApplier;
	}

	/** Directory of the files generated for this version of the module (compiled JSPs, ...). */
	public File getGenerationDirectory() {
		File dir = new File(getDeploymentWorkDirectory(), "generated");
		dir.mkdirs();
		return dir;
	}

	/** Directory the module may use for its own files at runtime. */
	public FileArchive getWorkspaceArchive() {
		File dir = new File(getDeploymentWorkDirectory(), "workspace");
		dir.mkdirs();
		return new FileArchive(dir);
	}

	public EJBModuleDeployer getEmbeddedEJBModuleDeployer() {
		return null;
	}

	// ---- naming, managed beans, CDI

	public NamingEnvironment getModuleNamingEnvironment() {
		return moduleNamingEnvironment;
	}

	public void setModuleNamingEnvironment(NamingEnvironment moduleNamingEnvironment) {
		this.moduleNamingEnvironment = moduleNamingEnvironment;
	}

	public List<ManagedBeanInfo> getManagedBeanInfoList() {
		return managedBeanManager == null ? Collections.<ManagedBeanInfo>emptyList() : managedBeanManager.getManagedBeanInfoList();
	}

	public void bindManagedBean(boolean rebind) {
		if (managedBeanManager != null) {
			managedBeanManager.bindManagedBean(rebind);
		}
	}

	public void unbindManagedBean() {
		if (managedBeanManager != null) {
			managedBeanManager.unbindManagedBean();
		}
	}

	public void initManagedBeanInterceptors() {
		if (managedBeanManager != null) {
			managedBeanManager.initInterceptors();
		}
	}

	public CDIArchiveInfo getCDIArchiveInfo() {
		return cdiArchiveInfo;
	}

	public boolean isCDIApplication() {
		return cdiArchiveInfo != null;
	}

	public Bootstrap getWeldBootstrap() {
		return weldBootstrap;
	}

	/** The bean archive of the module in its CDI container, or null. */
	public BeanDeploymentArchive getBeanDeploymentArchive() {
		return null;
	}

	public BeanManager getCDIBeanManager() {
		BeanDeploymentArchive archive = getBeanDeploymentArchive();
		return weldBootstrap == null || archive == null ? null : weldBootstrap.getManager(archive);
	}

	// ---- class path and permissions

	/** No permissions are declared by applications here (no permissions.xml is read): the given ones stay as they are. */
	public PermissionCollection addJavaPermissionsToPermissionCollection(PermissionCollection permissions) {
		return permissions;
	}

	/** Shared libraries are not redeployed here, so the module's loader needs no tracking by them. */
	public void addLibraryDependencies(ClassLoader moduleLoader) {
	}

	/** Adds the jars of the EAR's library directory. */
	public void processBundledLibraries(List<AbstractArchive> archives, PermissionCollection permissions) throws IOException {
		if (!isBelongToEAR() || eARDeployer.getDeploymentRootArchive() == null) {
			return;
		}
		File lib = new File(eARDeployer.getDeploymentRootArchive().getFile(), "lib");
		String[] names = lib.list();
		if (names == null) {
			return;
		}
		java.util.Arrays.sort(names);
		for (String name : names) {
			if (name.endsWith(".jar")) {
				AbstractArchive archive = eARDeployer.getDeploymentRootArchive().getEmbeddedArchive("lib/" + name);
				archive.addPermissions(permissions);
				archives.add(archive);
			}
		}
	}

	// ---- persistence units (no persistence container runs: they are read and kept)

	protected Persistence getPersistenceDescriptor(AbstractArchive archive) throws IOException {
		try (InputStream in = archive.getEntry(DescriptorConstants.PERSISTENCE_DD_ENTRY)) {
			if (in == null) {
				return null;
			}
			return JAXBContext.newInstance(Persistence.class).createUnmarshaller()
					.unmarshal(new StreamSource(in), Persistence.class).getValue();
		} catch (JAXBException e) {
			throw new IOException(archive + ": " + DescriptorConstants.PERSISTENCE_DD_ENTRY, e);
		}
	}

	protected void addPersistenceUnits(String archiveUri, Persistence persistence) {
		persistenceUnits.put(archiveUri, persistence);
	}

	protected void loadPersistenceUnits() throws DeploymentException {
		for (Map.Entry<String, Persistence> e : persistenceUnits.entrySet()) {
			for (Persistence.PersistenceUnit unit : e.getValue().getPersistenceUnit()) {
				if (unit.getName() == null) {
					throw new DeploymentException(e.getKey() + ": " + DescriptorConstants.PERSISTENCE_DD_ENTRY);
				}
			}
		}
	}

	/** The persistence descriptors found, by the module location they came from. */
	public Map<String, Persistence> getPersistenceUnits() {
		return persistenceUnits;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getInternalUniqueName() + ", " + state + "]";
	}
}
