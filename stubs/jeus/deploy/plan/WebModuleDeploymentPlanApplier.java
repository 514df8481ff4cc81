// Stand-in for the host's deployment plan of a web module: web.xml and vendor descriptor texts given to the deployer.
package jeus.deploy.plan;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import jeus.deploy.deployer.AbstractDeployer;
import jeus.deploy.io.WebDeploymentDescriptorFile;
import jeus.deploy.io.runtime.WebRuntimeDDFile;

public class WebModuleDeploymentPlanApplier extends DeploymentPlanApplier {
	public WebModuleDeploymentPlanApplier(AbstractDeployer deployer) {
		super(deployer);
	}

	@Override
	public void apply() throws Exception {
		String standard = deployer.getJ2EEDDString();
		if (standard != null) {
			standardDDJAXB = new WebDeploymentDescriptorFile()
					.getDeploymentDescriptor(new ByteArrayInputStream(standard.getBytes(StandardCharsets.UTF_8)));
		}
		String vendor = deployer.getJeusDeploymentPlan();
		if (vendor != null) {
			jeusDDJAXB = new WebRuntimeDDFile(null)
					.getDeploymentDescriptor(new ByteArrayInputStream(vendor.getBytes(StandardCharsets.UTF_8)));
		}
	}
}
