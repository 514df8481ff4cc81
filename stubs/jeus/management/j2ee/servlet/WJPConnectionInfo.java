// Stand-in for the host's management view of one connection to the front web server.
package jeus.management.j2ee.servlet;

import java.io.Serializable;

public class WJPConnectionInfo implements Serializable {
	private final String address;
	private final int port;
	private final boolean connected;

	public WJPConnectionInfo(String address, int port, boolean connected) {
		this.address = address;
		this.port = port;
		this.connected = connected;
	}

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	public boolean isConnected() {
		return connected;
	}

	@Override
	public String toString() {
		return address + ":" + port + (connected ? " connected" : " disconnected");
	}
}
