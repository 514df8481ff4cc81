// Stand-in for the host server's JAXB binding of the vendor web descriptor (jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class AsyncConfigType {
    @XmlElement(name = "async-timeout-millis", defaultValue = "30000")
    protected Long asyncTimeoutMillis;
    @XmlElement(name = "background-thread-pool")
    protected WebContainerManagedThreadPoolType backgroundThreadPool;
    @XmlElement(name = "dispatch-thread-pool")
    protected WebContainerManagedThreadPoolType dispatchThreadPool;

    public Long getAsyncTimeoutMillis() { return asyncTimeoutMillis == null ? 30000L : asyncTimeoutMillis; }
    public boolean isSetAsyncTimeoutMillis() { return asyncTimeoutMillis != null; }
    public WebContainerManagedThreadPoolType getBackgroundThreadPool() { return backgroundThreadPool; }
    public boolean isSetBackgroundThreadPool() { return backgroundThreadPool != null; }
    public WebContainerManagedThreadPoolType getDispatchThreadPool() { return dispatchThreadPool; }
    public boolean isSetDispatchThreadPool() { return dispatchThreadPool != null; }
}
