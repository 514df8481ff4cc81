/*
 * Exposes one servlet, held as a ServletWrapper, as a JMX managed object: reads such as servlet
 * info and average execution time, and controls such as suspend, resume and clearing statistics,
 * each pass a resource permission check before reaching the wrapper. Permission names extend the
 * parent module's permission name, and the two servlet-specific permissions are built from that
 * name in makePermissions. Statistics live in a ServletStatsHolder owned by this object, and the
 * service-time entry in it is created lazily on first use and feeds the average.
 */
package jeus.servlet.management;

import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;

import jeus.management.ClientSideJMXUtility;
import jeus.management.j2ee.J2EEManagedObjectMBean;
import jeus.management.j2ee.J2EEManagedObjectSupport;
import jeus.management.j2ee.servlet.ServletInfo;
import jeus.management.j2ee.servlet.ServletStatsHolder;
import jeus.management.j2ee.statistics.StatisticHolder;
import jeus.management.j2ee.statistics.TimeStatisticHolder;
import jeus.security.base.SecurityCommonService;
import jeus.security.resource.ResourcePermission;
import jeus.security.util.PermissionMaker;
import jeus.servlet.engine.ServletWrapper;

public class ServletInternal extends J2EEManagedObjectSupport
        implements ServletInternalMBean {
    /**
     * Cast from the Object passed to the constructor, so a non-null target of another type fails
     * there with ClassCastException.
     */
    private final ServletWrapper target;
    private final ServletStatsHolder stats;
    private ResourcePermission servletInfoPermission;
    private ResourcePermission servletControlPermission;

    /**
     * Builds the MBean and registers it through the inherited createMBean with type "Servlet". Any
     * failure, checked or not, is rethrown wrapped in a RuntimeException, so callers need no
     * throws clause.
     */
    public static J2EEManagedObjectMBean createMBean(String mBeanName,
                                                     ObjectName parent,
                                                     Object target) {
        try {
            ServletInternal object = new ServletInternal(parent, target);
            return object.createMBean(mBeanName, "Servlet", parent, parentKeyMap, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public ServletInternal(ObjectName parent, Object target) {
        super(parent);
        this.target = (ServletWrapper) target;
        stats = new ServletStatsHolder();
    }

    @Override
    protected String initPermissionName() {
        // Asks the parent, through a JMX proxy, for its permission name and appends ".servlet."
        // and this object's name, e.g. parent name P and servlet name S give P.servlet.S.
        J2EEManagedObjectMBean module = ((J2EEManagedObjectMBean) ClientSideJMXUtility.getProxy(mbs, parentObjectName, J2EEManagedObjectMBean.class, false));
        String name = module.getPermissionName();
        name = name + ".servlet." + this.myNameString;
        return name;
    }

    @Override
    protected void makePermissions() {
        super.makePermissions();
        // Both permissions are derived from permissionName, so they follow whatever
        // initPermissionName produced.
        servletInfoPermission = PermissionMaker.makeResourcePermission(permissionName, "servletInfo");
        servletControlPermission = PermissionMaker.makeResourcePermission(permissionName, "servletControl");
    }

    public Stats getstats() {
        SecurityCommonService.checkPermissionWithRuntimeException(getstatsPermission);
        return stats.toValueObject();
    }

    public void setStatistic(final StatisticHolder statistic) {
        stats.setStatistic(statistic);
    }

    public ServletInfo getServletInfo() {
        SecurityCommonService.checkPermissionWithRuntimeException(servletInfoPermission);
        // With no wrapper there is nothing to describe, so null is returned rather than failing.
        if (target == null) return null;
        return target.getServletInfo();
    }


    public long getAverageExecutionTime() {
        SecurityCommonService.checkPermissionWithRuntimeException(servletInfoPermission);
        TimeStatisticHolder timeStat = getALL_THREAD_COUNT();
        long count = timeStat.getCount();
        // With no recorded calls this returns 0 instead of dividing by zero. Otherwise integer
        // division truncates, e.g. a total of 1000 over 3 calls gives 333.
        if (count == 0) {
            return 0;
        }
        return timeStat.getTotalTime() / timeStat.getCount();
    }

    public boolean resumeServlet() {
        SecurityCommonService.checkPermissionWithRuntimeException(servletControlPermission);
        return target.execResume();
    }

    public boolean suspendServlet() {
        SecurityCommonService.checkPermissionWithRuntimeException(servletControlPermission);
        return target.execSuspend();
    }

    public void clearStatServlet() {
        SecurityCommonService.checkPermissionWithRuntimeException(servletControlPermission);
        target.clearStatistic();
    }

    /**
     * Returns the service-time holder, creating it on the first call. The unlocked read serves the
     * common case, and the re-check under the lock on stats keeps two threads that both saw null
     * from each creating one through this method.
     */
    public TimeStatisticHolder getALL_THREAD_COUNT() {
        TimeStatisticHolder stat = stats.getSERVICE_TIME();
        if (stat != null) return stat;
        synchronized (stats) {
            stat = stats.getSERVICE_TIME();
            if (stat != null) return stat;
            return stats.createSERVICE_TIME();
        }
    }
}
