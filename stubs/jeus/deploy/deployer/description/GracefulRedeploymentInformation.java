// Stand-in for the host's graceful redeployment option of an application.
package jeus.deploy.deployer.description;

public class GracefulRedeploymentInformation {
	private final boolean gracefulRedeploymentSupported;

	public GracefulRedeploymentInformation(boolean gracefulRedeploymentSupported) {
		this.gracefulRedeploymentSupported = gracefulRedeploymentSupported;
	}

	/** When true, a redeployment keeps the old version serving until it can be undeployed. */
	public boolean isGracefulRedeploymentSupported() {
		return gracefulRedeploymentSupported;
	}
}
