// Stand-in for the host server's JAXB binding of the server configuration (server.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class WebtobThreadPoolType {
    @XmlElement(name = "number", defaultValue = "10")
    protected Integer number;
    @XmlElement(name = "threshold", defaultValue = "0")
    protected Integer threshold;
    @XmlElement(name = "thread-state-notify")
    protected ThreadStateNotifyType threadStateNotify;

    public Integer getNumber() { return number == null ? 10 : number; }
    public Integer getThreshold() { return threshold == null ? 0 : threshold; }
    public ThreadStateNotifyType getThreadStateNotify() { return threadStateNotify; }
}
