// Stand-in for the host's identity of a module deployed on a target server.
package jeus.deploy;

import java.io.Serializable;

import javax.management.ObjectName;

import jeus.deploy.deployer.description.type.JeusModuleType;

public class TargetModuleIDImpl implements Serializable {
	private final String target;
	private final String applicationId;
	private final JeusModuleType moduleType;

	public TargetModuleIDImpl(ObjectName moduleObjectName, String target, String applicationId, JeusModuleType moduleType) {
		this.target = target;
		this.applicationId = applicationId;
		this.moduleType = moduleType;
	}

	@Override
	public String toString() {
		return applicationId + "(" + moduleType + ")@" + target;
	}
}
