// Stand-in for the host's administration a user reaches: the deployment administrator's operations as a management bean.
package jeus.deploy.deployer;

/** Registered by the server start on the platform MBeanServer as DefaultDomain:type=DeploymentAdministrator. */
public interface DeploymentAdministratorMBean {
	/** Deploys a web module named as on the server's command line, PATH or PATH@VIRTUAL_HOST; returns its application id. */
	String deploy(String module, boolean graceful) throws Exception;

	void redeploy(String applicationId) throws Exception;

	void undeploy(String applicationId, long gracefulTimeMillis) throws Exception;

	/** Reads the server's configuration file again and applies it at run time; returns the changes, one a line. */
	String[] applyConfiguration() throws Exception;
}
