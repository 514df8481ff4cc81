// Stand-in for the host's reader of vendor (configuration) deployment descriptors.
package jeus.deploy.io;

import jeus.xml.binding.jeusDD.ObjectFactory;

public abstract class ConfigurationDeploymentDescriptorFile extends DeploymentDescriptorFile {
	protected ConfigurationDeploymentDescriptorFile(String directory, String fileName) {
		super(directory, fileName);
	}

	@Override
	protected Class<?> getObjectFactoryClass() {
		return ObjectFactory.class;
	}
}
