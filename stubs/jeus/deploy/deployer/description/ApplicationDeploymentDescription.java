// Stand-in for the host's description of how an application is deployed (given by whoever deploys it).
package jeus.deploy.deployer.description;

import java.io.File;

import jeus.deploy.deployer.description.type.ClassLoading;

public class ApplicationDeploymentDescription {
	private String applicationId;
	private String applicationPath;
	private String contextPath;
	private String virtualHostName;
	private String securityDomainName;
	private boolean nodeJavaContext;
	private boolean systemApp;
	private boolean deploySystemHost;
	private boolean fastDeploy;
	private boolean keepGenerated;
	private final ClassLoading classLoading = ClassLoading.ISOLATED;
	private final long oldApplicationUndeploymentTimeout = -1;

	public ApplicationDeploymentDescription(String applicationId, String applicationPath) {
		this.applicationId = applicationId;
		this.applicationPath = applicationPath;
	}

	/**
	 * A web module as the server's command line names it, PATH or PATH@VIRTUAL_HOST (names of
	 * virtual-host-name, comma-separated), under its file name without .war as application id.
	 */
	public static ApplicationDeploymentDescription of(String module) {
		int at = module.lastIndexOf('@');
		File path = new File(at < 0 ? module : module.substring(0, at));
		ApplicationDeploymentDescription description = new ApplicationDeploymentDescription(
				path.getName().replaceFirst("\\.war$", ""), path.getAbsolutePath());
		description.virtualHostName = at < 0 ? null : module.substring(at + 1);
		return description;
	}

	public String getApplicationId() {
		return applicationId;
	}

	/** The application as given: an exploded directory or an archive file. */
	public String getApplicationPath() {
		return applicationPath;
	}

	/** Context path asked for at deployment, or null. */
	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	/** Comma-separated names of the virtual hosts to deploy to, or null for the default host. */
	public String getVirtualHostName() {
		return virtualHostName;
	}

	public void setVirtualHostName(String virtualHostName) {
		this.virtualHostName = virtualHostName;
	}

	public String getSecurityDomainName() {
		return securityDomainName;
	}

	public boolean isNodeJavaContext() {
		return nodeJavaContext;
	}

	public void setNodeJavaContext(boolean nodeJavaContext) {
		this.nodeJavaContext = nodeJavaContext;
	}

	public boolean isSystemApp() {
		return systemApp;
	}

	public boolean wantToDeploySystemHost() {
		return deploySystemHost;
	}

	public boolean isFastDeploy() {
		return fastDeploy;
	}

	public void setFastDeploy(boolean fastDeploy) {
		this.fastDeploy = fastDeploy;
	}

	public boolean isKeepGenerated() {
		return keepGenerated;
	}

	public void setKeepGenerated(boolean keepGenerated) {
		this.keepGenerated = keepGenerated;
	}

	public ClassLoading getClassLoading() {
		return classLoading;
	}

	/** Longest wait in milliseconds for the old version after a graceful redeployment; negative: no limit. */
	public long getOldApplicationUndeploymentTimeout() {
		return oldApplicationUndeploymentTimeout;
	}
}
