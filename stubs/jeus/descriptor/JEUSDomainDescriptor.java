// Stand-in for the host's domain descriptor: the domain-wide settings the engine reads.
package jeus.descriptor;

import jeus.descriptor.sessioncluster.SessionClusterDescriptor;

public class JEUSDomainDescriptor {
	private final String domainName = "domain";
	private volatile boolean productionMode;
	private volatile boolean enableWebAdmin;
	private final SessionClusterDescriptor sessionClusterDescriptor = new SessionClusterDescriptor();

	public String getDomainName() {
		return domainName;
	}

	/** In production mode changed classes are never reloaded. */
	public boolean isProductionMode() {
		return productionMode;
	}

	public boolean isEnableWebAdmin() {
		return enableWebAdmin;
	}

	public void setEnableWebAdmin(boolean enableWebAdmin) {
		this.enableWebAdmin = enableWebAdmin;
	}

	public SessionClusterDescriptor getSessionClusterDescriptor() {
		return sessionClusterDescriptor;
	}
}
