// Stand-in for the host's JSR-77 managed object MBean interface.
package jeus.management.j2ee;

public interface J2EEManagedObjectMBean {
	String getobjectName();

	boolean isstateManageable();

	boolean isstatisticsProvider();

	boolean iseventProvider();

	/** Root of the names of the permissions that guard this MBean and its children. */
	String getPermissionName();
}
