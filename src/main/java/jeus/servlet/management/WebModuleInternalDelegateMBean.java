package jeus.servlet.management;

/**
 * Delegate view of the web module MBean; adds no operations of its own.
 */
public interface WebModuleInternalDelegateMBean extends WebModuleInternalMBean {
}
