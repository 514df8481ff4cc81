// Stand-in for the host server's JAXB binding of the server configuration (server.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class Http2Type {
    @XmlElement(name = "settings-enable-push", defaultValue = "true")
    protected Boolean settingsEnablePush;
    @XmlElement(name = "settings-max-concurrent-streams", defaultValue = "100")
    protected Integer settingsMaxConcurrentStreams;
    @XmlElement(name = "settings-max-frame-size", defaultValue = "16384")
    protected Integer settingsMaxFrameSize;
    @XmlElement(name = "settings-ack-timeout", defaultValue = "5000")
    protected Integer settingsAckTimeout;

    public Boolean getSettingsEnablePush() { return settingsEnablePush == null ? true : settingsEnablePush; }
    public Integer getSettingsMaxConcurrentStreams() { return settingsMaxConcurrentStreams == null ? 100 : settingsMaxConcurrentStreams; }
    public Integer getSettingsMaxFrameSize() { return settingsMaxFrameSize == null ? 16384 : settingsMaxFrameSize; }
    public Integer getSettingsAckTimeout() { return settingsAckTimeout == null ? 5000 : settingsAckTimeout; }
}
