// Stand-in for the host's kinds of engine a server can run.
package jeus.server.identity;

public enum JeusEngineType {
	WEB, EJB, JMS
}
