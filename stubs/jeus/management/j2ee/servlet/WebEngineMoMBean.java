// Stand-in for the host's web engine MBean interface.
package jeus.management.j2ee.servlet;

import java.util.List;
import java.util.Map;

import javax.management.j2ee.statistics.Stats;

import jeus.management.JeusManagementException;
import jeus.management.j2ee.J2EEManagedObjectMBean;
import jeus.util.JeusException;

public interface WebEngineMoMBean extends J2EEManagedObjectMBean {
	Stats getstats();

	String getConfigInfo();

	String getSessionConfigInfo();

	String[] getWebModules() throws Exception;

	String[] getSessionContainers() throws Exception;

	String[] getWebListeners() throws Exception;

	boolean reloadContext(String contextName) throws JeusManagementException;

	boolean suspendContext(String contextName);

	boolean resumeContext(String contextName);

	boolean clearStatContext(String contextName);

	boolean resumeWebtobListener(String listenerId);

	boolean suspendWebtobListener(String listenerId) throws JeusException;

	List<String> getRequestProcessingFlow(String urlPattern, String hostName) throws JeusManagementException;

	Map<String, String> precompileJsps(String contextName, String appId, String inclusivePaths, String excludedPaths)
			throws JeusManagementException;
}
