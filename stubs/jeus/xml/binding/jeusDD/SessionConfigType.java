// Stand-in for the host server's JAXB binding shared by the server configuration and the vendor web descriptor (server.xml, jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class SessionConfigType {
    @XmlElement(name = "timeout", defaultValue = "30")
    protected Integer timeout;
    @XmlElement(name = "max-session-count", defaultValue = "-1")
    protected Integer maxSessionCount;
    @XmlElement(name = "shared", defaultValue = "false")
    protected Boolean shared;
    @XmlElement(name = "reload-persistent", defaultValue = "false")
    protected Boolean reloadPersistent;
    @XmlElement(name = "tracking-mode")
    protected SessionTrackingModeType trackingMode;
    @XmlElement(name = "session-cookie")
    protected SessionCookieConfigType sessionCookie;

    public Integer getTimeout() { return timeout == null ? 30 : timeout; }
    public void setTimeout(Integer value) { timeout = value; }
    public boolean isSetTimeout() { return timeout != null; }
    public Integer getMaxSessionCount() { return maxSessionCount == null ? -1 : maxSessionCount; }
    public void setMaxSessionCount(Integer value) { maxSessionCount = value; }
    public boolean isSetMaxSessionCount() { return maxSessionCount != null; }
    public Boolean getShared() { return shared == null ? false : shared; }
    public void setShared(Boolean value) { shared = value; }
    public boolean isSetShared() { return shared != null; }
    public Boolean getReloadPersistent() { return reloadPersistent == null ? false : reloadPersistent; }
    public void setReloadPersistent(Boolean value) { reloadPersistent = value; }
    public boolean isSetReloadPersistent() { return reloadPersistent != null; }
    public SessionTrackingModeType getTrackingMode() { return trackingMode; }
    public void setTrackingMode(SessionTrackingModeType value) { trackingMode = value; }
    public boolean isSetTrackingMode() { return trackingMode != null; }
    public SessionCookieConfigType getSessionCookie() { return sessionCookie; }
    public void setSessionCookie(SessionCookieConfigType value) { sessionCookie = value; }
    public boolean isSetSessionCookie() { return sessionCookie != null; }
}
