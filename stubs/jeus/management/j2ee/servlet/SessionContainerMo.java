// Stand-in for the host's MBean of a stand-alone session container: its statistics come from the session manager.
package jeus.management.j2ee.servlet;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;

import jeus.management.ClientSideJMXUtility;
import jeus.management.j2ee.J2EEManagedObject;
import jeus.management.j2ee.J2EEManagedObjectMBean;
import jeus.management.j2ee.J2EEManagedObjectSupport;
import jeus.security.base.SecurityCommonService;
import jeus.sessionmanager.distributed.DistributedSessionMonitoring;

public class SessionContainerMo extends J2EEManagedObjectSupport implements SessionContainerMoMBean {
	protected final DistributedSessionMonitoring monitoring;
	protected final SessionContainerStatsHolder stats;

	protected SessionContainerMo(ObjectName parent, DistributedSessionMonitoring monitoring, SessionContainerStatsHolder stats) {
		super(parent);
		this.monitoring = monitoring;
		this.stats = stats;
	}

	public static J2EEManagedObject createMBean(String scope, ObjectName parent, DistributedSessionMonitoring monitoring)
			throws InstanceAlreadyExistsException {
		SessionContainerMo mo = new SessionContainerMo(parent, monitoring, new SessionContainerStatsHolder());
		return mo.createMBean(scope, "JeusService", parent, parentKeyMap, "SessionContainer");
	}

	@Override
	protected String initPermissionName() {
		J2EEManagedObjectMBean engine = (J2EEManagedObjectMBean) ClientSideJMXUtility.getProxy(mbs, parentObjectName,
				J2EEManagedObjectMBean.class, false);
		return engine.getPermissionName() + ".session." + myNameString;
	}

	public Stats getstats() {
		SecurityCommonService.checkPermissionWithRuntimeException(getstatsPermission);
		return monitoring.updateStats(stats).toValueObject();
	}
}
