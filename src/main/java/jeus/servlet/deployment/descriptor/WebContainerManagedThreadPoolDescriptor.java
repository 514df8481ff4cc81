/*
 * Holds a fixed copy of one managed thread pool's settings, read once from a JAXB-bound
 * configuration object in the constructor. Pool size, keep-alive and queue values are copied as
 * they are. The optional stuck-thread element goes through XMLUtils.fillDefault before its values
 * are read, and its action enum is mapped onto the pool library's StuckThreadHandlingActionType.
 * There are no setters, so every value stays as it was at construction.
 */
package jeus.servlet.deployment.descriptor;

import jeus.util.pool.StuckThreadHandlingActionType;
import jeus.util.xml.XMLUtils;
import jeus.xml.binding.jeusDD.StuckThreadHandlingType;
import jeus.xml.binding.jeusDD.WebContainerManagedThreadPoolType;

public class WebContainerManagedThreadPoolDescriptor {
	private final String name;

	private final int min;

	private final int max;

	private final long keepAliveTime;

	private final int queueSize;

	private final long maxStuckThreadTime;

	private final long stuckThreadCheckPeriod;

	private final StuckThreadHandlingActionType stuckThreadHandlingActionType;

	/**
	 * Not final because the constructor may replace the value it first reads with null.
	 */
	private String userWarningClass;

	public WebContainerManagedThreadPoolDescriptor(WebContainerManagedThreadPoolType managedThreadPoolType) {
		this.name = managedThreadPoolType.getName();
		this.min = managedThreadPoolType.getMin();
		this.max = managedThreadPoolType.getMax();
		this.keepAliveTime = managedThreadPoolType.getKeepAliveTime();
		this.queueSize = managedThreadPoolType.getQueueSize();

		StuckThreadHandlingType stuckThreadHandlingType = managedThreadPoolType.getStuckThreadHandling();
		if (stuckThreadHandlingType != null) {
			XMLUtils.fillDefault(stuckThreadHandlingType);
			this.maxStuckThreadTime = stuckThreadHandlingType.getMaxStuckThreadTime();

			// Only WARNING, INTERRUPT and IGNORE_AND_REPLACE get their own action; any other
			// constant falls through to ACTION_NONE.
			switch (stuckThreadHandlingType.getActionOnStuckThread()) {
				case WARNING:
					this.stuckThreadHandlingActionType = StuckThreadHandlingActionType.ACTION_WARNING;
					break;
				case INTERRUPT:
					this.stuckThreadHandlingActionType = StuckThreadHandlingActionType.ACTION_INTERRUPT;
					break;
				case IGNORE_AND_REPLACE:
					this.stuckThreadHandlingActionType = StuckThreadHandlingActionType.ACTION_IGNORE_AND_REPLACE;
					break;
				default:
					this.stuckThreadHandlingActionType = StuckThreadHandlingActionType.ACTION_NONE;
					break;
			}

			this.stuckThreadCheckPeriod = stuckThreadHandlingType.getStuckThreadCheckPeriod();
			this.userWarningClass = stuckThreadHandlingType.getUserWarningClass();
			// An empty class name becomes null, so callers need to test only for null to know that
			// no user warning class was configured.
			if (this.userWarningClass != null && this.userWarningClass.equals("")) {
				this.userWarningClass = null;
			}
		} else {
			// With no stuck-thread element, both timings are 0 and the action is ACTION_NONE.
			this.maxStuckThreadTime = 0;
			this.stuckThreadCheckPeriod = 0;
			this.stuckThreadHandlingActionType = StuckThreadHandlingActionType.ACTION_NONE;
			this.userWarningClass = null;
		}
	}

	public String getName() {
		return name;
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	public long getKeepAliveTime() {
		return keepAliveTime;
	}

	public int getQueueSize() {
		return queueSize;
	}

	public long getMaxStuckThreadTime() {
		return maxStuckThreadTime;
	}

	public StuckThreadHandlingActionType getStuckThreadHandlingActionType() {
		return stuckThreadHandlingActionType;
	}

	public long getStuckThreadCheckPeriod() {
		return stuckThreadCheckPeriod;
	}

	public String getUserWarningClass() {
		return userWarningClass;
	}

}
