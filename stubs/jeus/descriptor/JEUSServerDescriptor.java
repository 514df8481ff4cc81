// Stand-in for the host's descriptor of this server: its configuration binding and group.
package jeus.descriptor;

import jeus.xml.binding.jeusDD.ServerType;

public class JEUSServerDescriptor {
	private final ServerType serverType;
	private volatile String cwdpGroupId;

	public JEUSServerDescriptor(ServerType serverType) {
		this.serverType = serverType;
	}

	public ServerType getServerType() {
		return serverType;
	}

	/** Group of front web servers this server takes part in, or null. */
	public String getCwdpGroupId() {
		return cwdpGroupId;
	}
}
