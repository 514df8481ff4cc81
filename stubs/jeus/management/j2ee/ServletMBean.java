// Stand-in for the host's servlet MBean interface (what ServletInternal and its delegate answer).
package jeus.management.j2ee;

import javax.management.j2ee.statistics.Stats;

import jeus.management.j2ee.servlet.ServletInfo;

public interface ServletMBean extends J2EEManagedObjectMBean {
	ServletInfo getServletInfo();

	long getAverageExecutionTime();

	boolean resumeServlet();

	boolean suspendServlet();

	void clearStatServlet();

	Stats getstats();
}
