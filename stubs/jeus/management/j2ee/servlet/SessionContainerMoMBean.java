// Stand-in for the host's session container MBean interface.
package jeus.management.j2ee.servlet;

import javax.management.j2ee.statistics.Stats;

import jeus.management.j2ee.J2EEManagedObjectMBean;

public interface SessionContainerMoMBean extends J2EEManagedObjectMBean {
	Stats getstats();
}
