/*
 * Management interface of ServletInternal, with exactly the operations of ServletMBean.
 */
package jeus.servlet.management;

import jeus.management.j2ee.ServletMBean;

public interface ServletInternalMBean extends ServletMBean {
}
