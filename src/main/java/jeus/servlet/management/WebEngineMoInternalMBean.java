package jeus.servlet.management;

import jeus.management.j2ee.servlet.WebEngineMoMBean;

/**
 * This class has information about the web application within
 * the web container and provide methods
 * to the administration tool using JMX. -&gt; use MBean
 */
public interface WebEngineMoInternalMBean extends WebEngineMoMBean {
}
