// Stand-in for the host's JSR-77 deployed object (a module MBean) linked to its deployer.
package jeus.management.j2ee;

import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.ObjectName;

import jeus.deploy.deployer.AbstractDeployer;
import jeus.server.Server;

public abstract class J2EEDeployedObject extends J2EEManagedObjectSupport implements J2EEDeployedObjectMBean {
	private static final Pattern PERMISSION = Pattern
			.compile("permission\\s+([\\w.$]+)(?:\\s+\"([^\"]*)\")?(?:\\s*,\\s*\"([^\"]*)\")?\\s*;");

	private volatile String deploymentDescriptor;
	private volatile AbstractDeployer deployer;

	protected J2EEDeployedObject(ObjectName parent) {
		super(parent);
	}

	public String getdeploymentDescriptor() {
		return deploymentDescriptor;
	}

	public String getserver() {
		ObjectName server = Server.getObjectName();
		return server == null ? null : server.getCanonicalName();
	}

	/**
	 * Adds the permissions a descriptor grants, written as in a policy file
	 * ("permission java.io.FilePermission \"/tmp/-\", \"read\";"), to the list.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void addDescPermission(String spec, List permissions) throws ReflectiveOperationException {
		for (Matcher m = PERMISSION.matcher(spec); m.find();) {
			Class<?> type = Class.forName(m.group(1));
			if (m.group(3) != null) {
				permissions.add(type.getConstructor(String.class, String.class).newInstance(m.group(2), m.group(3)));
			} else if (m.group(2) != null) {
				permissions.add(type.getConstructor(String.class).newInstance(m.group(2)));
			} else {
				permissions.add(type.getConstructor().newInstance());
			}
		}
	}

	/** The given permissions as one collection for the module's code. */
	public PermissionCollection getPermissions(List<?> permissions) {
		Permissions collection = new Permissions();
		for (Object p : permissions) {
			collection.add((Permission) p);
		}
		return collection;
	}

	public AbstractDeployer getDeployer() {
		return deployer;
	}

	public void setDeployer(AbstractDeployer deployer) {
		this.deployer = deployer;
	}
}
