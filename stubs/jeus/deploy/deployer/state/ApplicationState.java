// Stand-in for the host's lifecycle states of a deployed application.
package jeus.deploy.deployer.state;

public enum ApplicationState {
	INSTALLED, DISTRIBUTING, DISTRIBUTED, RUNNING, RETIRING, UNDEPLOYING, FAILED;

	/** Requests are served while running, and while retiring after a graceful redeployment. */
	public static boolean isServiceProvidable(ApplicationState state) {
		return state == RUNNING || state == RETIRING;
	}
}
