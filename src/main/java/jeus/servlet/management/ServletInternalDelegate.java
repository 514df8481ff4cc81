/*
 * Stands in for a ServletInternal as a managed object of its own and forwards every servlet
 * operation, including the permission name, to the real instance given to setRealMBeanReference.
 * It performs no permission checks itself and relies on those in the real MBean.
 */
package jeus.servlet.management;

import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;

import jeus.management.JMXManagerException;
import jeus.management.j2ee.J2EEManagedObjectSupport;
import jeus.management.j2ee.servlet.ServletInfo;

public class ServletInternalDelegate extends J2EEManagedObjectSupport implements ServletInternalDelegateMBean {
    /**
     * Volatile, so a reference set on one thread is seen by callers on others. Until it is set,
     * every forwarded call throws NullPointerException.
     */
    private volatile ServletInternal realMBeanRef;

    public ServletInternalDelegate(ObjectName parent) {
        super(parent);
    }

    public void setRealMBeanReference(ServletInternal realMBeanRef) {
        this.realMBeanRef = realMBeanRef;
    }

    @Override
    protected String initPermissionName() throws JMXManagerException {
        return realMBeanRef.initPermissionName();
    }

    public ServletInfo getServletInfo() {
        return realMBeanRef.getServletInfo();
    }

    public long getAverageExecutionTime() {
        return realMBeanRef.getAverageExecutionTime();
    }

    public boolean resumeServlet() {
        return realMBeanRef.resumeServlet();
    }

    public boolean suspendServlet() {
        return realMBeanRef.suspendServlet();
    }

    public void clearStatServlet() {
        realMBeanRef.clearStatServlet();
    }

    public Stats getstats() {
        return realMBeanRef.getstats();
    }
}
