// Stand-in for the host server's JAXB binding of the vendor web descriptor (jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class WebContainerManagedThreadPoolType {
    @XmlElement(name = "name")
    protected String name;
    @XmlElement(name = "min", defaultValue = "10")
    protected Integer min;
    @XmlElement(name = "max", defaultValue = "20")
    protected Integer max;
    @XmlElement(name = "keep-alive-time", defaultValue = "60000")
    protected Long keepAliveTime;
    @XmlElement(name = "queue-size", defaultValue = "-1")
    protected Integer queueSize;
    @XmlElement(name = "stuck-thread-handling")
    protected StuckThreadHandlingType stuckThreadHandling;

    public String getName() { return name; }
    // Null reads as the annotation default, even for an absent element. JAXB fills only an element
    // that is present but empty.
    public Integer getMin() { return min == null ? 10 : min; }
    public Integer getMax() { return max == null ? 20 : max; }
    public Long getKeepAliveTime() { return keepAliveTime == null ? 60000L : keepAliveTime; }
    public Integer getQueueSize() { return queueSize == null ? -1 : queueSize; }
    public StuckThreadHandlingType getStuckThreadHandling() { return stuckThreadHandling; }
}
