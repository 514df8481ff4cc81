// Stand-in for the host server's JAXB binding of the server configuration (server.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class ThreadStateNotifyType {
    @XmlElement(name = "max-thread-active-time", defaultValue = "0")
    protected Long maxThreadActiveTime;
    @XmlElement(name = "interrupt-thread", defaultValue = "false")
    protected Boolean interruptThread;
    @XmlElement(name = "active-timeout-notification", defaultValue = "false")
    protected Boolean activeTimeoutNotification;
    @XmlElement(name = "notify-subject")
    protected String notifySubject;
    @XmlElement(name = "notify-threshold-ratio", defaultValue = "0")
    protected Float notifyThresholdRatio;
    @XmlElement(name = "restart-subject")
    protected String restartSubject;
    @XmlElement(name = "restart-threshold-ratio", defaultValue = "0")
    protected Float restartThresholdRatio;

    // Null reads as 0, false or 0f here, even for an absent element. JAXB's defaultValue covers
    // only an element that is present but empty.
    public Long getMaxThreadActiveTime() { return maxThreadActiveTime == null ? 0L : maxThreadActiveTime; }
    public Boolean getInterruptThread() { return interruptThread == null ? false : interruptThread; }
    public Boolean getActiveTimeoutNotification() { return activeTimeoutNotification == null ? false : activeTimeoutNotification; }
    public String getNotifySubject() { return notifySubject; }
    public Float getNotifyThresholdRatio() { return notifyThresholdRatio == null ? 0f : notifyThresholdRatio; }
    public String getRestartSubject() { return restartSubject; }
    public Float getRestartThresholdRatio() { return restartThresholdRatio == null ? 0f : restartThresholdRatio; }
}
