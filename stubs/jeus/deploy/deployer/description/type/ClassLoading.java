// Stand-in for the host's class loading modes of an application: its own loader, or one shared with other applications.
package jeus.deploy.deployer.description.type;

public enum ClassLoading {
	ISOLATED, SHARED
}
