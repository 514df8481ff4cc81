// Stand-in for the host server's JAXB binding of the server configuration (server.xml).
package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class VirtualHostType {
    @XmlElement(name = "virtual-host-name")
    protected String virtualHostName;
    @XmlElement(name = "host-name")
    protected List<String> hostName;
    @XmlElement(name = "access-log")
    protected AccessLogType accessLog;
    @XmlElement(name = "properties")
    protected PropertiesType properties;
    @XmlElement(name = "pipeline")
    protected PipelineType pipeline;
    @XmlElement(name = "encoding")
    protected WebContainerEncodingType encoding;
    @XmlElement(name = "cookie-policy")
    protected HttpCookiePolicyType cookiePolicy;
    @XmlElement(name = "attach-stacktrace-on-error")
    protected Boolean attachStacktraceOnError;

    public String getVirtualHostName() { return virtualHostName; }
    public void setVirtualHostName(String value) { virtualHostName = value; }
    public List<String> getHostName() { if (hostName == null) hostName = new ArrayList<>(); return hostName; }
    public AccessLogType getAccessLog() { return accessLog; }
    public void setAccessLog(AccessLogType value) { accessLog = value; }
    public PropertiesType getProperties() { return properties; }
    public PipelineType getPipeline() { return pipeline; }
    public WebContainerEncodingType getEncoding() { return encoding; }
    public boolean isSetEncoding() { return encoding != null; }
    public HttpCookiePolicyType getCookiePolicy() { return cookiePolicy; }
    public boolean isSetCookiePolicy() { return cookiePolicy != null; }
    public Boolean getAttachStacktraceOnError() { return attachStacktraceOnError; }
    public boolean isSetAttachStacktraceOnError() { return attachStacktraceOnError != null; }
}
