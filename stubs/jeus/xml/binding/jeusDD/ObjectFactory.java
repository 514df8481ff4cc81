// Stand-in for the host server's JAXB object factory of the server configuration and the vendor web descriptor.
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Only eight types get a create method here, whereas a JAXB-generated factory has one for every
 * bound type.
 */
@XmlRegistry
public class ObjectFactory {
    public ServerType createServerType() { return new ServerType(); }
    public ContextType createContextType() { return new ContextType(); }
    public AccessLogType createAccessLogType() { return new AccessLogType(); }
    public AsyncConfigType createAsyncConfigType() { return new AsyncConfigType(); }
    public DistributedWebSocketUserPropertiesType createDistributedWebSocketUserPropertiesType() { return new DistributedWebSocketUserPropertiesType(); }
    public ThreadStateNotifyType createThreadStateNotifyType() { return new ThreadStateNotifyType(); }
    public WebContainerManagedThreadPoolType createWebContainerManagedThreadPoolType() { return new WebContainerManagedThreadPoolType(); }
    public WebSocketExecutorType createWebSocketExecutorType() { return new WebSocketExecutorType(); }
}
