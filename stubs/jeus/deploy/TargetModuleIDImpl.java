// Stand-in for the host's identity of a module deployed on a target server.
package jeus.deploy;

import java.io.Serializable;

import javax.management.ObjectName;

import jeus.deploy.deployer.description.type.JeusModuleType;

public class TargetModuleIDImpl implements Serializable {
	private final ObjectName moduleObjectName;
	private final String target;
	private final String applicationId;
	private final JeusModuleType moduleType;

	public TargetModuleIDImpl(ObjectName moduleObjectName, String target, String applicationId, JeusModuleType moduleType) {
		this.moduleObjectName = moduleObjectName;
		this.target = target;
		this.applicationId = applicationId;
		this.moduleType = moduleType;
	}

	public ObjectName getModuleObjectName() {
		return moduleObjectName;
	}

	public String getTarget() {
		return target;
	}

	public String getModuleID() {
		return applicationId;
	}

	public JeusModuleType getModuleType() {
		return moduleType;
	}

	@Override
	public String toString() {
		return applicationId + "(" + moduleType + ")@" + target;
	}
}
