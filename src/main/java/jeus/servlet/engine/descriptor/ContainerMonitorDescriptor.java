package jeus.servlet.engine.descriptor;

import java.io.Serializable;

/**
 * How often (milliseconds) the engine monitor checks the thread pools, the sessions and the
 * contexts' classes for reload.
 */
public class ContainerMonitorDescriptor implements Serializable {
  private long threadPoolCheckPeriod = 30000;
  private long sessionCheckPeriod = 30000;
  private long contextReloadCheckPeriod = 5000;

  public long getThreadPoolCheckPeriod() {
    return threadPoolCheckPeriod;
  }

  public void setThreadPoolCheckPeriod(long period) {
    threadPoolCheckPeriod = period;
  }

  public long getSessionCheckPeriod() {
    return sessionCheckPeriod;
  }

  public void setSessionCheckPeriod(long period) {
    sessionCheckPeriod = period;
  }

  public long getServletReloadCheckPeriod() {
    return contextReloadCheckPeriod;
  }

  public void setContextReloadCheckPeriod(long period) {
    contextReloadCheckPeriod = period;
  }
}
