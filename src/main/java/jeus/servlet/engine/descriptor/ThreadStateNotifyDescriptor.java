package jeus.servlet.engine.descriptor;

import java.io.Serializable;

/**
 * When a thread of a pool counts as stuck (max active time, milliseconds; 0 turns the check off),
 * whether stuck threads are interrupted, and when mail is sent: the thresholds are ratios of
 * stuck threads to the pool's maximum size (0 turns a notice off).
 */
public class ThreadStateNotifyDescriptor implements Serializable {
  private long maxThreadActiveTime;
  private boolean interruptThread;
  private boolean emailNotification;
  private String notifySubject;
  private double notifyThreshold;
  private String restartSubject;
  private double restartThreshold;
  private transient int lastNotifyCount;
  private transient int lastRestartCount;

  public long getMaxThreadActiveTime() {
    return maxThreadActiveTime;
  }

  public void setMaxThreadActiveTime(long maxThreadActiveTime) {
    this.maxThreadActiveTime = maxThreadActiveTime;
  }

  public boolean getInterruptThread() {
    return interruptThread;
  }

  public void setInterruptThread(boolean interruptThread) {
    this.interruptThread = interruptThread;
  }

  public boolean getEmailNotification() {
    return emailNotification;
  }

  public void setEmailNotification(boolean emailNotification) {
    this.emailNotification = emailNotification;
  }

  public String getNotifySubject() {
    return notifySubject;
  }

  public void setNotifySubject(String notifySubject) {
    this.notifySubject = notifySubject;
  }

  public double getNotifyThreshold() {
    return notifyThreshold;
  }

  public void setNotifyThreshold(double notifyThreshold) {
    this.notifyThreshold = notifyThreshold;
  }

  public String getRestartSubject() {
    return restartSubject;
  }

  public void setRestartSubject(String restartSubject) {
    this.restartSubject = restartSubject;
  }

  public double getRestartThreshold() {
    return restartThreshold;
  }

  public void setRestartThreshold(double restartThreshold) {
    this.restartThreshold = restartThreshold;
  }

  /**
   * True when the stuck count has just reached the notify threshold.
   */
  public synchronized boolean needBlockedThreadsNotify(int stuckCount, int maxThreadNum) {
    boolean crossed = crossed(notifyThreshold, lastNotifyCount, stuckCount, maxThreadNum);
    lastNotifyCount = stuckCount;
    return crossed;
  }

  /**
   * True when the stuck count has just reached the restart threshold.
   */
  public synchronized boolean needRestartReport(int stuckCount, int maxThreadNum) {
    boolean crossed = crossed(restartThreshold, lastRestartCount, stuckCount, maxThreadNum);
    lastRestartCount = stuckCount;
    return crossed;
  }

  /**
   * The threshold count is the ratio of the pool size, rounded up and at least one thread. Only
   * a rise from below it to it or above answers true, so one crossing sends one notice.
   */
  private static boolean crossed(double ratio, int previous, int stuckCount, int maxThreadNum) {
    if (ratio <= 0 || maxThreadNum <= 0) {
      return false;
    }
    int threshold = Math.max(1, (int) Math.ceil(ratio * maxThreadNum));
    return previous < threshold && stuckCount >= threshold;
  }
}
