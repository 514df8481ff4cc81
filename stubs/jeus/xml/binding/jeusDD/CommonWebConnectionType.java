// Stand-in for the host server's JAXB binding of the server configuration (server.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class CommonWebConnectionType extends CommonWebListenerType {
    @XmlElement(name = "read-timeout")
    protected Integer readTimeout;
    @XmlElement(name = "reconnect-interval", defaultValue = "5000")
    protected Long reconnectInterval;
    @XmlElement(name = "reconnect-count-for-backup", defaultValue = "2147483647")
    protected Integer reconnectCountForBackup;

    public Integer getReadTimeout() { return readTimeout; }
    public boolean isSetReadTimeout() { return readTimeout != null; }
    public Long getReconnectInterval() { return reconnectInterval == null ? 5000L : reconnectInterval; }
    public Integer getReconnectCountForBackup() { return reconnectCountForBackup == null ? 2147483647 : reconnectCountForBackup; }
    public boolean isSetReconnectCountForBackup() { return reconnectCountForBackup != null; }
}
