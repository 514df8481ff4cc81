/*
 * Management interface of the delegate, adding nothing to ServletInternalMBean.
 */
package jeus.servlet.management;

public interface ServletInternalDelegateMBean extends ServletInternalMBean {
}
