// Stand-in for the host's JSR-77 managed object as the engine holds it: named, and removable from the MBeanServer.
package jeus.management.j2ee;

import javax.management.ObjectName;

public interface J2EEManagedObject extends J2EEManagedObjectMBean {
	ObjectName getObjectName();

	void destroyMBean();
}
