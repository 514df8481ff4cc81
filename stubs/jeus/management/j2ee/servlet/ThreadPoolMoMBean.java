// Stand-in for the host's thread pool MBean interface.
package jeus.management.j2ee.servlet;

import java.util.Map;
import java.util.Vector;

import javax.management.j2ee.statistics.Stats;

import jeus.management.j2ee.J2EEManagedObjectMBean;

public interface ThreadPoolMoMBean extends J2EEManagedObjectMBean {
	Stats getstats();

	void clearStats();

	Vector<ThreadStateInfo> getThreadState_ALL_INFO();

	Vector<ThreadStateInfo> getThreadState(int mode);

	int getmax();

	void setmax(int value);

	int getmin();

	void setmin(int value);

	long getmaxIdleTime();

	void setmaxIdleTime(long value);

	int getmaxQueue();

	String getMaxThreadActiveTime();

	void setMaxThreadActiveTime(String value);

	String getNotifyThreshold();

	void setNotifyThreshold(String value);

	String getRestartThreshold();

	void setRestartThreshold(String value);

	String getInterruptThread();

	void setInterruptThread(String value);

	String getActiveTimeoutNotification();

	void setActiveTimeoutNotification(String value);

	boolean interruptThread(long id);

	void interruptAllThreads();

	String getThreadStackTrace(long id);

	Map<Long, String> getStackTraceOfAllThreads();
}
