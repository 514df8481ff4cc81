// Stand-in for the host server's environment: the domain and server the start has set up.
package jeus.util.server;

public final class JeusEnvironment {
	private static volatile DomainContext domain;
	private static volatile ServerContext server;

	private JeusEnvironment() {
	}

	/** Called once by the server start, before the engine is created. */
	public static void setCurrent(DomainContext domainContext, ServerContext serverContext) {
		domain = domainContext;
		server = serverContext;
	}

	public static DomainContext currentDomain() {
		if (domain == null) {
			throw new IllegalStateException("no domain has been set up");
		}
		return domain;
	}

	public static ServerContext currentServerContext() {
		if (server == null) {
			throw new IllegalStateException("no server has been set up");
		}
		return server;
	}

	public static String getCurrentServerName() {
		return currentServerContext().getServerName();
	}

	/** Whether the engine runs inside another product than this server: never here. */
	public static boolean isRunningInOthers() {
		return false;
	}
}
