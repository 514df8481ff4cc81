/*
 * Converts one JAXB-bound context element of the JEUS web deployment descriptor into a new
 * ContextDescriptor. Each setting comes from one of three places: the element itself, schema
 * defaults obtained through XMLUtils, or the enclosing VirtualHostDescriptor. getContextDescriptor
 * is the only public entry point and walks the element section by section, starting with
 * processPipeline, which instantiates the configured valve classes and appends them to the
 * descriptor's pipeline. Nothing but the logger is shared between calls. A bad keep-alive error
 * code aborts the conversion with DescriptorException, while a valve class that cannot be loaded,
 * accessed or instantiated is only logged and skipped.
 */
package jeus.servlet.deployment.descriptor;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.descriptor.ThreadPoolDescriptor;
import jeus.servlet.engine.descriptor.VirtualHostDescriptor;
import jeus.servlet.engine.descriptor.WebSocketDescriptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer4;
import jeus.servlet.valve.ValveBase;
import jeus.util.logging.JeusLogger;
import jeus.util.xml.XMLUtils;
import jeus.xml.binding.ObjectFactoryHelper;
import jeus.xml.binding.jeusDD.AddedClasspathType;
import jeus.xml.binding.jeusDD.AliasType;
import jeus.xml.binding.jeusDD.AliasingType;
import jeus.xml.binding.jeusDD.AllowIndexingType;
import jeus.xml.binding.jeusDD.AsyncConfigType;
import jeus.xml.binding.jeusDD.AutoReloadType;
import jeus.xml.binding.jeusDD.ContextType;
import jeus.xml.binding.jeusDD.DenyDownloadType;
import jeus.xml.binding.jeusDD.DistributedWebSocketUserPropertiesType;
import jeus.xml.binding.jeusDD.EncodingSubType;
import jeus.xml.binding.jeusDD.FileCachingType;
import jeus.xml.binding.jeusDD.HttpCookiePolicyType;
import jeus.xml.binding.jeusDD.JndiRefType;
import jeus.xml.binding.jeusDD.JspEngineType;
import jeus.xml.binding.jeusDD.ObjectFactory;
import jeus.xml.binding.jeusDD.PipelineType;
import jeus.xml.binding.jeusDD.PropertiesType;
import jeus.xml.binding.jeusDD.PropertyType;
import jeus.xml.binding.jeusDD.RequestURLMappingEncodingType;
import jeus.xml.binding.jeusDD.ResourceServletType;
import jeus.xml.binding.jeusDD.SessionConfigType;
import jeus.xml.binding.jeusDD.ValveType;
import jeus.xml.binding.jeusDD.WebAppEncodingType;
import jeus.xml.binding.jeusDD.WebAppRequestEncodingType;
import jeus.xml.binding.jeusDD.WebCommonLogType;
import jeus.xml.binding.jeusDD.WebContainerManagedThreadPoolType;
import jeus.xml.binding.jeusDD.WebSecurityType;
import jeus.xml.binding.jeusDD.WebSocketExecutorType;
import jeus.xml.binding.jeusDD.WebSocketType;
import jeus.xml.binding.jeusDD.WebinfFirstType;
import jeus.xml.binding.jeusDD.WriteValueOnHeaderPolicyType;

/**
 * Static-only helper with no instance state; every call to getContextDescriptor builds and returns
 * its own descriptor.
 */
public class JeusWebDescriptorJaxbHelper {
    /**
     * Used only by processPipeline to report a valve class it could not create.
     */
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.valve");

    /**
     * virtualHostDescriptor is dereferenced whenever the element leaves out encoding, cookie
     * policy or attach-stacktrace-on-error, so callers must pass a non-null host in those cases.
     * The raw contextType is also stored on the result so later code can read values this method
     * does not map.
     */
    public static ContextDescriptor getContextDescriptor(ContextType contextType, VirtualHostDescriptor virtualHostDescriptor) throws DescriptorException {
        ContextDescriptor contextDescriptor = new ContextDescriptor();

        contextDescriptor.setContextPath(contextType.getContextPath());

        // Valves are built and attached before anything else, so the descriptor's pipeline already
        // holds them, in document order, when the rest of the settings are copied.
        PipelineType pipelineType = contextType.getPipeline();
        if (pipelineType != null) {
            processPipeline(pipelineType, contextDescriptor);
        }

        if (contextType.isSetUserLog()) {
            WebCommonLogType _userLog = contextType.getUserLog();
            // fillDefault completes any unset fields of the log element with schema defaults
            // before the descriptor takes it over.
            XMLUtils.fillDefault(_userLog);
            contextDescriptor.setLogging(_userLog);
        }

        if (contextType.isSetEnableJsp()) {
            contextDescriptor.setEnableJSP(contextType.getEnableJsp());
        } else {
            // An explicit value wins; otherwise the schema default declared for the enableJsp
            // property of the element's class is used, so the flag is never left unresolved.
            contextDescriptor.setEnableJSP((Boolean) XMLUtils.getDefaultValue((contextType).getClass(), "enableJsp", Boolean.class));
        }

        AutoReloadType _autoreloadConf = contextType.getAutoReload();
        if (_autoreloadConf != null) {
            // Filling defaults first lets the four getters below return schema defaults for any
            // sub-element the user left out.
            XMLUtils.fillDefault(_autoreloadConf);
            contextDescriptor.setAutoReload(_autoreloadConf.getEnableReload());
            contextDescriptor.setUseJvmHotSwap(_autoreloadConf.getUseJvmHotswap());
            contextDescriptor.setCheckOnDemand(_autoreloadConf.getCheckOnDemand());
            contextDescriptor.setReloadTimeOut(_autoreloadConf.getReloadTimeout());
        }

        // Excluded packages are recorded only when webinf-first is enabled. An absent element
        // forces false rather than consulting a schema default.
        if (contextType.isSetWebinfFirst()) {
            WebinfFirstType _webinfFirstType = contextType.getWebinfFirst();
            boolean _webinfFirstSetBool = _webinfFirstType.isEnabled();
            contextDescriptor.setWebinfFirst(_webinfFirstSetBool);

            if (_webinfFirstSetBool) {
                if (_webinfFirstType.isSetExcludedPackage()) {
                    List<String> _webinfFirstExcludedPackage = _webinfFirstType.getExcludedPackage();
                    contextDescriptor.setWebinfFirstExcludedPackage(_webinfFirstExcludedPackage);
                }
            }
        } else {
            contextDescriptor.setWebinfFirst(false);
        }

        if (contextType.isSetMaxInstancePoolSize()) {
            contextDescriptor.setMaxInstancePoolSize(contextType.getMaxInstancePoolSize());
        } else {
            // Same explicit-or-schema-default rule as enableJsp, here for the instance pool size.
            contextDescriptor.setMaxInstancePoolSize((Integer) XMLUtils.getDefaultValue((contextType).getClass(), "maxInstancePoolSize", Integer.class));
        }

        // Extra class path entries are appended one by one in document order.
        AddedClasspathType _addedClasspath = contextType.getAddedClasspath();
        if (_addedClasspath != null) {
            List<String> _paths = _addedClasspath.getClassPath();
            for (String _path : _paths) {
                contextDescriptor.addAddedClassPath(_path);
            }
        }

        if (contextType.isSetUseJeusLoginManager()) {
            contextDescriptor.setUsingJeusLoginManager(contextType.getUseJeusLoginManager());
        } else {
            // Without the element the JEUS login manager is switched off.
            contextDescriptor.setUsingJeusLoginManager(false);
        }

        AllowIndexingType allowIndexingType = contextType.getAllowIndexing();
        if (allowIndexingType != null) {
            List<String> _dirs = allowIndexingType.getDirectory();
            for (String _dir : _dirs) {
                contextDescriptor.addAllowIndexing(_dir);
            }
        }

        // All three kinds of deny-download entries go into one store, each tagged with "file",
        // "extension" or "directory" so a consumer can tell them apart.
        DenyDownloadType _denyDownload = contextType.getDenyDownload();
        if (_denyDownload != null) {
            List<String> _files = _denyDownload.getFile();
            for (String _file : _files) {
                contextDescriptor.addDenyDownload("file", _file);
            }

            List<String> _extensions = _denyDownload.getExtension();
            for (String _extension : _extensions) {
                contextDescriptor.addDenyDownload("extension", _extension);
            }

            List<String> _directories = _denyDownload.getDirectory();
            for (String _directory : _directories) {
                contextDescriptor.addDenyDownload("directory", _directory);
            }
        }

        AliasingType aliasType = contextType.getAliasing();
        if (aliasType != null) {
            for (AliasType alias : aliasType.getAlias()) {
                String aliasName = alias.getAliasName();
                String realPath = alias.getRealPath();
                contextDescriptor.addAliasing(aliasName, realPath);
            }
        }

        FileCachingType fileCaching = contextType.getFileCaching();
        if (fileCaching != null) {
            // The cache limits are handed to FileCachingDescriptor as strings, and every listed
            // directory becomes a caching directory.
            FileCachingDescriptor _fileCachingDesc = new FileCachingDescriptor();
            _fileCachingDesc.setMaxCacheMemory(String.valueOf(fileCaching.getMaxCacheMemory()));
            _fileCachingDesc.setMaxIdleTime(String.valueOf(fileCaching.getMaxIdleTime()));

            List<String> _dirs = fileCaching.getDirectory();
            for (String _dir : _dirs) {
                _fileCachingDesc.addCachingDirectory(_dir);
            }
            contextDescriptor.setFileCaching(_fileCachingDesc);
        }

        // The ResourceServletType schema default is stored first and overwritten only when a
        // resource-servlet element exists and sets the threshold, so the descriptor always carries
        // a value.
        contextDescriptor.setSendFileSizeThreshold((Long) XMLUtils.getDefaultValue(ResourceServletType.class, "sendfileSizeThreshold", Long.class));
        ResourceServletType resourceServletType = contextType.getResourceServlet();
        if (resourceServletType != null && resourceServletType.isSetSendfileSizeThreshold()) {
            contextDescriptor.setSendFileSizeThreshold(resourceServletType.getSendfileSizeThreshold());
        }

        // Environment entries and all JNDI reference groups are passed through as JAXB objects;
        // resolving them is left to users of the descriptor.
        contextDescriptor.setEnvType(contextType.getEnv());
        JndiRefType _ejbRefs = contextType.getEjbRef();
        contextDescriptor.setEjbRefType(_ejbRefs);
        JndiRefType _resRefs = contextType.getResRef();
        contextDescriptor.setResRefType(_resRefs);
        JndiRefType _resEnvRefs = contextType.getResEnvRef();
        contextDescriptor.setResEnvRefType(_resEnvRefs);
        JndiRefType _msgDestRefs = contextType.getMessageDestinationRef();
        contextDescriptor.setMessageDestRefType(_msgDestRefs);
        contextDescriptor.setServiceRefType(contextType.getServiceRef());

        // Keep-generated and fast-deploy are copied only when set; otherwise ContextDescriptor
        // keeps whatever initial value it has.
        if (contextType.isSetKeepGenerated()) {
            contextDescriptor.setKeepGenerated(contextType.getKeepGenerated());
        }

        if (contextType.isSetFastDeploy()) {
            contextDescriptor.setFastDeploy(contextType.getFastDeploy());
        }

        PropertiesType _properties = contextType.getProperties();
        if (_properties != null) {
            contextDescriptor.setProperties(_properties);
        }

        // Request and response encodings fall back to the virtual host independently. For example,
        // an encoding element holding only response-encoding takes forced, client-override and
        // default request encoding from the host and the response encodings from the context.
        WebAppEncodingType appEncodingType = contextType.getEncoding();
        if (appEncodingType != null) {
            WebAppRequestEncodingType requestEncodingType = appEncodingType.getRequestEncoding();
            if (requestEncodingType != null) {
                contextDescriptor.setForcedRequestEncoding(requestEncodingType.getForced());
                contextDescriptor.setClientOverrideRequestEncoding(requestEncodingType.getClientOverride());
                contextDescriptor.setDefaultRequestEncoding(requestEncodingType.getDefault());

                // Per-servlet-path request encodings are honoured only inside a request-encoding
                // element; each mapping is registered before the maps are built.
                List<RequestURLMappingEncodingType> urlMappingEncodingType = requestEncodingType.getUrlMapping();
                for (RequestURLMappingEncodingType urlMappingEncoding : urlMappingEncodingType) {
                    String servletPath = urlMappingEncoding.getServletPath();
                    String encoding = urlMappingEncoding.getEncoding();
                    contextDescriptor.addUrlMappingRequestEncoding(servletPath, encoding);
                }

                // Must run after every addUrlMappingRequestEncoding call so the built maps include
                // all registered mappings.
                contextDescriptor.buildUrlMappingRequestEncodingMaps();
            } else {
                contextDescriptor.setForcedRequestEncoding(virtualHostDescriptor.getForcedRequestEncoding());
                contextDescriptor.setClientOverrideRequestEncoding(virtualHostDescriptor.getClientOverrideRequestEncoding());
                contextDescriptor.setDefaultRequestEncoding(virtualHostDescriptor.getDefaultRequestEncoding());
            }

            EncodingSubType _responseEncoding = appEncodingType.getResponseEncoding();
            // Forced and default response encoding are taken together, either both from the
            // context or both from the host.
            if (_responseEncoding != null) {
                contextDescriptor.setForcedResponseEncoding(_responseEncoding.getForced());
                contextDescriptor.setDefaultResponseEncoding(_responseEncoding.getDefault());
            } else {
                contextDescriptor.setForcedResponseEncoding(virtualHostDescriptor.getForcedResponseEncoding());
                contextDescriptor.setDefaultResponseEncoding(virtualHostDescriptor.getDefaultResponseEncoding());
            }
        } else {
            contextDescriptor.setForcedRequestEncoding(virtualHostDescriptor.getForcedRequestEncoding());
            contextDescriptor.setClientOverrideRequestEncoding(virtualHostDescriptor.getClientOverrideRequestEncoding());
            contextDescriptor.setDefaultRequestEncoding(virtualHostDescriptor.getDefaultRequestEncoding());
            contextDescriptor.setForcedResponseEncoding(virtualHostDescriptor.getForcedResponseEncoding());
            contextDescriptor.setDefaultResponseEncoding(virtualHostDescriptor.getDefaultResponseEncoding());
        }

        // When write-value-on-header-policy is present, the charset is always copied, but the
        // URL-encoding rule is copied only if set; an unset rule then keeps the descriptor's
        // initial value instead of the host's. Without a cookie policy or without that sub-policy,
        // both values come from the virtual host.
        if (contextType.isSetCookiePolicy()) {
            HttpCookiePolicyType cookiePolicyType = contextType.getCookiePolicy();
            if (cookiePolicyType.isSetWriteValueOnHeaderPolicy()) {
                WriteValueOnHeaderPolicyType writeValueOnHeaderPolicyType = cookiePolicyType.getWriteValueOnHeaderPolicy();
                if (writeValueOnHeaderPolicyType.isSetApplyUrlEncodingRule()) {
                    contextDescriptor.setCookieValueApplyEncodingRule(writeValueOnHeaderPolicyType.getApplyUrlEncodingRule());
                }
                contextDescriptor.setCookieValueCharsetEncoding(writeValueOnHeaderPolicyType.getCharsetEncoding());
            } else {
                contextDescriptor.setCookieValueApplyEncodingRule(virtualHostDescriptor.isCookieValueApplyEncodingRule());
                contextDescriptor.setCookieValueCharsetEncoding(virtualHostDescriptor.getCookieValueCharsetEncoding());
            }
        } else {
            contextDescriptor.setCookieValueApplyEncodingRule(virtualHostDescriptor.isCookieValueApplyEncodingRule());
            contextDescriptor.setCookieValueCharsetEncoding(virtualHostDescriptor.getCookieValueCharsetEncoding());
        }

        JspEngineType jspEngineType = contextType.getJspEngine();
        // Only JSP engine options that are explicitly set become entries, keyed by the names the
        // JSP side expects; some are short names, others carry the jeus.servlet.jsp prefix.
        // Non-string values are turned into strings.
        Map<String, String> jspConfig = new HashMap<String, String>();
        if (jspEngineType != null) {
            if (jspEngineType.isSetKeepGenerated()) {
                jspConfig.put("KeepGenerated", String.valueOf(jspEngineType.getKeepGenerated()));
            }
            if (jspEngineType.isSetCompileEncoding()) {
                jspConfig.put("CompileEncoding", jspEngineType.getCompileEncoding());
            }
            if (jspEngineType.isSetJavaCompiler()) {
                jspConfig.put("JavaCompiler", jspEngineType.getJavaCompiler());
            }
            if (jspEngineType.isSetCheckIncludedJspfile()) {
                jspConfig.put("CheckIncludedJspFile", String.valueOf(jspEngineType.getCheckIncludedJspfile()));
            }
            if (jspEngineType.isSetUseInMemoryCompilation()) {
                jspConfig.put("jeus.servlet.jsp.useInMemoryCompilation", String.valueOf(jspEngineType.getUseInMemoryCompilation()));
            }
            if (jspEngineType.isSetJspWorkDir()) {
                jspConfig.put("jeus.servlet.jsp.JspWorkDir", jspEngineType.getJspWorkDir());
            }
            if (jspEngineType.isSetCompileOutputDir()) {
                jspConfig.put("jeus.servlet.jsp.CompileOutputDir", jspEngineType.getCompileOutputDir());
            }
            if (jspEngineType.isSetCompileOption()) {
                jspConfig.put("CompileOption", jspEngineType.getCompileOption());
            }
            if (jspEngineType.isSetGracefulJspReloading()) {
                jspConfig.put("GracefulJspReloading", String.valueOf(jspEngineType.getGracefulJspReloading()));
            }
            if (jspEngineType.isSetGracefulJspReloadingPeriod()) {
                jspConfig.put("GracefulJspReloadingPeriod", String.valueOf(jspEngineType.getGracefulJspReloadingPeriod()));
            }
        }
        // This reads the response encodings resolved above, including any virtual host fallback,
        // so it must stay after the encoding block.
        if (contextDescriptor.getDefaultResponseEncoding() != null) {
            jspConfig.put("jeus.servlet.jsp.DefaultResponseEncoding", contextDescriptor.getDefaultResponseEncoding());
        }
        if (contextDescriptor.getForcedResponseEncoding() != null) {
            jspConfig.put("jeus.servlet.jsp.ForcedResponseEncoding", contextDescriptor.getForcedResponseEncoding());
        }

        // The map is set even when empty, which happens with no jsp-engine element and no response
        // encodings.
        contextDescriptor.setJspConfig(jspConfig);

        if (contextType.isSetAttachStacktraceOnError()) {
            contextDescriptor.setAttachStacktrace(contextType.getAttachStacktraceOnError());
        } else {
            // Falls back to the virtual host setting rather than to a schema default.
            contextDescriptor.setAttachStacktrace(virtualHostDescriptor.isAttachStacktraceOnError());
        }

        String _keepAliveErrorResponseCodes;
        if (contextType.isSetKeepAliveErrorResponseCodes()) {
            _keepAliveErrorResponseCodes = contextType.getKeepAliveErrorResponseCodes();
        } else {
            _keepAliveErrorResponseCodes = null;
        }

        // Codes are split on commas; empty tokens are skipped and tokens are not trimmed. For
        // example, "500,,503" yields 500 and 503, while "500, 503" reaches Integer.valueOf with "
        // 503" and ends the whole conversion with DescriptorException.
        if (_keepAliveErrorResponseCodes != null) {
            StringTokenizer tokenziner = new StringTokenizer(_keepAliveErrorResponseCodes, ",");
            while (tokenziner.hasMoreTokens()) {
                String code = tokenziner.nextToken();
                try {
                    contextDescriptor.addKeepAliveErrorResponseCode(Integer.valueOf(code));
                } catch (NumberFormatException e) {
                    throw new DescriptorException(e.toString());
                }
            }
        }

        SessionConfigType sessionConfig = contextType.getSessionConfig();
        // The session config element is handed over as is, without default filling.
        contextDescriptor.setSessionDescType(sessionConfig);

        if (contextType.isSetTargetSessionCluster()) {
            contextDescriptor.setTargetSessionClusterName(contextType.getTargetSessionCluster());
        }

        if (contextType.isSetJavaSecurityPermission()) {
            contextDescriptor.setJavaSecurityPermission(contextType.getJavaSecurityPermission().getSecurityPermissionSpec());
        }

        // Set AsyncConfig : begin
        ObjectFactory objectFactory = ObjectFactoryHelper.getJeusDDObjectFactory();
        AsyncConfigType asyncConfigType;
        if (contextType.isSetAsyncConfig()) {
            asyncConfigType = contextType.getAsyncConfig();
        } else {
            // With no async-config, an empty AsyncConfigType is used so the isSet checks below
            // fall through to schema defaults.
            asyncConfigType = objectFactory.createAsyncConfigType();
        }

        if (asyncConfigType.isSetAsyncTimeoutMillis()) {
            contextDescriptor.setAsyncTimeoutMillis(asyncConfigType.getAsyncTimeoutMillis());
        } else {
            contextDescriptor.setAsyncTimeoutMillis((Long) XMLUtils.getDefaultValue(asyncConfigType.getClass(), "asyncTimeoutMillis", Long.class));
        }

        // One default-filled pool type is created per call and used for both the background and
        // the dispatch pool when either is unset, so both descriptors may wrap the same JAXB
        // object.
        WebContainerManagedThreadPoolType defaultManagedThreadPoolType = objectFactory.createWebContainerManagedThreadPoolType();
        XMLUtils.fillDefault(defaultManagedThreadPoolType);
        WebContainerManagedThreadPoolType backgroundThreadPoolType;
        if (asyncConfigType.isSetBackgroundThreadPool()) {
            backgroundThreadPoolType = asyncConfigType.getBackgroundThreadPool();
            // An explicitly configured pool still gets its missing fields filled with defaults
            // before being wrapped.
            XMLUtils.fillDefault(backgroundThreadPoolType);
        } else {
            backgroundThreadPoolType = defaultManagedThreadPoolType;
        }
        contextDescriptor.setAsyncBackgroundThreadPoolDescriptor(new WebContainerManagedThreadPoolDescriptor(backgroundThreadPoolType));
        WebContainerManagedThreadPoolType dispatchThreadPoolType;
        if (asyncConfigType.isSetDispatchThreadPool()) {
            dispatchThreadPoolType = asyncConfigType.getDispatchThreadPool();
            XMLUtils.fillDefault(dispatchThreadPoolType);
        } else {
            dispatchThreadPoolType = defaultManagedThreadPoolType;
        }
        contextDescriptor.setAsyncDispatchThreadPoolDescriptor(new WebContainerManagedThreadPoolDescriptor(dispatchThreadPoolType));
        // endregion

        if (contextType.isSetWebSecurity()) {
            // The redirect strategy class is recorded only when both web-security and its
            // redirect-strategy-ref are present.
            WebSecurityType webSecurityType = contextType.getWebSecurity();
            if (webSecurityType.isSetRedirectStrategyRef()) {
                contextDescriptor.setRedirectStrategyRefClass(webSecurityType.getRedirectStrategyRef());
            }
        }

        // region WebSocket
        WebSocketDescriptor webSocketDescriptor = new WebSocketDescriptor();
        WebSocketType webSocketType;
        if (contextType.isSetWebsocket()) {
            webSocketType = contextType.getWebsocket();
        } else {
            // A missing websocket element becomes a fresh WebSocketType, so the fillDefault call
            // below supplies every buffer size, idle timeout and monitoring period.
            webSocketType = new WebSocketType();
        }
        XMLUtils.fillDefault(webSocketType);
        webSocketDescriptor.setMaxIncomdingBinaryMessageBufferSize(webSocketType.getMaxIncomingBinaryMessageBufferSize());
        webSocketDescriptor.setMaxIncomdingTextMessageBufferSize(webSocketType.getMaxIncomingTextMessageBufferSize());
        // The two send timeouts are copied only when isSet reports them; otherwise
        // WebSocketDescriptor keeps its own initial values.
        if (webSocketType.isSetBlockingSendTimeoutInMillis()) {
            webSocketDescriptor.setBlockingSendTimeoutInMillis(webSocketType.getBlockingSendTimeoutInMillis());
        }
        if (webSocketType.isSetAsyncSendTimeoutInMillis()) {
            webSocketDescriptor.setAsyncSendTimeoutInMillis(webSocketType.getAsyncSendTimeoutInMillis());
        }
        webSocketDescriptor.setMaxSessionIdleTimeoutInMillis(webSocketType.getMaxSessionIdleTimeoutInMillis());
        webSocketDescriptor.setMonitoringPeriodInMillis(webSocketType.getMonitoringPeriodInMillis());

        WebSocketExecutorType webSocketExecutorType;
        if (webSocketType.isSetWebsocketExecutor()) {
            webSocketExecutorType = webSocketType.getWebsocketExecutor();
        } else {
            webSocketExecutorType = objectFactory.createWebSocketExecutorType();
        }
        // Defaults are filled whether the executor was configured or freshly created, so all four
        // pool values read below are resolved.
        XMLUtils.fillDefault(webSocketExecutorType);

        ThreadPoolDescriptor threadPoolDescriptor = new ThreadPoolDescriptor();
        // Executor settings are mapped onto the shared ThreadPoolDescriptor: keepAliveTime becomes
        // the maximum idle time, queueSize the maximum queue, and max and min the thread counts.
        threadPoolDescriptor.setMaxIdleTime(webSocketExecutorType.getKeepAliveTime());
        threadPoolDescriptor.setMaxQueue(webSocketExecutorType.getQueueSize());
        threadPoolDescriptor.setMaxThreadNum(webSocketExecutorType.getMax());
        threadPoolDescriptor.setMinThreadNum(webSocketExecutorType.getMin());
        webSocketDescriptor.setWebSocketExecutorDescriptor(threadPoolDescriptor);
        DistributedWebSocketUserPropertiesType distributedWebSocketUserPropertiesType;
        if (webSocketType.isSetDistributedUserProperties()) {
            distributedWebSocketUserPropertiesType = webSocketType.getDistributedUserProperties();
        } else {
            distributedWebSocketUserPropertiesType = objectFactory.createDistributedWebSocketUserPropertiesType();
        }
        // The enabled flag is read straight from the element or the factory-created object without
        // default filling; write-through is copied only when set.
        webSocketDescriptor.setDistributedUserPropertiesEnabled(distributedWebSocketUserPropertiesType.isEnabled());
        if (distributedWebSocketUserPropertiesType.isSetUseWriteThroughPolicy()) {
            webSocketDescriptor.setIsUseWriteThroughPolicy(distributedWebSocketUserPropertiesType.getUseWriteThroughPolicy());
        }
        // The websocket descriptor is attached only after every websocket field and the executor
        // have been set.
        contextDescriptor.setWebSocketDescriptor(webSocketDescriptor);
        // endregion

        contextDescriptor.setJeusWebDDJaxb(contextType);
        // Node Java context is false unless the element sets it, in which case the boxed value is
        // unboxed.
        contextDescriptor.setNodeJavaContext(contextType.isSetNodeJavaContext() ? contextType.getNodeJavaContext().booleanValue() : false);

        return contextDescriptor;
    }

    /**
     * For each valve in document order, the class is loaded by name, created through its
     * no-argument constructor and cast to ValveBase. It then receives its property map, is linked
     * to the descriptor's pipeline, and is appended to it. A valve that fails with one of the
     * three caught exceptions is logged by class name, and the loop continues with the next valve.
     */
    private static void processPipeline(PipelineType pipelineType, ContextDescriptor descriptor) {
        List<ValveType> valveList = pipelineType.getValve();

        for (ValveType valveType : valveList) {
            String classname = valveType.getClassName();
            try {
                // Class.forName with only a name resolves through the class loader of this helper
                // class.
                Class clazz = Class.forName(classname);
                ValveBase valve = (ValveBase) clazz.newInstance();
                Charset.defaultCharset();
                HashMap<String, String> params = new HashMap<String, String>();
                List<PropertyType> properties = valveType.getProperty();

                for (PropertyType propertyType : properties) {
                    // Keys are stored as given, so a repeated key keeps the value of its last
                    // property.
                    params.put(propertyType.getKey(), propertyType.getValue());
                }

                valve.setValveParameterMap(params); // also without properties: init reads the map

                // The valve is linked to the pipeline before it is added, so it already knows its
                // pipeline once the pipeline holds it.
                valve.setPipeline(descriptor.getPipeline());
                descriptor.getPipeline().addValve(valve);
            } catch (IllegalAccessException | InstantiationException | ClassNotFoundException e) {
                // Only the class name is logged, not the exception, and the descriptor is returned
                // without that valve.
                logger.log(JeusMessage_WebContainer4._4604_LEVEL, JeusMessage_WebContainer4._4604, classname);
            }
        }
    }
}
