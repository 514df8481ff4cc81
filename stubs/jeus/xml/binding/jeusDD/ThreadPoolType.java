// Stand-in for the host server's JAXB binding of the server configuration (server.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class ThreadPoolType {
    @XmlElement(name = "min", defaultValue = "10")
    protected Integer min;
    @XmlElement(name = "max", defaultValue = "20")
    protected Integer max;
    @XmlElement(name = "max-idle-time", defaultValue = "300000")
    protected Long maxIdleTime;
    @XmlElement(name = "max-queue", defaultValue = "-1")
    protected Integer maxQueue;
    @XmlElement(name = "use-auto-tuning", defaultValue = "false")
    protected Boolean useAutoTuning;
    @XmlElement(name = "limit", defaultValue = "0")
    protected Integer limit;
    @XmlElement(name = "thread-state-notify")
    protected ThreadStateNotifyType threadStateNotify;

    // These getters turn null into the annotation default, even for an absent element. JAXB
    // applies defaultValue only to an element that is present but empty.
    public Integer getMin() { return min == null ? 10 : min; }
    public void setMin(Integer value) { min = value; }
    public Integer getMax() { return max == null ? 20 : max; }
    public void setMax(Integer value) { max = value; }
    public Long getMaxIdleTime() { return maxIdleTime == null ? 300000L : maxIdleTime; }
    public void setMaxIdleTime(Long value) { maxIdleTime = value; }
    public Integer getMaxQueue() { return maxQueue == null ? -1 : maxQueue; }
    public Boolean getUseAutoTuning() { return useAutoTuning == null ? false : useAutoTuning; }
    public Integer getLimit() { return limit == null ? 0 : limit; }
    public ThreadStateNotifyType getThreadStateNotify() { return threadStateNotify; }
}
