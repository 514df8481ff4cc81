// Stand-in for the host's deployment plan: descriptors given at deployment that replace the module's own.
package jeus.deploy.plan;

import jeus.deploy.deployer.AbstractDeployer;

public abstract class DeploymentPlanApplier {
	protected final AbstractDeployer deployer;
	protected Object standardDDJAXB;
	protected Object jeusDDJAXB;

	protected DeploymentPlanApplier(AbstractDeployer deployer) {
		this.deployer = deployer;
	}

	/** Reads the descriptors the deployer was given, if any. */
	public abstract void apply() throws Exception;

	/** The standard descriptor given by the plan, or null to use the module's own. */
	public Object getStandardDDJAXB() {
		return standardDDJAXB;
	}

	/** The vendor descriptor given by the plan, or null to use the module's own. */
	public Object getJEUSDDJAXB() {
		return jeusDDJAXB;
	}
}
