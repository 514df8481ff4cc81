// Stand-in for the host server's JAXB binding of the vendor web descriptor (jeus-web-dd.xml).
package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.*;

@XmlRootElement(name = "jeus-web-dd")
@XmlType(propOrder = {})
public class ContextType {
    @XmlElement(name = "context-path")
    protected String contextPath;
    @XmlElement(name = "pipeline")
    protected PipelineType pipeline;
    @XmlElement(name = "user-log")
    protected WebCommonLogType userLog;
    @XmlElement(name = "enable-jsp", defaultValue = "true")
    protected Boolean enableJsp;
    @XmlElement(name = "auto-reload")
    protected AutoReloadType autoReload;
    @XmlElement(name = "webinf-first")
    protected WebinfFirstType webinfFirst;
    @XmlElement(name = "max-instance-pool-size", defaultValue = "-1")
    protected Integer maxInstancePoolSize;
    @XmlElement(name = "added-classpath")
    protected AddedClasspathType addedClasspath;
    @XmlElement(name = "use-jeus-login-manager")
    protected Boolean useJeusLoginManager;
    @XmlElement(name = "allow-indexing")
    protected AllowIndexingType allowIndexing;
    @XmlElement(name = "deny-download")
    protected DenyDownloadType denyDownload;
    @XmlElement(name = "aliasing")
    protected AliasingType aliasing;
    @XmlElement(name = "file-caching")
    protected FileCachingType fileCaching;
    @XmlElement(name = "resource-servlet")
    protected ResourceServletType resourceServlet;
    @XmlElement(name = "env")
    protected List<EnvType> env;
    @XmlElement(name = "ejb-ref")
    protected JndiRefType ejbRef;
    @XmlElement(name = "res-ref")
    protected JndiRefType resRef;
    @XmlElement(name = "res-env-ref")
    protected JndiRefType resEnvRef;
    @XmlElement(name = "message-destination-ref")
    protected JndiRefType messageDestinationRef;
    @XmlElement(name = "service-ref")
    protected JeusWebservicesClientDdType serviceRef;
    @XmlElement(name = "keep-generated")
    protected Boolean keepGenerated;
    @XmlElement(name = "fast-deploy")
    protected Boolean fastDeploy;
    @XmlElement(name = "properties")
    protected PropertiesType properties;
    @XmlElement(name = "encoding")
    protected WebAppEncodingType encoding;
    @XmlElement(name = "cookie-policy")
    protected HttpCookiePolicyType cookiePolicy;
    @XmlElement(name = "jsp-engine")
    protected JspEngineType jspEngine;
    @XmlElement(name = "attach-stacktrace-on-error")
    protected Boolean attachStacktraceOnError;
    @XmlElement(name = "keep-alive-error-response-codes")
    protected String keepAliveErrorResponseCodes;
    @XmlElement(name = "session-config")
    protected SessionConfigType sessionConfig;
    @XmlElement(name = "target-session-cluster")
    protected String targetSessionCluster;
    @XmlElement(name = "java-security-permission")
    protected JavaSecurityPermissionType javaSecurityPermission;
    @XmlElement(name = "async-config")
    protected AsyncConfigType asyncConfig;
    @XmlElement(name = "web-security")
    protected WebSecurityType webSecurity;
    @XmlElement(name = "websocket")
    protected WebSocketType websocket;
    @XmlElement(name = "node-java-context")
    protected Boolean nodeJavaContext;
    @XmlElement(name = "batch-thread-pool")
    protected DedicatedPoolType batchThreadPool;
    @XmlElement(name = "library-ref")
    protected List<LibraryRefType> libraryRef;
    @XmlElement(name = "osgi")
    protected OsgiType osgi;
    @XmlElement(name = "role-mapping")
    protected RoleMappingType roleMapping;

    public String getContextPath() { return contextPath; }
    public PipelineType getPipeline() { return pipeline; }
    public WebCommonLogType getUserLog() { return userLog; }
    public boolean isSetUserLog() { return userLog != null; }
    public Boolean getEnableJsp() { return enableJsp == null ? true : enableJsp; }
    public boolean isSetEnableJsp() { return enableJsp != null; }
    public AutoReloadType getAutoReload() { return autoReload; }
    public WebinfFirstType getWebinfFirst() { return webinfFirst; }
    public boolean isSetWebinfFirst() { return webinfFirst != null; }
    public Integer getMaxInstancePoolSize() { return maxInstancePoolSize == null ? -1 : maxInstancePoolSize; }
    public boolean isSetMaxInstancePoolSize() { return maxInstancePoolSize != null; }
    public AddedClasspathType getAddedClasspath() { return addedClasspath; }
    public Boolean getUseJeusLoginManager() { return useJeusLoginManager; }
    public boolean isSetUseJeusLoginManager() { return useJeusLoginManager != null; }
    public AllowIndexingType getAllowIndexing() { return allowIndexing; }
    public DenyDownloadType getDenyDownload() { return denyDownload; }
    public AliasingType getAliasing() { return aliasing; }
    public FileCachingType getFileCaching() { return fileCaching; }
    public ResourceServletType getResourceServlet() { return resourceServlet; }
    public List<EnvType> getEnv() { if (env == null) env = new ArrayList<>(); return env; }
    public JndiRefType getEjbRef() { return ejbRef; }
    public JndiRefType getResRef() { return resRef; }
    public JndiRefType getResEnvRef() { return resEnvRef; }
    public JndiRefType getMessageDestinationRef() { return messageDestinationRef; }
    public JeusWebservicesClientDdType getServiceRef() { return serviceRef; }
    public Boolean getKeepGenerated() { return keepGenerated; }
    public boolean isSetKeepGenerated() { return keepGenerated != null; }
    public Boolean getFastDeploy() { return fastDeploy; }
    public boolean isSetFastDeploy() { return fastDeploy != null; }
    public PropertiesType getProperties() { return properties; }
    public WebAppEncodingType getEncoding() { return encoding; }
    public HttpCookiePolicyType getCookiePolicy() { return cookiePolicy; }
    public boolean isSetCookiePolicy() { return cookiePolicy != null; }
    public JspEngineType getJspEngine() { return jspEngine; }
    public Boolean getAttachStacktraceOnError() { return attachStacktraceOnError; }
    public boolean isSetAttachStacktraceOnError() { return attachStacktraceOnError != null; }
    public String getKeepAliveErrorResponseCodes() { return keepAliveErrorResponseCodes; }
    public boolean isSetKeepAliveErrorResponseCodes() { return keepAliveErrorResponseCodes != null; }
    public SessionConfigType getSessionConfig() { return sessionConfig; }
    public String getTargetSessionCluster() { return targetSessionCluster; }
    public boolean isSetTargetSessionCluster() { return targetSessionCluster != null; }
    public JavaSecurityPermissionType getJavaSecurityPermission() { return javaSecurityPermission; }
    public boolean isSetJavaSecurityPermission() { return javaSecurityPermission != null; }
    public AsyncConfigType getAsyncConfig() { return asyncConfig; }
    public boolean isSetAsyncConfig() { return asyncConfig != null; }
    public WebSecurityType getWebSecurity() { return webSecurity; }
    public boolean isSetWebSecurity() { return webSecurity != null; }
    public WebSocketType getWebsocket() { return websocket; }
    public boolean isSetWebsocket() { return websocket != null; }
    public Boolean getNodeJavaContext() { return nodeJavaContext; }
    public boolean isSetNodeJavaContext() { return nodeJavaContext != null; }
    public DedicatedPoolType getBatchThreadPool() { return batchThreadPool; }
    public List<LibraryRefType> getLibraryRef() { if (libraryRef == null) libraryRef = new ArrayList<>(); return libraryRef; }
    public OsgiType getOsgi() { return osgi; }
    public boolean isSetOsgi() { return osgi != null; }
    public RoleMappingType getRoleMapping() { return roleMapping; }
}
