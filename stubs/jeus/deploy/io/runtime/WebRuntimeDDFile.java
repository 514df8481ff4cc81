// Stand-in for the host's reader of the vendor web descriptor (WEB-INF/jeus-web-dd.xml) into its ContextType binding.
package jeus.deploy.io.runtime;

import jeus.deploy.io.ConfigurationDeploymentDescriptorFile;
import jeus.deploy.io.DescriptorConstants;
import jeus.xml.binding.jeusDD.ContextType;

public class WebRuntimeDDFile extends ConfigurationDeploymentDescriptorFile {
	/** @param fileName name of the descriptor in WEB-INF, or null for jeus-web-dd.xml */
	public WebRuntimeDDFile(String fileName) {
		super(DescriptorConstants.WEB_INF, fileName == null ? "jeus-web-dd.xml" : fileName);
	}

	@Override
	protected Class<?> getRootType() {
		return ContextType.class;
	}
}
