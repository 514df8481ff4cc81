// Stand-in for the host's EJB module MBean; the EJB container is not rebuilt, so it only names the module.
package jeus.management.j2ee;

import javax.management.ObjectName;

public class EJBModule extends J2EEDeployedObject {
	public EJBModule(ObjectName parent, boolean embedded) {
		super(parent);
	}

	/** Registers the module's MBean under its deployer's module name. */
	public void registerMBean() throws javax.management.InstanceAlreadyExistsException {
		createMBean(((jeus.deploy.deployer.ModuleDeployer) getDeployer()).getModuleName(), "EJBModule", parentObjectName, parentKeyMap, null);
	}

	@Override
	protected String initPermissionName() {
		return myNameString;
	}
}
