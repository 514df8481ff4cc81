// Stand-in for the host server's JAXB binding shared by the server configuration and the vendor web descriptor (server.xml, jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class SessionTrackingModeType {
    @XmlElement(name = "cookie", defaultValue = "true")
    protected Boolean cookie;
    @XmlElement(name = "url", defaultValue = "false")
    protected Boolean url;
    @XmlElement(name = "ssl", defaultValue = "false")
    protected Boolean ssl;

    // The getter reads null as true, including when the element is absent. JAXB's defaultValue
    // alone fills only an element that is present but empty.
    public Boolean getCookie() { return cookie == null ? true : cookie; }
    public void setCookie(Boolean value) { cookie = value; }
    public boolean isSetCookie() { return cookie != null; }
    public Boolean getUrl() { return url == null ? false : url; }
    public void setUrl(Boolean value) { url = value; }
    public boolean isSetUrl() { return url != null; }
    public Boolean getSsl() { return ssl == null ? false : ssl; }
    public void setSsl(Boolean value) { ssl = value; }
    public boolean isSetSsl() { return ssl != null; }
}
