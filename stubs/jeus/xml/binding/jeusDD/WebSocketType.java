// Stand-in for the host server's JAXB binding of the vendor web descriptor (jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class WebSocketType {
    @XmlElement(name = "max-incoming-binary-message-buffer-size", defaultValue = "8192")
    protected Integer maxIncomingBinaryMessageBufferSize;
    @XmlElement(name = "max-incoming-text-message-buffer-size", defaultValue = "8192")
    protected Integer maxIncomingTextMessageBufferSize;
    @XmlElement(name = "blocking-send-timeout-in-millis")
    protected Long blockingSendTimeoutInMillis;
    @XmlElement(name = "async-send-timeout-in-millis")
    protected Long asyncSendTimeoutInMillis;
    @XmlElement(name = "max-session-idle-timeout-in-millis", defaultValue = "0")
    protected Long maxSessionIdleTimeoutInMillis;
    @XmlElement(name = "monitoring-period-in-millis", defaultValue = "10000")
    protected Long monitoringPeriodInMillis;
    @XmlElement(name = "websocket-executor")
    protected WebSocketExecutorType websocketExecutor;
    @XmlElement(name = "distributed-user-properties")
    protected DistributedWebSocketUserPropertiesType distributedUserProperties;

    // Null buffer sizes read as 8192, the idle timeout as 0 and the monitoring period as 10000,
    // even for absent elements. The two send timeouts have no default and return null.
    public Integer getMaxIncomingBinaryMessageBufferSize() { return maxIncomingBinaryMessageBufferSize == null ? 8192 : maxIncomingBinaryMessageBufferSize; }
    public Integer getMaxIncomingTextMessageBufferSize() { return maxIncomingTextMessageBufferSize == null ? 8192 : maxIncomingTextMessageBufferSize; }
    public Long getBlockingSendTimeoutInMillis() { return blockingSendTimeoutInMillis; }
    public boolean isSetBlockingSendTimeoutInMillis() { return blockingSendTimeoutInMillis != null; }
    public Long getAsyncSendTimeoutInMillis() { return asyncSendTimeoutInMillis; }
    public boolean isSetAsyncSendTimeoutInMillis() { return asyncSendTimeoutInMillis != null; }
    public Long getMaxSessionIdleTimeoutInMillis() { return maxSessionIdleTimeoutInMillis == null ? 0L : maxSessionIdleTimeoutInMillis; }
    public Long getMonitoringPeriodInMillis() { return monitoringPeriodInMillis == null ? 10000L : monitoringPeriodInMillis; }
    public WebSocketExecutorType getWebsocketExecutor() { return websocketExecutor; }
    public boolean isSetWebsocketExecutor() { return websocketExecutor != null; }
    public DistributedWebSocketUserPropertiesType getDistributedUserProperties() { return distributedUserProperties; }
    public boolean isSetDistributedUserProperties() { return distributedUserProperties != null; }
}
