// Stand-in for the host server's JAXB binding of the vendor web descriptor (jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class WebSocketExecutorType {
    @XmlElement(name = "min", defaultValue = "4")
    protected Integer min;
    @XmlElement(name = "max", defaultValue = "16")
    protected Integer max;
    @XmlElement(name = "keep-alive-time", defaultValue = "60000")
    protected Long keepAliveTime;
    @XmlElement(name = "queue-size", defaultValue = "-1")
    protected Integer queueSize;

    // Null reads as the annotation default, even for an absent element.
    public Integer getMin() { return min == null ? 4 : min; }
    public Integer getMax() { return max == null ? 16 : max; }
    public Long getKeepAliveTime() { return keepAliveTime == null ? 60000L : keepAliveTime; }
    public Integer getQueueSize() { return queueSize == null ? -1 : queueSize; }
}
