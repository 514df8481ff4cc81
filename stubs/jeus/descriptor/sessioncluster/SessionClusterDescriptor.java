// Stand-in for the host's session cluster settings of the domain: the start configures no cluster.
package jeus.descriptor.sessioncluster;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionClusterDescriptor {
	private volatile String stickyEncodingRule;
	private final String sessionManagerProvider = "JEUS";
	private volatile boolean domainWideSessionCluster;
	private volatile boolean excludeDasInCluster;
	private final Map<String, Object> specificScopeClusters = new ConcurrentHashMap<>();

	/** Rule for encoding the routing id into session ids, or null for the engine's default. */
	public String getStickyEncodingRule() {
		return stickyEncodingRule;
	}

	/** The session manager provider option: JEUS (the built-in one), RUNTIME, REDIS, HAZELCAST or a class name. */
	public String getSessionManagerProvider() {
		return sessionManagerProvider;
	}

	public boolean isDomainWideSessionCluster() {
		return domainWideSessionCluster;
	}

	public boolean isExcludeDasInCluster() {
		return excludeDasInCluster;
	}

	/** Configuration of the named session cluster, or null when the domain has none by that name. */
	public Object getSpecificScopeClusterConfigJaxb(String clusterName) {
		return clusterName == null ? null : specificScopeClusters.get(clusterName);
	}
}
