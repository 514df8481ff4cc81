/*
 * Management interface of ThreadPoolMoInternal, with exactly the operations of ThreadPoolMoMBean.
 */
package jeus.servlet.management;

import jeus.management.j2ee.servlet.ThreadPoolMoMBean;

public interface ThreadPoolMoInternalMBean extends ThreadPoolMoMBean {
}
