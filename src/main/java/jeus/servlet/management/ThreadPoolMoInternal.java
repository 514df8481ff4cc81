/*
 * Exposes a servlet engine's ThreadPoolManager as a JMX managed object. Each operation first
 * checks one of three resource permissions: the inherited stats permission for getstats, an info
 * permission for reading pool sizes, thread states and stack traces, and a control permission for
 * changing sizes, interrupting threads, clearing stats and reading or writing the thread-state
 * notification settings. Pool sizes are read from the manager's thread pool descriptor.
 * Notification settings go through a ThreadStateNotifyDescriptor that may be absent, in which case
 * writes are dropped and reads return fixed defaults. These settings arrive and leave as strings
 * and are parsed or formatted here.
 */
package jeus.servlet.management;

import java.util.Map;
import java.util.Vector;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;

import jeus.management.ClientSideJMXUtility;
import jeus.management.j2ee.J2EEManagedObject;
import jeus.management.j2ee.J2EEManagedObjectMBean;
import jeus.management.j2ee.J2EEManagedObjectSupport;
import jeus.management.j2ee.servlet.ThreadPoolStatsHolder;
import jeus.management.j2ee.servlet.ThreadStateInfo;
import jeus.security.base.SecurityCommonService;
import jeus.security.resource.ResourcePermission;
import jeus.security.util.PermissionMaker;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.descriptor.ThreadStateNotifyDescriptor;

public class ThreadPoolMoInternal extends J2EEManagedObjectSupport implements ThreadPoolMoInternalMBean {
    private ThreadPoolManager target;
    /**
     * One holder is reused across getstats calls, and the manager refreshes it each time before a
     * snapshot is taken.
     */
    private ThreadPoolStatsHolder thPoolStats;
    private ResourcePermission threadPoolInfoPermission;
    private ResourcePermission threadPoolControlPermission;

    /**
     * The argument order, target before parent, is the reverse of the ServletInternal constructor.
     */
    public ThreadPoolMoInternal(Object target, ObjectName parent) {
        super(parent);

        this.target = (ThreadPoolManager) target;
        thPoolStats = new ThreadPoolStatsHolder();
    }

    /**
     * Registers with type "JeusService" and the extra "ThreadPool_WEBC" argument. Unlike
     * ServletInternal, an InstanceAlreadyExistsException reaches the caller unwrapped.
     */
    public static J2EEManagedObject createMBean(String mBeanName, ObjectName parent, Object target) throws InstanceAlreadyExistsException {
        ThreadPoolMoInternal object = new ThreadPoolMoInternal(target, parent);
        return object.createMBean(mBeanName, "JeusService", parent, parentKeyMap, "ThreadPool_WEBC");
    }

    @Override
    protected String initPermissionName() {
        J2EEManagedObjectMBean module = ((J2EEManagedObjectMBean) ClientSideJMXUtility.getProxy(mbs, parentObjectName, J2EEManagedObjectMBean.class, false));
        String name = module.getPermissionName();
        // Uses the same scheme as the servlet MBean but with ".threadPool." as the separator, e.g.
        // P.threadPool.N.
        name = name + ".threadPool." + this.myNameString;
        return name;
    }

    @Override
    protected void makePermissions() {
        super.makePermissions();
        threadPoolInfoPermission = PermissionMaker.makeResourcePermission(permissionName, "threadPoolInfo");
        threadPoolControlPermission = PermissionMaker.makeResourcePermission(permissionName, "threadPoolControl");
    }

    public Stats getstats() {
        SecurityCommonService.checkPermissionWithRuntimeException(getstatsPermission);
        // updateStats fills the shared holder from the live pool, and the holder it returns is
        // turned into a value object for the caller.
        return target.updateStats(thPoolStats).toValueObject();
    }

    public void clearStats() {
        SecurityCommonService.checkPermissionWithRuntimeException(threadPoolControlPermission);
        target.clearStats();
    }

    public Vector<ThreadStateInfo> getThreadState_ALL_INFO() {
        // Shorthand for getThreadState with the fixed mode 2.
        return getThreadState(2);
    }

    public Vector<ThreadStateInfo> getThreadState(int mode) {
        SecurityCommonService.checkPermissionWithRuntimeException(threadPoolInfoPermission);
        // The manager's result is copied into a fresh Vector, so the caller can alter the list
        // without touching the manager's collection.
        Vector<ThreadStateInfo> states = new Vector<ThreadStateInfo>();
        states.addAll(target.getThreadState(mode));
        return states;
    }

    public int getmax() {
        SecurityCommonService.checkPermissionWithRuntimeException(threadPoolInfoPermission);
        return target.getThreadPoolDescriptor().getMaxThreadNum();
    }

    public long getmaxIdleTime() {
        SecurityCommonService.checkPermissionWithRuntimeException(threadPoolInfoPermission);
        return target.getThreadPoolDescriptor().getMaxIdleTime();
    }

    public int getmaxQueue() {
        SecurityCommonService.checkPermissionWithRuntimeException(threadPoolInfoPermission);
        return target.getThreadPoolDescriptor().getMaxQueue();
    }

    public int getmaxWaitQueue() {
        SecurityCommonService.checkPermissionWithRuntimeException(threadPoolInfoPermission);
        // Reports a fixed 0 rather than a value taken from the pool.
        return 0;
    }

    public int getmin() {
        SecurityCommonService.checkPermissionWithRuntimeException(threadPoolInfoPermission);
        return target.getThreadPoolDescriptor().getMinThreadNum();
    }

    public int getstep() {
        SecurityCommonService.checkPermissionWithRuntimeException(threadPoolInfoPermission);
        // Reports a fixed step of 1 whatever the configuration.
        return 1;
    }

    public void setmax(int value) {
        SecurityCommonService.checkPermissionWithRuntimeException(threadPoolControlPermission);
        // Unlike setmin, there is no range check here, and the value goes straight to the manager.
        target.setMaxThreadNum(value);
    }

    public void setmaxIdleTime(long value) {
        SecurityCommonService.checkPermissionWithRuntimeException(threadPoolControlPermission);
        target.setMaxIdleTime(value);
    }

    @Deprecated
    public void setmaxWaitQueue(int value) {
    }

    public void setmin(int value) {
        SecurityCommonService.checkPermissionWithRuntimeException(threadPoolControlPermission);
        // the minimum must be non-negative and not above the maximum
        if (value < 0 || target.getMaxThreadNum() < value) {
            // Rejected values are dropped silently, with no exception. With a maximum of 10,
            // setmin(12) and setmin(-1) change nothing, while setmin(10) is applied. The maximum
            // is read from the manager, not from the descriptor.
            return;
        }
        target.setMinThreadNum(value);
    }

    @Deprecated
    public void setstep(int value) {
    }


    public void setMaxThreadActiveTime(String value) {
        SecurityCommonService.checkPermissionWithRuntimeException(threadPoolControlPermission);
        ThreadStateNotifyDescriptor desc = target.getThreadStateNotifyDescriptor();
        // Without a notify descriptor the value is ignored. Otherwise it is parsed as a long, so
        // text such as "abc" or "1.5" throws NumberFormatException.
        if (desc != null)
            desc.setMaxThreadActiveTime(Long.valueOf(value).longValue());
    }

    public void setNotifyThreshold(String value) {
        SecurityCommonService.checkPermissionWithRuntimeException(threadPoolControlPermission);
        ThreadStateNotifyDescriptor desc = target.getThreadStateNotifyDescriptor();
        // Parsed with Double.valueOf, so "0.8" and "8e-1" both give 0.8, and unparsable text
        // throws NumberFormatException.
        if (desc != null)
            desc.setNotifyThreshold(Double.valueOf(value).doubleValue());
    }

    public void setRestartThreshold(String value) {
        SecurityCommonService.checkPermissionWithRuntimeException(threadPoolControlPermission);
        ThreadStateNotifyDescriptor desc = target.getThreadStateNotifyDescriptor();
        if (desc != null)
            desc.setRestartThreshold(Double.valueOf(value).doubleValue());
    }

    public void setInterruptThread(String value) {
        SecurityCommonService.checkPermissionWithRuntimeException(threadPoolControlPermission);
        ThreadStateNotifyDescriptor desc = target.getThreadStateNotifyDescriptor();
        // Boolean.valueOf yields true only for "true" in any letter case. Any other text, null
        // included, sets false rather than failing.
        if (desc != null)
            desc.setInterruptThread(Boolean.valueOf(value).booleanValue());
    }

    public void setActiveTimeoutNotification(String value) {
        SecurityCommonService.checkPermissionWithRuntimeException(threadPoolControlPermission);
        ThreadStateNotifyDescriptor desc = target.getThreadStateNotifyDescriptor();
        // This setting is stored as the descriptor's email notification flag and is parsed the
        // same way as setInterruptThread.
        if (desc != null)
            desc.setEmailNotification(Boolean.valueOf(value).booleanValue());
    }

    public String getMaxThreadActiveTime() {
        // Reading these notification settings requires the control permission, not the info
        // permission.
        SecurityCommonService.checkPermissionWithRuntimeException(threadPoolControlPermission);
        ThreadStateNotifyDescriptor desc = target.getThreadStateNotifyDescriptor();
        // The fallback texts match what String.valueOf gives for 0, 0.0 and false, so a caller
        // sees the same text for a missing descriptor as for one holding zero values.
        if (desc != null)
            return String.valueOf(desc.getMaxThreadActiveTime());
        else
            return "0";
    }

    public String getNotifyThreshold() {
        SecurityCommonService.checkPermissionWithRuntimeException(threadPoolControlPermission);
        ThreadStateNotifyDescriptor desc = target.getThreadStateNotifyDescriptor();
        if (desc != null)
            return String.valueOf(desc.getNotifyThreshold());
        else
            return "0.0";
    }

    public String getRestartThreshold() {
        SecurityCommonService.checkPermissionWithRuntimeException(threadPoolControlPermission);
        ThreadStateNotifyDescriptor desc = target.getThreadStateNotifyDescriptor();
        if (desc != null)
            return String.valueOf(desc.getRestartThreshold());
        else
            return "0.0";
    }

    public String getInterruptThread() {
        SecurityCommonService.checkPermissionWithRuntimeException(threadPoolControlPermission);
        ThreadStateNotifyDescriptor desc = target.getThreadStateNotifyDescriptor();
        if (desc != null)
            return String.valueOf(desc.getInterruptThread());
        else
            return "false";
    }

    public String getActiveTimeoutNotification() {
        SecurityCommonService.checkPermissionWithRuntimeException(threadPoolControlPermission);
        ThreadStateNotifyDescriptor desc = target.getThreadStateNotifyDescriptor();
        if (desc != null)
            return String.valueOf(desc.getEmailNotification());
        else
            return "false";
    }

    /**
     * Interrupting a thread needs the control permission, while reading a thread's stack trace
     * needs only the info permission.
     */
    public boolean interruptThread(long id) {
        SecurityCommonService.checkPermissionWithRuntimeException(threadPoolControlPermission);
        return target.interruptThread(id);
    }

    public void interruptAllThreads() {
        SecurityCommonService.checkPermissionWithRuntimeException(threadPoolControlPermission);
        target.interruptAllThreads();
    }

    public String getThreadStackTrace(long id) {
        SecurityCommonService.checkPermissionWithRuntimeException(threadPoolInfoPermission);
        return target.getThreadStackTrace(id);
    }

    public Map<Long, String> getStackTraceOfAllThreads() {
        SecurityCommonService.checkPermissionWithRuntimeException(threadPoolInfoPermission);
        // The manager's map is returned as it is, without the copy that getThreadState makes.
        return target.getStackTraceOfAllThreads();
    }
}
