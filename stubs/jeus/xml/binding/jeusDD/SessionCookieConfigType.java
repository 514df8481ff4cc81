// Stand-in for the host server's JAXB binding shared by the server configuration and the vendor web descriptor (server.xml, jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class SessionCookieConfigType {
    @XmlElement(name = "cookie-name", defaultValue = "JSESSIONID")
    protected String cookieName;
    @XmlElement(name = "url-cookie-name", defaultValue = "jsessionid")
    protected String urlCookieName;
    @XmlElement(name = "version", defaultValue = "0")
    protected Integer version;
    @XmlElement(name = "domain")
    protected String domain;
    @XmlElement(name = "path")
    protected String path;
    @XmlElement(name = "max-age", defaultValue = "-1")
    protected Integer maxAge;
    @XmlElement(name = "secure", defaultValue = "false")
    protected Boolean secure;
    @XmlElement(name = "http-only", defaultValue = "true")
    protected Boolean httpOnly;
    @XmlElement(name = "same-site")
    protected SameSiteType sameSite;
    @XmlElement(name = "comment")
    protected String comment;

    public String getCookieName() { return cookieName == null ? "JSESSIONID" : cookieName; }
    public void setCookieName(String value) { cookieName = value; }
    public boolean isSetCookieName() { return cookieName != null; }
    public String getUrlCookieName() { return urlCookieName == null ? "jsessionid" : urlCookieName; }
    public void setUrlCookieName(String value) { urlCookieName = value; }
    public boolean isSetUrlCookieName() { return urlCookieName != null; }
    public Integer getVersion() { return version == null ? 0 : version; }
    public void setVersion(Integer value) { version = value; }
    public boolean isSetVersion() { return version != null; }
    public String getDomain() { return domain; }
    public void setDomain(String value) { domain = value; }
    public boolean isSetDomain() { return domain != null; }
    public String getPath() { return path; }
    public void setPath(String value) { path = value; }
    public boolean isSetPath() { return path != null; }
    public Integer getMaxAge() { return maxAge == null ? -1 : maxAge; }
    public void setMaxAge(Integer value) { maxAge = value; }
    public boolean isSetMaxAge() { return maxAge != null; }
    public Boolean getSecure() { return secure == null ? false : secure; }
    public void setSecure(Boolean value) { secure = value; }
    public boolean isSetSecure() { return secure != null; }
    public Boolean getHttpOnly() { return httpOnly == null ? true : httpOnly; }
    public void setHttpOnly(Boolean value) { httpOnly = value; }
    public boolean isSetHttpOnly() { return httpOnly != null; }
    public SameSiteType getSameSite() { return sameSite; }
    public void setSameSite(SameSiteType value) { sameSite = value; }
    public boolean isSetSameSite() { return sameSite != null; }
    public String getComment() { return comment; }
    public void setComment(String value) { comment = value; }
    public boolean isSetComment() { return comment != null; }
}
