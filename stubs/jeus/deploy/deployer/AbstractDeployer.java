// Stand-in for the host's deployer base: what an application's deployer (module or EAR) holds while deployed.
package jeus.deploy.deployer;

import java.io.File;
import java.time.LocalDateTime;

import jeus.container.namingenv.ApplicationNamingEnvManager;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.GracefulRedeploymentInformation;
import jeus.deploy.deployer.state.ApplicationState;
import jeus.management.j2ee.DeploymentContext;
import jeus.util.pool.WorkItem;

public abstract class AbstractDeployer {
	/** Runs the deployment work that goes on in the background (graceful undeployment). */
	protected static final DeployPool deployPool = new DeployPool();

	protected volatile ApplicationState state = ApplicationState.INSTALLED;
	protected ApplicationDeploymentDescription applicationDeploymentDescription;
	protected GracefulRedeploymentInformation gracefulRedeploymentInformation = new GracefulRedeploymentInformation(false);
	protected String applicationID;
	protected final String applicationTime = LocalDateTime.now().toString();
	protected String applicationIndex;
	protected ApplicationNamingEnvManager appNamingEnvManager;
	protected final DeploymentContext deploymentContext = new DeploymentContext();
	private volatile WorkItem gracefulUndeployerWorkItem;
	private String j2eeDDString;
	private String jeusDeploymentPlan;

	public ApplicationState getState() {
		return state;
	}

	public void setState(ApplicationState state) {
		this.state = state;
	}

	public ApplicationDeploymentDescription getApplicationDeploymentDescription() {
		return applicationDeploymentDescription;
	}

	public GracefulRedeploymentInformation getGracefulRedeploymentInformation() {
		return gracefulRedeploymentInformation;
	}

	public String getApplicationID() {
		return applicationID;
	}

	public String getApplicationName() {
		return applicationID;
	}

	public String getApplicationPath() {
		return applicationDeploymentDescription == null ? null : applicationDeploymentDescription.getApplicationPath();
	}

	/** When this deployment was made; tells versions of one application apart. */
	public String getApplicationTime() {
		return applicationTime;
	}

	/** Index of this version of the application, or null for its first version. */
	public String getApplicationIndex() {
		return applicationIndex;
	}

	public void setApplicationIndex(String applicationIndex) {
		this.applicationIndex = applicationIndex;
	}

	public ApplicationNamingEnvManager getAppNamingEnvManager() {
		return appNamingEnvManager;
	}

	public void setAppNamingEnvManager(ApplicationNamingEnvManager appNamingEnvManager) {
		this.appNamingEnvManager = appNamingEnvManager;
	}

	public DeploymentContext getDeploymentContext() {
		return deploymentContext;
	}

	public void pushDeploymentContext() {
		DeploymentContext.pushContext(deploymentContext);
	}

	public void popDeploymentContext() {
		DeploymentContext.popContext();
	}

	/** Id of the policy the servlet permissions of the application go to. */
	public String getPolicyIdForServlet() {
		return applicationID;
	}

	public boolean isFastDeploy() {
		return applicationDeploymentDescription != null && applicationDeploymentDescription.isFastDeploy();
	}

	public boolean isKeepGenerated() {
		return applicationDeploymentDescription != null && applicationDeploymentDescription.isKeepGenerated();
	}

	/** Applications are not clustered here. */
	public boolean isClusteredApplication() {
		return false;
	}

	/** Root of the files the server makes for this deployment, under the deployment work directory. */
	protected File getDeploymentWorkDirectory() {
		return new File(DeploymentAdministrator.getInstance().getWorkDirectory(),
				applicationID.replaceAll("[^A-Za-z0-9._-]", "_") + File.separator + applicationTime.replaceAll("[^0-9]", ""));
	}

	public WorkItem getGracefulUndeployerWorkItem() {
		return gracefulUndeployerWorkItem;
	}

	public void setGracefulUndeployerWorkItem(WorkItem gracefulUndeployerWorkItem) {
		this.gracefulUndeployerWorkItem = gracefulUndeployerWorkItem;
	}

	/** The standard descriptor text given as deployment plan, or null. */
	public String getJ2EEDDString() {
		return j2eeDDString;
	}

	public void setJ2EEDDString(String j2eeDDString) {
		this.j2eeDDString = j2eeDDString;
	}

	/** The vendor descriptor text given as deployment plan, or null. */
	public String getJeusDeploymentPlan() {
		return jeusDeploymentPlan;
	}

	public void setJeusDeploymentPlan(String jeusDeploymentPlan) {
		this.jeusDeploymentPlan = jeusDeploymentPlan;
	}
}
