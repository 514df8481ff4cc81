// Stand-in for the host's graceful undeployer: after a graceful redeployment, removes the old version once nothing holds it or its time is up.
package jeus.deploy.deployer;

import jeus.deploy.deployer.state.ApplicationState;
import jeus.management.j2ee.DeploymentContext;

public abstract class GracefulUndeployer implements Runnable {
	private final ModuleDeployer oldDeployer;
	private final long timeoutMillis;
	/** Guarded by this undeployer's monitor, on which waking calls are made. */
	private boolean ready;

	/** @param timeoutMillis longest wait for the old version; negative: no limit */
	protected GracefulUndeployer(ModuleDeployer oldDeployer, long timeoutMillis) {
		this.oldDeployer = oldDeployer;
		this.timeoutMillis = timeoutMillis;
	}

	public ModuleDeployer getOldDeployer() {
		return oldDeployer;
	}

	/** The new version serves now: the old one may go when it can. */
	public synchronized void notifyReady() {
		ready = true;
		notifyAll();
	}

	/** Something the old version waits on (a request, a session) has ended: check again. */
	public synchronized void notifyChanged() {
		notifyAll();
	}

	public void run() {
		oldDeployer.setGracefulUndeployerRef(this);
		oldDeployer.registerGracefulUndeployerToHttpSessionListener(this);
		long deadline = timeoutMillis < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeoutMillis;
		try {
			synchronized (this) {
				while (!ready) {
					wait();
				}
				long left;
				while (!oldDeployer.isOldUndeployable(null) && (left = deadline - System.currentTimeMillis()) > 0) {
					wait(Math.min(left, 1000));
				}
			}
		} catch (InterruptedException cancelled) {
			return;
		}
		DeploymentContext context = oldDeployer.getDeploymentContext();
		context.setNormalUndeployment(false);
		context.setUndeploymentByUserRequest(false);
		context.setGracefulRedeploymentStatus(DeploymentContext.GRACEFUL_REDEPLOYMENT_STATUS.OLD);
		try {
			if (oldDeployer.getState() == ApplicationState.RETIRING) {
				// this work is what the work item stands for: undeploying must not cancel it
				oldDeployer.setGracefulUndeployerWorkItem(null);
				oldDeployer.undeploy(0);
			}
		} catch (Exception e) {
			oldDeployer.setState(ApplicationState.FAILED);
		} finally {
			DeploymentAdministrator.getInstance().retired(oldDeployer);
		}
	}
}
