// Stand-in for the host's factory contract of a module type's deployers, as the deployment administrator uses it.
package jeus.deploy.deployer;

import javax.management.ObjectName;

public interface ModuleDeployerFactory {
	/** Makes the deployer of a module together with its MBean, registered under the given name below the parent. */
	ModuleDeployer createModuleDeployer(String mbeanName, ObjectName parent) throws Exception;
}
