// Stand-in for the host's configuration root: the server and domain descriptors the server start sets up.
package jeus.descriptor;

public class JEUSConfigurationRoot {
	private static final JEUSConfigurationRoot INSTANCE = new JEUSConfigurationRoot();

	private volatile JEUSServerDescriptor serverDescriptor = new JEUSServerDescriptor(null);
	private volatile JEUSDomainDescriptor domainDescriptor = new JEUSDomainDescriptor();
	private volatile JEUSDomainDescriptor runtimeDomainDescriptor;

	public static JEUSConfigurationRoot getInstance() {
		return INSTANCE;
	}

	public JEUSServerDescriptor getServerDescriptor() {
		return serverDescriptor;
	}

	public void setServerDescriptor(JEUSServerDescriptor serverDescriptor) {
		this.serverDescriptor = serverDescriptor;
	}

	/** The domain configuration as written. */
	public JEUSDomainDescriptor getDomainDescriptor() {
		return domainDescriptor;
	}

	public void setDomainDescriptor(JEUSDomainDescriptor domainDescriptor) {
		this.domainDescriptor = domainDescriptor;
	}

	/** The domain configuration in effect; the written one unless the start sets another. */
	public JEUSDomainDescriptor getRuntimeDomainDescriptor() {
		JEUSDomainDescriptor runtime = runtimeDomainDescriptor;
		return runtime != null ? runtime : domainDescriptor;
	}

	public void setRuntimeDomainDescriptor(JEUSDomainDescriptor runtimeDomainDescriptor) {
		this.runtimeDomainDescriptor = runtimeDomainDescriptor;
	}
}
