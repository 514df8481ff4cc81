// Stand-in for the host server's JAXB binding of the vendor web descriptor (jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class StuckThreadHandlingType {
    @XmlElement(name = "max-stuck-thread-time", defaultValue = "0")
    protected Long maxStuckThreadTime;
    @XmlElement(name = "action-on-stuck-thread", defaultValue = "warning")
    protected ActionOnStuckThreadType actionOnStuckThread;
    @XmlElement(name = "stuck-thread-check-period", defaultValue = "0")
    protected Long stuckThreadCheckPeriod;
    @XmlElement(name = "user-warning-class")
    protected String userWarningClass;

    public Long getMaxStuckThreadTime() { return maxStuckThreadTime == null ? 0L : maxStuckThreadTime; }
    // A null action reads as WARNING here. JAXB's defaultValue covers only an element that is
    // present but empty.
    public ActionOnStuckThreadType getActionOnStuckThread() { return actionOnStuckThread == null ? ActionOnStuckThreadType.WARNING : actionOnStuckThread; }
    public Long getStuckThreadCheckPeriod() { return stuckThreadCheckPeriod == null ? 0L : stuckThreadCheckPeriod; }
    public String getUserWarningClass() { return userWarningClass; }
}
