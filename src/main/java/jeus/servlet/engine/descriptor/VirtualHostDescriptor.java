/*
 * Holds the settings of one virtual host under a name fixed at construction. These cover the host
 * names and ports it answers to, properties, the access log, request and response encodings,
 * cookie encoding, stack-trace display and a port-mapping flag. The constructor creates an empty
 * host list and a new PipelineImpl, so getPipeline returns a non-null pipeline until setPipeline
 * replaces it. The host list is returned live, so callers see every later add and remove.
 */
package jeus.servlet.engine.descriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jeus.servlet.valve.Pipeline;
import jeus.servlet.valve.PipelineImpl;
import jeus.xml.binding.jeusDD.AccessLogType;
import jeus.xml.binding.jeusDD.PropertiesType;

public class VirtualHostDescriptor implements Serializable {
    private final String virtualHostName;
    private final List<String> hostNameAndPortList;
    private PropertiesType properties;
    private AccessLogType accessLogType;
    private String defaultRequestEncoding;
    private String clientOverrideRequestEncoding;
    private String forcedRequestEncoding;
    private String defaultResponseEncoding;
    private String forcedResponseEncoding;
    private boolean cookieValueApplyEncodingRule;
    private String cookieValueCharsetEncoding;
    private boolean attachStacktraceOnError;
    private boolean hasPortMapping;
    private Pipeline pipeline;
    
    
    public VirtualHostDescriptor(String virtualHostName) {
        this.hostNameAndPortList = new ArrayList<String>();
        this.pipeline = new PipelineImpl();
        this.virtualHostName = virtualHostName;
    }
    
    /**
     * Null or blank names are dropped and others are trimmed before storing, so " host:80 " is
     * kept as "host:80". Repeated names are not checked and are added again.
     */
    public void addHostNameAndPort(String name) {
        if (name == null || name.trim().isEmpty())
            return;
        
        hostNameAndPortList.add(name.trim());
    }
    
    /**
     * Matches with String.equals against the stored trimmed form and removes only the first equal
     * entry. " host:80 " would not remove "host:80".
     */
    public void removeHostNameAndPort(String hostName) {
        hostNameAndPortList.remove(hostName);
    }
    
    public List<String> getHostNameAndPortList() {
        return hostNameAndPortList;
    }
    
    @Override
    public String toString() {
        return virtualHostName;
    }
    
    public String getVirtualHostName() {
        return virtualHostName;
    }
    
    public PropertiesType getProperties() {
        return properties;
    }
    
    public void setProperties(PropertiesType properties) {
        this.properties = properties;
    }
    
    public void setAccessLogType(AccessLogType accessLogType) {
        this.accessLogType = accessLogType;
    }
    
    public AccessLogType getAccessLogType() {
        return accessLogType;
    }
    
    public String getForcedRequestEncoding() {
        return forcedRequestEncoding;
    }
    
    public void setForcedRequestEncoding(String forcedRequestEncoding) {
        this.forcedRequestEncoding = forcedRequestEncoding;
    }
    
    public void setClientOverrideRequestEncoding(String clientOverrideRequestEncoding) {
        this.clientOverrideRequestEncoding = clientOverrideRequestEncoding;
    }
    
    public String getClientOverrideRequestEncoding() {
        return clientOverrideRequestEncoding;
    }

    public void setDefaultRequestEncoding(String defaultRequestEncoding) {
        this.defaultRequestEncoding = defaultRequestEncoding;
    }

    public String getDefaultRequestEncoding() {
        return this.defaultRequestEncoding;
    }

    public String getDefaultResponseEncoding() {
        return defaultResponseEncoding;
    }

    public void setDefaultResponseEncoding(String defaultResponseEncoding) {
        this.defaultResponseEncoding = defaultResponseEncoding;
    }
    
    public String getForcedResponseEncoding() {
        return forcedResponseEncoding;
    }
    
    public void setForcedResponseEncoding(String forcedResponseEncoding) {
        this.forcedResponseEncoding = forcedResponseEncoding;
    }
    
    /**
     * Takes a Boolean so null can mean unset. Null leaves the current value unchanged, which is
     * false unless set earlier.
     */
    public void setCookieValueApplyEncodingRule(Boolean cookieValueApplyEncodingRule) {
        if (cookieValueApplyEncodingRule != null) {
            this.cookieValueApplyEncodingRule = cookieValueApplyEncodingRule;
        }
    }
    
    public void setCookieValueCharsetEncoding(String cookieValueCharsetEncoding) {
        this.cookieValueCharsetEncoding = cookieValueCharsetEncoding;
    }

    public boolean isCookieValueApplyEncodingRule() {
        return cookieValueApplyEncodingRule;
    }

    public String getCookieValueCharsetEncoding() {
        return cookieValueCharsetEncoding;
    }
    
    public void setAttachStacktraceOnError(boolean attachStacktraceOnError) {
        this.attachStacktraceOnError = attachStacktraceOnError;
    }
    
    public boolean isAttachStacktraceOnError() {
        return attachStacktraceOnError;
    }
    
    /**
     * One-way switch: it only sets the flag to true, and no method clears it.
     */
    public void setHasPortMapping() {
        hasPortMapping = true;
    }
    
    public boolean hasPortMapping() {
        return hasPortMapping;
    }
    
    public Pipeline getPipeline() {
        return pipeline;
    }
    
    /**
     * Replaces the pipeline created in the constructor. Passing null is not checked, and
     * getPipeline would then return null.
     */
    public void setPipeline(Pipeline pipeline) {
        this.pipeline = pipeline;
    }
}
