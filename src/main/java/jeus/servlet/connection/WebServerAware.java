package jeus.servlet.connection;

import java.util.AbstractMap;
import java.util.List;

/**
 * Knows which front web servers serve a group of servers.
 */
public interface WebServerAware {
	/**
	 * The address and port of each web server of the group.
	 */
	List<AbstractMap.SimpleEntry<String, Integer>> getWebServers(String groupId);
}
