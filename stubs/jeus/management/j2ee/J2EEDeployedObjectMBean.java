// Stand-in for the host's JSR-77 deployed object MBean interface.
package jeus.management.j2ee;

public interface J2EEDeployedObjectMBean extends J2EEManagedObjectMBean {
	String getdeploymentDescriptor();

	String getserver();
}
