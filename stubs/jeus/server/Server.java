// Stand-in for the host server: a holder of what the server start sets up (its name, MBean, admin flag, base transport server).
package jeus.server;

import javax.management.ObjectName;

import jeus.management.j2ee.J2EEServer;
import jeus.transport.unification.UnifiedTransportServer;

public class Server {
	private static volatile Server instance;
	private static volatile J2EEServer mbeanInstance;

	private final String serverName;
	private volatile boolean adminServer;
	private volatile UnifiedTransportServer baseUnifiedTransportServer;

	public Server(String serverName) {
		this.serverName = serverName;
	}

	public static Server getInstance() {
		return instance;
	}

	public static void setInstance(Server server) {
		instance = server;
	}

	public static J2EEServer getMBeanInstance() {
		return mbeanInstance;
	}

	public static void setMBeanInstance(J2EEServer mbean) {
		mbeanInstance = mbean;
	}

	/** Name of the server MBean, the parent of the engine's MBeans. */
	public static ObjectName getObjectName() {
		J2EEServer mbean = mbeanInstance;
		return mbean == null ? null : mbean.getObjectName();
	}

	public String getServerName() {
		return serverName;
	}

	public boolean isAdminServer() {
		return adminServer;
	}

	public void setAdminServer(boolean adminServer) {
		this.adminServer = adminServer;
	}

	public UnifiedTransportServer getBaseUnifiedTransportServer() {
		return baseUnifiedTransportServer;
	}

	public void setBaseUnifiedTransportServer(UnifiedTransportServer server) {
		this.baseUnifiedTransportServer = server;
	}
}
