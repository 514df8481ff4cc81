// Stand-in for the host's description of one module of an application.
package jeus.deploy.deployer.description;

import jeus.deploy.deployer.EARDeployer;

public class ModuleDeploymentDescription {
	private EARDeployer earDeployer;
	private String moduleUri;
	private String moduleName;

	public EARDeployer getEARDeployer() {
		return earDeployer;
	}

	public void setEARDeployer(EARDeployer earDeployer) {
		this.earDeployer = earDeployer;
	}

	public String getModuleUri() {
		return moduleUri;
	}

	public void setModuleUri(String moduleUri) {
		this.moduleUri = moduleUri;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}
}
