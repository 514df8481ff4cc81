// Stand-in for the host's reader of the standard web descriptors (web.xml, web-fragment.xml and files of their schema) into the generated bindings.
package jeus.deploy.io;

import jeus.xml.binding.j2ee.ObjectFactory;

public class WebDeploymentDescriptorFile extends DeploymentDescriptorFile {
	public WebDeploymentDescriptorFile() {
		this(DescriptorConstants.WEB_INF, "web.xml");
	}

	public WebDeploymentDescriptorFile(String directory, String fileName) {
		super(directory, fileName);
	}

	@Override
	protected Class<?> getObjectFactoryClass() {
		return ObjectFactory.class;
	}
}
