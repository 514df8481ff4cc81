// Stand-in for the host's session cluster settings of the domain: no cluster unless the start configures one.
package jeus.descriptor.sessioncluster;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionClusterDescriptor {
	private volatile String stickyEncodingRule;
	private volatile String sessionManagerProvider = "JEUS";
	private volatile boolean domainWideSessionCluster;
	private volatile boolean excludeDasInCluster;
	private final Map<String, Object> specificScopeClusters = new ConcurrentHashMap<>();

	/** Rule for encoding the routing id into session ids, or null for the engine's default. */
	public String getStickyEncodingRule() {
		return stickyEncodingRule;
	}

	public void setStickyEncodingRule(String stickyEncodingRule) {
		this.stickyEncodingRule = stickyEncodingRule;
	}

	/** The session manager provider option: JEUS (the built-in one), RUNTIME, REDIS, HAZELCAST or a class name. */
	public String getSessionManagerProvider() {
		return sessionManagerProvider;
	}

	public void setSessionManagerProvider(String sessionManagerProvider) {
		this.sessionManagerProvider = sessionManagerProvider;
	}

	public boolean isDomainWideSessionCluster() {
		return domainWideSessionCluster;
	}

	public void setDomainWideSessionCluster(boolean domainWideSessionCluster) {
		this.domainWideSessionCluster = domainWideSessionCluster;
	}

	public boolean isExcludeDasInCluster() {
		return excludeDasInCluster;
	}

	public void setExcludeDasInCluster(boolean excludeDasInCluster) {
		this.excludeDasInCluster = excludeDasInCluster;
	}

	/** Configuration of the named session cluster, or null when the domain has none by that name. */
	public Object getSpecificScopeClusterConfigJaxb(String clusterName) {
		return clusterName == null ? null : specificScopeClusters.get(clusterName);
	}

	public void addSpecificScopeCluster(String clusterName, Object config) {
		specificScopeClusters.put(clusterName, config);
	}
}
