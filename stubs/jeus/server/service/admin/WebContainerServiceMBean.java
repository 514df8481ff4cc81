// Stand-in for the host's web container service MBean interface; the engine's internal interface adds all it needs.
package jeus.server.service.admin;

public interface WebContainerServiceMBean {
}
