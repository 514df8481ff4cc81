// Stand-in for the host's EAR deployer: EAR deployment is not rebuilt, so this only holds what its modules ask of it.
package jeus.deploy.deployer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jeus.deploy.archivist.FileArchive;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.xml.binding.jeusDD.DedicatedPoolType;

public class EARDeployer extends AbstractDeployer {
	private final FileArchive deploymentRootArchive;
	private final Map<String, ModuleDeployer> moduleDeployers = new ConcurrentHashMap<>();
	private volatile DedicatedPoolType batchThreadPoolType;
	private volatile GracefulUndeployer gracefulUndeployer;
	private volatile boolean cdiApplication;

	public EARDeployer(ApplicationDeploymentDescription description, FileArchive deploymentRootArchive) {
		this.applicationDeploymentDescription = description;
		this.applicationID = description.getApplicationId();
		this.deploymentRootArchive = deploymentRootArchive;
	}

	public FileArchive getDeploymentRootArchive() {
		return deploymentRootArchive;
	}

	public ModuleDeployer getModuleDeployer(String moduleUri) {
		return moduleDeployers.get(moduleUri);
	}

	/** The batch thread pool the EAR declares for its modules, or null. */
	public DedicatedPoolType getBatchThreadPoolType() {
		return batchThreadPoolType;
	}

	/** The undeployer of the old EAR while this one replaces it gracefully, or null. */
	public GracefulUndeployer getGracefulUndeployer() {
		return gracefulUndeployer;
	}

	public void setGracefulUndeployer(GracefulUndeployer gracefulUndeployer) {
		this.gracefulUndeployer = gracefulUndeployer;
	}

	public boolean isCDIApplication() {
		return cdiApplication;
	}
}
