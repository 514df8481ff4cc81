// Stand-in for the host server's JAXB binding of the server configuration (server.xml).
package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.*;

@XmlType(propOrder = {})
public class WebContainerType {
    @XmlElement(name = "web-connections")
    protected WebConnectionsType webConnections = new WebConnectionsType();
    @XmlElement(name = "virtual-host")
    protected List<VirtualHostType> virtualHost;
    @XmlElement(name = "monitoring")
    protected MonitoringType monitoring;
    @XmlElement(name = "access-log")
    protected AccessLogType accessLog;
    @XmlElement(name = "session-config")
    protected SessionConfigType sessionConfig;
    @XmlElement(name = "encoding")
    protected EncodingType encoding;
    @XmlElement(name = "pipeline")
    protected PipelineType pipeline;
    @XmlElement(name = "cookie-policy")
    protected HttpCookiePolicyType cookiePolicy;
    @XmlElement(name = "response-header")
    protected ResponseHeaderType responseHeader;
    @XmlElement(name = "jsp-engine")
    protected JspEngineType jspEngine;
    @XmlElement(name = "properties")
    protected PropertiesType properties;
    @XmlElement(name = "attach-stacktrace-on-error")
    protected Boolean attachStacktraceOnError;
    @XmlElement(name = "default-error-page")
    protected String defaultErrorPage;
    @XmlElement(name = "async-timeout-min-threads")
    protected Integer asyncTimeoutMinThreads;
    @XmlElement(name = "blocked-url-patterns")
    protected BlockedUrlPatternsType blockedUrlPatterns;

    public WebConnectionsType getWebConnections() { return webConnections; }
    public List<VirtualHostType> getVirtualHost() { if (virtualHost == null) virtualHost = new ArrayList<>(); return virtualHost; }
    public MonitoringType getMonitoring() { return monitoring; }
    public AccessLogType getAccessLog() { return accessLog; }
    public SessionConfigType getSessionConfig() { return sessionConfig; }
    public EncodingType getEncoding() { return encoding; }
    public PipelineType getPipeline() { return pipeline; }
    public HttpCookiePolicyType getCookiePolicy() { return cookiePolicy; }
    public boolean isSetCookiePolicy() { return cookiePolicy != null; }
    public ResponseHeaderType getResponseHeader() { return responseHeader; }
    public JspEngineType getJspEngine() { return jspEngine; }
    public PropertiesType getProperties() { return properties; }
    public Boolean getAttachStacktraceOnError() { return attachStacktraceOnError; }
    public boolean isSetAttachStacktraceOnError() { return attachStacktraceOnError != null; }
    public String getDefaultErrorPage() { return defaultErrorPage; }
    public boolean isSetDefaultErrorPage() { return defaultErrorPage != null; }
    public Integer getAsyncTimeoutMinThreads() { return asyncTimeoutMinThreads; }
    public boolean isSetAsyncTimeoutMinThreads() { return asyncTimeoutMinThreads != null; }
    public BlockedUrlPatternsType getBlockedUrlPatterns() { return blockedUrlPatterns; }
    public boolean isSetBlockedUrlPatterns() { return blockedUrlPatterns != null; }
}
