// Stand-in for the host's server MBean and its engine switches; only the web engine runs here, no EJB engine.
package jeus.management.j2ee;

import javax.management.InstanceAlreadyExistsException;

import jeus.server.identity.JeusEngineType;

public class J2EEServer extends J2EEManagedObjectSupport {
	private final String serverName;

	public J2EEServer(String serverName) {
		super(null);
		this.serverName = serverName;
	}

	/** Registers the server MBean, the root of the engine's MBeans. */
	public static J2EEServer createMBean(String serverName) throws InstanceAlreadyExistsException {
		J2EEServer server = new J2EEServer(serverName);
		server.createMBean(serverName, "J2EEServer", null, parentKeyMap, null);
		return server;
	}

	/** The deployment target this server stands for. */
	public String getTarget() {
		return serverName;
	}

	@Override
	protected String initPermissionName() {
		return serverName;
	}

	public static boolean useEJBEngine() {
		return false;
	}

	public static boolean isEJBEngineOn() {
		return false;
	}

	public static boolean isEngineInitOnStartup() {
		return false;
	}

	public static void createAndStartEngine(JeusEngineType type) throws Exception {
		throw new UnsupportedOperationException(type + " engine is not available");
	}
}
