package jeus.servlet.management;

import jeus.management.j2ee.J2EEDeployedObjectMBean;

/**
 * Management interface of a web module (JSR-77 WebModule).
 */
public interface WebModuleInternalMBean extends J2EEDeployedObjectMBean {

    /** The object names of the servlets of the module. */
    String[] getservlets();
}
