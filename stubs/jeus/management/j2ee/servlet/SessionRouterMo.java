// Stand-in for the host's MBean of a distributed (routing) session container.
package jeus.management.j2ee.servlet;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import jeus.management.j2ee.J2EEManagedObject;
import jeus.sessionmanager.distributed.DistributedSessionMonitoring;

public class SessionRouterMo extends SessionContainerMo {
	protected SessionRouterMo(ObjectName parent, DistributedSessionMonitoring monitoring) {
		super(parent, monitoring, new SessionRouterStatsHolder());
	}

	public static J2EEManagedObject createMBean(String scope, ObjectName parent, DistributedSessionMonitoring monitoring)
			throws InstanceAlreadyExistsException {
		SessionRouterMo mo = new SessionRouterMo(parent, monitoring);
		return mo.createMBean(scope, "JeusService", parent, parentKeyMap, "SessionContainerP2P");
	}
}
