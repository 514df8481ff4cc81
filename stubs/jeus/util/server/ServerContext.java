// Stand-in for the host server's facts about the running server, set up by the server start.
package jeus.util.server;

public class ServerContext {
	private final String serverName;
	private final boolean adminServer;
	private final String localHostName;

	public ServerContext(String serverName, boolean adminServer, String localHostName) {
		this.serverName = serverName;
		this.adminServer = adminServer;
		this.localHostName = localHostName;
	}

	public String getServerName() {
		return serverName;
	}

	public boolean isAdminServer() {
		return adminServer;
	}

	public String getLocalHostName() {
		return localHostName;
	}
}
