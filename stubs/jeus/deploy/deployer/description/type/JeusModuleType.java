// Stand-in for the host's kinds of deployable module.
package jeus.deploy.deployer.description.type;

public enum JeusModuleType {
	EAR, WAR, EJB, RAR, CAR
}
