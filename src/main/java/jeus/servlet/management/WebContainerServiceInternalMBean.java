/*
 * Extends the web container service interface with two lookups by name, one for configuration text
 * and one for session configuration text, and both can throw JeusException.
 */
package jeus.servlet.management;

import jeus.server.service.admin.WebContainerServiceMBean;
import jeus.util.JeusException;

public interface WebContainerServiceInternalMBean extends WebContainerServiceMBean {
    String getConfiguration(String name) throws JeusException;
    String getSessionConfiguration(String name) throws JeusException;
}
