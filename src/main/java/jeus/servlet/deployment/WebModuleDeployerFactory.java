package jeus.servlet.deployment;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import jeus.deploy.deployer.ModuleDeployer;
import jeus.deploy.deployer.ModuleDeployerFactory;
import jeus.servlet.management.WebModuleInternal;

/**
 * Handed by the web engine to the deployment administrator, which asks it for the deployer of
 * each web module it deploys.
 */
public class WebModuleDeployerFactory implements ModuleDeployerFactory {

	/**
	 * Registers the module's MBean (j2eeType WebModule) under the given name below the parent and
	 * returns a new deployer that runs the module's lifecycle in this engine.
	 */
	@Override
	public ModuleDeployer createModuleDeployer(String mbeanName, ObjectName parent) throws Exception {
		return new WebModuleDeployer(new WebModuleMBean(mbeanName, parent));
	}

	/** Registers itself in the registry of the management objects, so its servlets become its children. */
	private static final class WebModuleMBean extends WebModuleInternal {
		WebModuleMBean(String mbeanName, ObjectName parent) throws InstanceAlreadyExistsException {
			super(parent);
			createMBean(mbeanName, "WebModule", parent, parentKeyMap, null);
		}
	}
}
