// Stand-in for the host's configuration queries: dot-separated property paths from the server configuration root, list entries picked with [field=value].
package jeus.server.config.util;

public final class QueryFactory {
	private QueryFactory() {
	}

	/** The root itself is this server's configuration. */
	public static String getServerQuery() {
		return "";
	}

	public static String getWebEngineQuery() {
		return "webEngine";
	}

	public static String getWebConnectionsQuery() {
		return "webEngine.webConnections";
	}

	public static String getHttpListenerQuery(String name) {
		return getWebConnectionsQuery() + ".httpListener[name=" + name + "]";
	}

	public static String getAjp13ListenerQuery(String name) {
		return getWebConnectionsQuery() + ".ajp13Listener[name=" + name + "]";
	}

	public static String getTcpListenerQuery(String name) {
		return getWebConnectionsQuery() + ".tcpListener[name=" + name + "]";
	}

	public static String getWebtobConnectorQuery(String name) {
		return getWebConnectionsQuery() + ".webtobConnector[name=" + name + "]";
	}

	public static String getTmaxConnectorQuery(String name) {
		return getWebConnectionsQuery() + ".tmaxConnector[name=" + name + "]";
	}

	public static String getVirtualHostQuery() {
		return "webEngine.virtualHost";
	}

	public static String getRelativeVirtualHostNameQuery(String virtualHostName) {
		return getVirtualHostQuery() + "[virtualHostName=" + virtualHostName + "]";
	}
}
