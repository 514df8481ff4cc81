package jeus.servlet.connection;

import java.util.AbstractMap;
import java.util.List;

/**
 * Holds the WebServerAware: the web servers are those the scale events have announced to
 * {@link AutoScaleReceiverHandler}, whatever the group.
 */
public class WebServerAwareHolder {
	private static final WebServerAwareHolder instance = new WebServerAwareHolder();

	private final WebServerAware webServerAware = new WebServerAware() {
		public List<AbstractMap.SimpleEntry<String, Integer>> getWebServers(String groupId) {
			return AutoScaleReceiverHandler.getInstance().getWebServers();
		}
	};

	private WebServerAwareHolder() {
	}

	public static WebServerAwareHolder getInstance() {
		return instance;
	}

	public WebServerAware getWebServerAware() {
		return webServerAware;
	}
}
