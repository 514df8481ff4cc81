/*
 * Turns the JAXB-bound server configuration (a ServerType and its web engine element) into a
 * WebContainerDescriptor and the descriptors it holds: connections, virtual hosts, valve
 * pipelines, encodings, thread pools and response headers. convertJaxbToDescriptor is the entry
 * point. It fills the container-level settings first and builds the virtual hosts near the end,
 * because each virtual host copies container values for any setting it leaves unset. The listener
 * builders look up the server listener named by their server-listener-ref in ListenersType to get
 * its read timeout, port, SSL and client-auth settings. The public validate* methods check
 * listener names and references on their own, are not called by the builders, and report the first
 * problem as a DescriptorException.
 */
package jeus.servlet.engine.descriptor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jeus.descriptor.WebEngineDescriptorConstants;
import jeus.server.classloader.RootClassLoaderHelper;
import jeus.servlet.ServletLoggers;
import jeus.servlet.deployment.descriptor.DescriptorException;
import jeus.servlet.engine.WebContainer;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.logger.message.JeusMessage_WebContainer4;
import jeus.servlet.property.ContainerProperties;
import jeus.servlet.valve.ValveBase;
import jeus.servlet.valve.ValveException;
import jeus.util.HostInfo;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.properties.JeusSslProperties;
import jeus.util.security.encrypt.DecryptionException;
import jeus.util.security.encrypt.EncryptionUtil;
import jeus.util.xml.XMLUtils;
import jeus.xml.binding.ObjectFactoryHelper;
import jeus.xml.binding.jeusDD.AccessLogType;
import jeus.xml.binding.jeusDD.Ajp13ListenerType;
import jeus.xml.binding.jeusDD.BlockedUrlPatternsType;
import jeus.xml.binding.jeusDD.ClientAuthType;
import jeus.xml.binding.jeusDD.CompositeListenerType;
import jeus.xml.binding.jeusDD.CustomHeaderType;
import jeus.xml.binding.jeusDD.EncodingSubType;
import jeus.xml.binding.jeusDD.EncodingType;
import jeus.xml.binding.jeusDD.HeaderFieldType;
import jeus.xml.binding.jeusDD.Http2Type;
import jeus.xml.binding.jeusDD.HttpCookiePolicyType;
import jeus.xml.binding.jeusDD.HttpListenerSpecificType;
import jeus.xml.binding.jeusDD.HttpListenerType;
import jeus.xml.binding.jeusDD.JspEngineType;
import jeus.xml.binding.jeusDD.ListenerType;
import jeus.xml.binding.jeusDD.ListenersType;
import jeus.xml.binding.jeusDD.MonitoringType;
import jeus.xml.binding.jeusDD.ObjectFactory;
import jeus.xml.binding.jeusDD.PipelineType;
import jeus.xml.binding.jeusDD.PropertyType;
import jeus.xml.binding.jeusDD.RequestEncodingType;
import jeus.xml.binding.jeusDD.ResponseHeaderType;
import jeus.xml.binding.jeusDD.ServerSslType;
import jeus.xml.binding.jeusDD.ServerType;
import jeus.xml.binding.jeusDD.TcpListenerType;
import jeus.xml.binding.jeusDD.ThreadPoolType;
import jeus.xml.binding.jeusDD.ThreadStateNotifyType;
import jeus.xml.binding.jeusDD.TmaxConnectorType;
import jeus.xml.binding.jeusDD.ValveType;
import jeus.xml.binding.jeusDD.VirtualHostType;
import jeus.xml.binding.jeusDD.WebConnectionType;
import jeus.xml.binding.jeusDD.WebConnectionsType;
import jeus.xml.binding.jeusDD.WebContainerEncodingType;
import jeus.xml.binding.jeusDD.WebContainerType;
import jeus.xml.binding.jeusDD.WebtobBackupType;
import jeus.xml.binding.jeusDD.WebtobConnectionPoolType;
import jeus.xml.binding.jeusDD.WebtobConnectorSpecificType;
import jeus.xml.binding.jeusDD.WebtobConnectorType;
import jeus.xml.binding.jeusDD.WebtobDomainSocketAddressType;
import jeus.xml.binding.jeusDD.WebtobIpAddressType;
import jeus.xml.binding.jeusDD.WebtobSecureType;
import jeus.xml.binding.jeusDD.WebtobThreadPoolType;
import jeus.xml.binding.jeusDD.WriteValueOnHeaderPolicyType;

/**
 * Holds no per-conversion state; the only static fields are the binding object factory, the logger
 * and a buffer-size constant, so separate conversions do not affect each other through this class.
 */
public class WebContainerJaxbHelper {

    /**
     * Used in makeVirtualHostDescriptor to create a default AccessLogType for a virtual host that
     * declares none; the WebtoB thread-state-notify fallback asks ObjectFactoryHelper for the
     * factory again instead of using this field.
     */
    private static final ObjectFactory jeusObjectFactory = ObjectFactoryHelper.getJeusDDObjectFactory();

    /**
     * Written to only by the two processPipeline overloads, which log the valve class name when a
     * valve cannot be loaded or initialised and then skip that valve.
     */
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.valve");

    /**
     * Lower bound that determineOutputBufferSize applies when it derives a size from the
     * container's socket send buffer, and the plain fallback in determineAjpOutputBufferSize when
     * no size is configured.
     */
    private static final int DEFAULT_OUTPUT_BUFFER_SIZE = 8192;

    /**
     * Private so the class is used only through its static methods.
     */
    private WebContainerJaxbHelper() {
    }

    /**
     * Builds the descriptor in a fixed order, and that order matters: encoding, cookie policy and
     * attach-stacktrace must be on the container descriptor before
     * processVirtualHostConfigurations runs, because each virtual host falls back to those values.
     * The web engine element is dereferenced directly, so the server must carry one. A
     * DescriptorException from any listener, thread pool, secure setting or virtual host aborts
     * the whole conversion, and no partial descriptor is returned.
     */
    public static WebContainerDescriptor convertJaxbToDescriptor(ServerType serverType)
            throws DescriptorException {
        WebContainerType webEngineType = serverType.getWebEngine();

        WebContainerDescriptor webContainerDescriptor = new WebContainerDescriptor();

        // A ContainerMonitorDescriptor is attached even when the monitoring element is missing; in
        // that case none of the three check periods is set and the descriptor keeps its own
        // defaults.
        MonitoringType monitoringType = webEngineType.getMonitoring();
        ContainerMonitorDescriptor monDesc = new ContainerMonitorDescriptor();
        if (monitoringType != null) {
            monDesc.setThreadPoolCheckPeriod(monitoringType.getCheckThreadPool());
            monDesc.setContextReloadCheckPeriod(monitoringType.getCheckClassReload());
            monDesc.setSessionCheckPeriod(monitoringType.getCheckSession());
        }

        webContainerDescriptor.setContainerMonitorDescriptor(monDesc);

        // The access log binding is passed through as it is, so it may be null when the element is
        // missing; virtual hosts create their own default access log separately.
        webContainerDescriptor.setAccessLog(webEngineType.getAccessLog());

        webContainerDescriptor.setSessionDescType(webEngineType.getSessionConfig());

        // Only an explicit attach-stacktrace value overwrites the descriptor, so its default holds
        // otherwise; virtual hosts later read this value as their fallback.
        if (webEngineType.isSetAttachStacktraceOnError()) {
            webContainerDescriptor.setAttachStacktraceOnError(webEngineType.getAttachStacktraceOnError());
        }

        // serverType is passed along so that HTTP, AJP13, TCP and composite listeners can resolve
        // their server-listener-ref against serverType.getListeners().
        processWebconnections(webEngineType, webContainerDescriptor, serverType);

        processEncoding(webEngineType, webContainerDescriptor);

        // The pipeline element may be missing; the container overload of processPipeline returns
        // at once on null.
        processPipeline(webEngineType.getPipeline(), webContainerDescriptor);

        // The container cookie values change only when write-value-on-header-policy is present;
        // otherwise the descriptor defaults stay, and virtual hosts without their own policy
        // inherit whichever values end up here.
        if (webEngineType.isSetCookiePolicy()) {
            HttpCookiePolicyType cookiePolicyType = webEngineType.getCookiePolicy();
            if (cookiePolicyType.isSetWriteValueOnHeaderPolicy()) {
                WriteValueOnHeaderPolicyType writeValueOnHeaderPolicyType = cookiePolicyType.getWriteValueOnHeaderPolicy();
                webContainerDescriptor.setCookieValueApplyEncodingRule(writeValueOnHeaderPolicyType.getApplyUrlEncodingRule());
                webContainerDescriptor.setCookieValueCharsetEncoding(writeValueOnHeaderPolicyType.getCharsetEncoding());
            }
        }

        // Despite its name, getResponseHeader returns nothing; it stores a
        // ResponseHeaderDescriptor in webContainerDescriptor when the response-header element
        // exists.
        getResponseHeader(webEngineType, webContainerDescriptor);

        getJspConfig(webEngineType, webContainerDescriptor);

        if (webEngineType.isSetDefaultErrorPage()) {
            webContainerDescriptor.setDefaultErrorPage(webEngineType.getDefaultErrorPage());
        }

        // webEngineType is non-null at this point, so processWebEngineProperties always takes the
        // branch that reads the configured properties.
        processWebEngineProperties(webEngineType, webContainerDescriptor);

        if (webEngineType.isSetAsyncTimeoutMinThreads()) {
            webContainerDescriptor.setAsyncTimeoutMinThreads(webEngineType.getAsyncTimeoutMinThreads());
        }

        // Must stay after processEncoding, the cookie policy block and attach-stacktrace, because
        // makeVirtualHostDescriptor copies those container values into every host that does not
        // override them.
        processVirtualHostConfigurations(webEngineType, webContainerDescriptor);

        // Without a blocked-url-patterns element, both deny flags become true and both built-in
        // pattern lists are added. With the element, processBlockedUrlPatterns decides each of the
        // four settings separately.
        if (webEngineType.isSetBlockedUrlPatterns()) {
            processBlockedUrlPatterns(webEngineType.getBlockedUrlPatterns(), webContainerDescriptor);
        } else {
            webContainerDescriptor.setDenyLastSpaceCharacterInUrlPattern(true);
            webContainerDescriptor.setDenyNullCharacterInUrlPattern(true);
            addDefaultBlockedEncodedUrlPatterns(webContainerDescriptor);
            addDefaultBlockedDecodedUrlPatterns(webContainerDescriptor);
        }

        return webContainerDescriptor;
    }

    /**
     * For each valve element in order, loads the class by name, creates it through its no-arg
     * constructor, gives it a map of its properties (a later duplicate key replaces an earlier
     * one), binds it to the container pipeline, calls init and only then adds it. A
     * ValveException, IllegalAccessException, InstantiationException or ClassNotFoundException in
     * any step logs message 4604 with the class name, drops that valve and goes on with the next
     * one, so one bad valve does not stop the rest.
     */
    private static void processPipeline(PipelineType pipelineType, WebContainerDescriptor descriptor)
            throws DescriptorException {
        if (pipelineType == null) {
            return;
        }

        List<ValveType> valveList = pipelineType.getValve();
        for (ValveType valveType : valveList) {
            String classname = valveType.getClassName();

            try {
                // Class.forName with one argument resolves the name through the class loader that
                // defined this helper class, not through a thread context loader.
                final Class clazz = Class.forName(classname);
                ValveBase valve = (ValveBase) clazz.newInstance();
                HashMap<String, String> params = new HashMap<String, String>();

                List<PropertyType> properties = valveType.getProperty();

                for (PropertyType propertyType : properties) {
                    params.put(propertyType.getKey(), propertyType.getValue());
                }

                valve.setValveParameterMap(params); // also without properties: init reads the map

                // The pipeline is set before init is called, and addValve runs only after init
                // returns normally. A valve whose init throws ValveException therefore never
                // becomes part of the pipeline.
                valve.setPipeline(descriptor.getPipeline());
                valve.init();
                descriptor.getPipeline().addValve(valve);
            } catch (ValveException e) {
                // if error occurred, skip valve init.
                logger.log(
                        JeusMessage_WebContainer4._4604_LEVEL,
                        JeusMessage_WebContainer4._4604,
                        classname);
            } catch (IllegalAccessException e) {
                // if error occurred, skip valve init.
                logger.log(
                        JeusMessage_WebContainer4._4604_LEVEL,
                        JeusMessage_WebContainer4._4604,
                        classname);

            } catch (InstantiationException e) {
                // if error occurred, skip valve init.
                logger.log(
                        JeusMessage_WebContainer4._4604_LEVEL,
                        JeusMessage_WebContainer4._4604,
                        classname);
            } catch (ClassNotFoundException e) {
                // A missing class is handled like the other failures: logged with the class name,
                // and the loop moves on.
                logger.log(
                        JeusMessage_WebContainer4._4604_LEVEL,
                        JeusMessage_WebContainer4._4604,
                        classname);
            }
        }
    }

    /**
     * Same steps as the container overload, but bound to the virtual host's own pipeline, and any
     * Exception (including runtime ones from the constructor or init) is logged and skipped.
     * Unlike the container overload, it does not check pipelineType for null; its caller in
     * makeVirtualHostDescriptor calls it only with a non-null pipeline.
     */
    private static void processPipeline(PipelineType pipelineType, VirtualHostDescriptor descriptor)
            throws DescriptorException {
        List<ValveType> valveList = pipelineType.getValve();
        for (ValveType valveType : valveList) {
            String classname = valveType.getClassName();

            try {
                final Class clazz = Class.forName(classname);
                ValveBase valve = (ValveBase) clazz.newInstance();
                HashMap<String, String> params = new HashMap<String, String>();

                List<PropertyType> properties = valveType.getProperty();
                for (PropertyType propertyType : properties) {
                    params.put(propertyType.getKey(), propertyType.getValue());
                }
                valve.setValveParameterMap(params); // also without properties: init reads the map

                valve.setPipeline(descriptor.getPipeline());
                valve.init();
                descriptor.getPipeline().addValve(valve);
            } catch (Exception e) {
                logger.log(
                        JeusMessage_WebContainer4._4604_LEVEL,
                        JeusMessage_WebContainer4._4604,
                        classname);
            }
        }
    }

    /**
     * Adds every built-in encoded pattern in the order of the constant array; used when no
     * blocked-url-patterns element exists, and when that element has no encoded-pattern entries.
     */
    private static void addDefaultBlockedEncodedUrlPatterns(WebContainerDescriptor webContainerDescriptor) {
        for (String pattern : WebEngineDescriptorConstants.DEFAULT_BLOCKED_ENCODED_PATTERNS) {
            webContainerDescriptor.addBlockedEncodedUrlPattern(pattern);
        }
    }

    /**
     * Counterpart of addDefaultBlockedEncodedUrlPatterns for the decoded pattern list, with the
     * same two callers and conditions.
     */
    private static void addDefaultBlockedDecodedUrlPatterns(WebContainerDescriptor webContainerDescriptor) {
        for (String pattern : WebEngineDescriptorConstants.DEFAULT_BLOCKED_DECODED_PATTERNS) {
            webContainerDescriptor.addBlockedDecodedUrlPattern(pattern);
        }
    }

    /**
     * Each of the four settings is resolved on its own. The two boolean flags take the explicit
     * value or the default declared on the binding class, read through XMLUtils.getDefaultValue.
     * The two pattern lists take the configured entries or the built-in constant list. For
     * example, an element that lists only encoded patterns yields exactly those encoded patterns
     * with no defaults merged in, plus the full default decoded list.
     */
    private static void processBlockedUrlPatterns(BlockedUrlPatternsType blockedUrlPatternsType,
                                                  WebContainerDescriptor webContainerDescriptor) {
        if (blockedUrlPatternsType.isSetDenyLastSpaceCharacter()) {
            webContainerDescriptor.setDenyLastSpaceCharacterInUrlPattern(blockedUrlPatternsType.getDenyLastSpaceCharacter());
        } else {
            // The fallback is the schema default declared for the field named
            // denyLastSpaceCharacter on the binding class, not the hard-coded true used when the
            // whole element is missing.
            webContainerDescriptor.setDenyLastSpaceCharacterInUrlPattern(
                    (Boolean) XMLUtils.getDefaultValue(blockedUrlPatternsType.getClass(), "denyLastSpaceCharacter",
                            Boolean.class));
        }

        // Same fallback rule as denyLastSpaceCharacter, using the default declared for the
        // denyNullCharacter field.
        if (blockedUrlPatternsType.isSetDenyNullCharacter()) {
            webContainerDescriptor.setDenyNullCharacterInUrlPattern(blockedUrlPatternsType.getDenyNullCharacter());
        } else {
            webContainerDescriptor.setDenyNullCharacterInUrlPattern(
                    (Boolean) XMLUtils.getDefaultValue(blockedUrlPatternsType.getClass(), "denyNullCharacter",
                            Boolean.class));
        }

        // Configured encoded patterns replace the built-in list rather than add to it.
        if (blockedUrlPatternsType.isSetEncodedPattern()) {
            for (String encodedPattern : blockedUrlPatternsType.getEncodedPattern()) {
                webContainerDescriptor.addBlockedEncodedUrlPattern(encodedPattern);
            }
        } else {
            addDefaultBlockedEncodedUrlPatterns(webContainerDescriptor);
        }

        // Configured decoded patterns likewise replace the built-in decoded list.
        if (blockedUrlPatternsType.isSetDecodedPattern()) {
            for (String decodedPattern : blockedUrlPatternsType.getDecodedPattern()) {
                webContainerDescriptor.addBlockedDecodedUrlPattern(decodedPattern);
            }
        } else {
            addDefaultBlockedDecodedUrlPatterns(webContainerDescriptor);
        }
    }

    /**
     * A new ContainerProperties is created on each call and attached to the descriptor, so nothing
     * carries over from an earlier conversion. The null branch gives init a null argument for a
     * container with no engine element.
     */
    private static void processWebEngineProperties(WebContainerType webContainerType,
                                                   WebContainerDescriptor desc) {
        // webEngine property
        ContainerProperties containerProperties = new ContainerProperties();
        if (webContainerType != null) {
            containerProperties.init(webContainerType.getProperties());
        } else {
            // default property
            containerProperties.init(null);
        }
        desc.setContainerProperties(containerProperties);
    }

    /**
     * Checks each HTTP listener in list order against three rules. ADMIN-HTTP must reference the
     * base server listener or SSL_WEBADMIN. Every other listener must reference neither. No two
     * listeners may share a server-listener-ref. The first violation throws. For example, two
     * listeners that both reference http1 pass the first checks, but the second add to the set
     * returns false and message _1014 is thrown.
     */
    public static void validateHttpListener(List<HttpListenerType> listeners, String baseServerListenerName) throws DescriptorException {
        Set<String> serverListenerRefCheckSet = new HashSet<String>();

        for (HttpListenerType type : listeners) {
            String serverListenerRefName = type.getServerListenerRef();

            // Only the exact, case-sensitive name ADMIN-HTTP gets the reversed rule;
            // isReferingToBaseServerListener treats SSL_WEBADMIN as a base reference in both
            // branches.
            if ("ADMIN-HTTP".equals(type.getName())) {
                if (!isReferingToBaseServerListener(baseServerListenerName, serverListenerRefName)) {
                    throw new DescriptorException(JeusMessageBundles.getMessage(
                            JeusMessage_WebContainer0._1020, type.getName()));
                }
            } else {
                if (isReferingToBaseServerListener(baseServerListenerName, serverListenerRefName)) {
                    throw new DescriptorException(JeusMessageBundles.getMessage(
                            JeusMessage_WebContainer0._1021, type.getName()));
                }
            }

            // The duplicate check runs after the admin rule, so a listener that breaks both
            // reports the admin-rule message. Set.add returns false when the reference is already
            // present.
            if (!serverListenerRefCheckSet.add(serverListenerRefName)) {
                throw new DescriptorException(
                        JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1014));
            }

        }
    }

    /**
     * For AJP13 listeners the name ADMIN-HTTP is refused outright, whatever it references. A
     * reference to the base listener or SSL_WEBADMIN is refused. References must be unique within
     * this list only; a reference shared with an HTTP listener is not detected here.
     */
    public static void validateAjp13Listener(List<Ajp13ListenerType> listeners, String baseServerListenerName) throws DescriptorException {
        Set<String> serverListenerRefCheckSet = new HashSet<String>();
        for (Ajp13ListenerType type : listeners) {
            if ("ADMIN-HTTP".equals(type.getName())) {
                throw new DescriptorException(JeusMessageBundles.getMessage(
                        JeusMessage_WebContainer0._1019, type.getName()));
            }
            String serverListenerRefName = type.getServerListenerRef();
            if (isReferingToBaseServerListener(baseServerListenerName, serverListenerRefName)) {
                throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1015));
            }
            if (!serverListenerRefCheckSet.add(serverListenerRefName)) {
                throw new DescriptorException(
                        JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1014));
            }
        }
    }

    /**
     * TCP listeners get the name check and the base-reference check but no uniqueness check;
     * validateWebConnections applies a uniqueness rule to TCP listeners with its own message.
     */
    public static void validateTcpListener(List<TcpListenerType> listeners, String baseServerListenerName) throws DescriptorException {
        for (TcpListenerType type : listeners) {
            if ("ADMIN-HTTP".equals(type.getName())) {
                throw new DescriptorException(JeusMessageBundles.getMessage(
                        JeusMessage_WebContainer0._1019, type.getName()));
            }
            String serverListenerRefName = type.getServerListenerRef();
            if (isReferingToBaseServerListener(baseServerListenerName, serverListenerRefName)) {
                throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1015));
            }
        }
    }

    /**
     * Same three rules as validateHttpListener for composite listeners, with messages _1019, _1015
     * and _1014. Uniqueness is checked only among composite listeners.
     */
    public static void validateCompositeListener(List<CompositeListenerType> listeners, String baseServerListenerName) throws DescriptorException {
        Set<String> serverListenerRefCheckSet = new HashSet<String>();
        for (CompositeListenerType type : listeners) {
            String serverListenerRefName = type.getServerListenerRef();

            if ("ADMIN-HTTP".equals(type.getName())) {
                if (!isReferingToBaseServerListener(baseServerListenerName, serverListenerRefName)) {
                    throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1019, type.getName()));
                }
            } else {
                if (isReferingToBaseServerListener(baseServerListenerName, serverListenerRefName)) {
                    throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1015));
                }
            }

            if (!serverListenerRefCheckSet.add(serverListenerRefName)) {
                throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1014));
            }
        }
    }

    /**
     * Connectors have no server-listener-ref, so the only rule is that none may be named
     * ADMIN-HTTP.
     */
    public static void validateWebtobConnector(List<WebtobConnectorType> connectors) throws DescriptorException {
        for (WebtobConnectorType type : connectors) {
            if ("ADMIN-HTTP".equals(type.getName())) {
                throw new DescriptorException(JeusMessageBundles.getMessage(
                        JeusMessage_WebContainer0._1019, type.getName()));
            }
        }
    }

    /**
     * Same single name rule as validateWebtobConnector, applied to the other connector list.
     */
    public static void validateTmaxConnector(List<TmaxConnectorType> connectors) throws DescriptorException {
        for (TmaxConnectorType type : connectors) {
            if ("ADMIN-HTTP".equals(type.getName())) {
                throw new DescriptorException(JeusMessageBundles.getMessage(
                        JeusMessage_WebContainer0._1019, type.getName()));
            }
        }
    }

    /**
     * Takes a raw list of mixed binding objects and checks only the TcpListenerType entries; all
     * other entries are skipped. Among TCP listeners, ADMIN-HTTP is refused, base or SSL_WEBADMIN
     * references are refused, and a repeated server-listener-ref throws _1017 naming the second
     * listener.
     */
    public static void validateWebConnections(List listeners, String baseServerListenerName) throws DescriptorException {
        Set<String> serverListerRefExclusiveCheckSet = new HashSet<String>();

        for (Object type : listeners) {
            if (type instanceof TcpListenerType) {
                TcpListenerType curType = (TcpListenerType) type;

                if ("ADMIN-HTTP".equals(curType.getName())) {
                    throw new DescriptorException(JeusMessageBundles.getMessage(
                            JeusMessage_WebContainer0._1019, curType.getName()));
                }

                String serverListenerRefName = curType.getServerListenerRef();
                if (isReferingToBaseServerListener(baseServerListenerName, serverListenerRefName)) {
                    throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1015));
                }
                if (!serverListerRefExclusiveCheckSet.add(serverListenerRefName)) {
                    throw new DescriptorException(JeusMessageBundles.getMessage(
                            JeusMessage_WebContainer0._1017, curType.getName()));
                }

            }
        }
    }

    /**
     * True when the reference equals the base listener name or the literal SSL_WEBADMIN. equals is
     * called on baseServerListenerName first and then on serverListenerRefName, so the base name
     * must be non-null, and the reference must be non-null whenever it differs from the base name.
     */
    private static boolean isReferingToBaseServerListener(String baseServerListenerName, String serverListenerRefName) {
        return baseServerListenerName.equals(serverListenerRefName) || serverListenerRefName.equals("SSL_WEBADMIN");
    }

    /**
     * Builds one ConnectionDescriptor per configured entry in a fixed order: HTTP, AJP13, TCP,
     * WebtoB connectors, Tmax connectors, then composite listeners. Each is registered under its
     * listener id. How WebContainerDescriptor handles a repeated id depends on
     * addConnectionDescriptor. None of the validate* methods is called here. A DescriptorException
     * from any builder stops the loop, leaving earlier descriptors already added.
     */
    private static void processWebconnections(WebContainerType webContainerType,
                                              WebContainerDescriptor webContainerDescriptor,
                                              ServerType serverType) throws DescriptorException {
        WebConnectionsType webConnectionsType = webContainerType
                .getWebConnections();
        // The assert runs only when the JVM has assertions enabled; the later getters dereference
        // the element in every case.
        assert webConnectionsType != null;

        List<HttpListenerType> httpListeners = webConnectionsType.getHttpListener();
        List<Ajp13ListenerType> ajp13Listeners = webConnectionsType
                .getAjp13Listener();
        List<TcpListenerType> tcpListeners = webConnectionsType.getTcpListener();
        List<WebtobConnectorType> webtobConnectors = webConnectionsType
                .getWebtobConnector();

        List<TmaxConnectorType> tmaxConnectors = webConnectionsType
                .getTmaxConnector();

        List<CompositeListenerType> compositeListeners = webConnectionsType
                .getCompositeListener();

        // Construct ConnectionDescriptor from Connection and add it to WebContainerDescriptor
        for (HttpListenerType type : httpListeners) {
            ConnectionDescriptor connectionDescriptor = makeHttpListenerDescriptor(type,
                    serverType.getListeners());
            webContainerDescriptor.addConnectionDescriptor(
                    connectionDescriptor.getListenerId(), connectionDescriptor);
        }
        for (Ajp13ListenerType type : ajp13Listeners) {
            ConnectionDescriptor connectionDescriptor = makeAjpListenerDescriptor(type,
                    serverType.getListeners());
            webContainerDescriptor.addConnectionDescriptor(
                    connectionDescriptor.getListenerId(), connectionDescriptor);
        }

        for (TcpListenerType type : tcpListeners) {
            ConnectionDescriptor connectionDescriptor = makeTcpListenerDescriptor(type,
                    serverType.getListeners());
            webContainerDescriptor.addConnectionDescriptor(
                    connectionDescriptor.getListenerId(), connectionDescriptor);
        }
        for (WebtobConnectorType type : webtobConnectors) {
            ConnectionDescriptor connectionDescriptor = makeWebtoBConnectionDescriptor(type);
            webContainerDescriptor.addConnectionDescriptor(
                    connectionDescriptor.getListenerId(), connectionDescriptor);
        }

        for (TmaxConnectorType type : tmaxConnectors) {
            ConnectionDescriptor connectionDescriptor = makeTmaxConnectorDescriptor(type);
            webContainerDescriptor.addConnectionDescriptor(
                    connectionDescriptor.getListenerId(), connectionDescriptor);
        }

        for (CompositeListenerType type : compositeListeners) {
            ConnectionDescriptor connectionDescriptor = makeCompositeConnectionDescriptor(type,
                    serverType.getListeners());
            webContainerDescriptor.addConnectionDescriptor(
                    connectionDescriptor.getListenerId(), connectionDescriptor);
        }
    }

    /**
     * Fills a ConnectionDescriptor of type TmaxConnector from the connector element and then, if a
     * backup address exists, a second descriptor for the backup server. The listener type is set
     * before setThreadPoolDescription because that method reads it. The dispatcher config class is
     * required: an empty or missing name throws _3388, and a name the root class loader cannot
     * load throws _3389. The class is only loaded as a check; its name is stored, and no instance
     * is created here.
     */
    public static ConnectionDescriptor makeTmaxConnectorDescriptor(TmaxConnectorType connectorType) throws DescriptorException {
        // fillDefault is applied to the binding before any of its getters are read below.
        XMLUtils.fillDefault(connectorType);

        ConnectionDescriptor connectionDescriptor = new ConnectionDescriptor();

        connectionDescriptor.setListenerId(connectorType.getName());
        connectionDescriptor.setListenerType("TmaxConnector");

        connectionDescriptor.setOutputBufferSize(determineOutputBufferSize(connectorType.getOutputBufferSize()));
        connectionDescriptor.setPort(connectorType.getPort());
        // readTimeout and the backup port are copied only when set explicitly, so the descriptor's
        // own defaults stay otherwise.
        if (connectorType.isSetReadTimeout()) {
            connectionDescriptor.setReadTimeout(connectorType.getReadTimeout());
        }
        connectionDescriptor.setPostdataReadTimeout(connectorType.getPostdataReadTimeout());

        connectionDescriptor.setWebServerAddress(connectorType.getTmaxAddress());
        connectionDescriptor.setServerGroupName(connectorType.getServerGroupName());
        connectionDescriptor.setServerName(connectorType.getServerName());
        connectionDescriptor.setServerType(connectorType.getServerType());
        connectionDescriptor.setTmaxVersion(connectorType.getTmaxVersion());
        connectionDescriptor.setXAResourceClass(connectorType.getXaresourceClass());
        connectionDescriptor.setTmaxBackupAddress(connectorType.getTmaxBackupAddress());
        if (connectorType.isSetTmaxBackupPort()) {
            connectionDescriptor.setTmaxBackupPort(connectorType.getTmaxBackupPort());
        }

        connectionDescriptor.setMaxPostSize(connectorType.getMaxPostSize());
        connectionDescriptor.setMaxParameterCount(connectorType.getMaxParameterCount());
        connectionDescriptor.setMaxHeaderCount(connectorType.getMaxHeaderCount());
        connectionDescriptor.setMaxHeaderSize(connectorType.getMaxHeaderSize());
        connectionDescriptor.setMaxQueryStringSize(connectorType.getMaxQuerystringSize());

        // A connection type other than KEEP_ALIVE or CLOSE, or none at all, leaves keep-alive as
        // the descriptor set it.
        WebConnectionType connectionType = connectorType.getConnectionType();
        if (connectionType != null) {
            setConnectionType(connectionType, connectionDescriptor);
        }

        connectionDescriptor.setReconnectCountForBackup(connectorType.getReconnectCountForBackup());
        connectionDescriptor.setReconnectInterval(connectorType.getReconnectInterval());

        // set backup descriptor of connectionDescriptor
        //
        // There is only one server address for tmax server, so generate a
        // backupDescriptor with <tmax-backup-address>
        // If the tmax-backup-address is null or not set in the domain.xml,
        // then backup does not exists.
        String backupAddress = connectorType.getTmaxBackupAddress();
        // The literal text null counts as no backup, the same as a missing or empty address. For
        // example, an address of null or an empty string produces no backup descriptor, while any
        // other text produces one.
        if (backupAddress != null
                && !backupAddress.equals("null")
                && !backupAddress.isEmpty()) {
            ConnectionDescriptor backupConnDesc = new ConnectionDescriptor();
            backupConnDesc
                    .setListenerType("TmaxConnector");
            backupConnDesc.setListenerId(connectorType.getName());

            backupConnDesc.setWebServerAddress(backupAddress);
            // Without an explicit backup port, the backup descriptor keeps ConnectionDescriptor's
            // default port instead of inheriting the primary port.
            if (connectorType.isSetTmaxBackupPort()) {
                backupConnDesc.setPort(connectionDescriptor.getTmaxBackupPort());
            }
            // The backup gets its own output buffer size, post-data timeout, reconnect settings
            // and server group and name. It is not given a read timeout, thread pool, keep-alive,
            // size limits or dispatcher class here.
            backupConnDesc
                    .setOutputBufferSize(determineOutputBufferSize(connectorType.getOutputBufferSize()));
            backupConnDesc.setPostdataReadTimeout(connectorType.getPostdataReadTimeout());

            backupConnDesc
                    .setReconnectCountForBackup(connectionDescriptor.getReconnectCountForBackup());
            backupConnDesc
                    .setReconnectInterval(connectionDescriptor.getReconnectInterval());

            // same with primary
            backupConnDesc.setServerGroupName(connectionDescriptor.getServerGroupName());
            backupConnDesc.setServerName(connectionDescriptor.getServerName());

            connectionDescriptor.setBackupServerDescriptor(backupConnDesc);
        }

        // Thread Pool decription
        ThreadPoolType tpool = connectorType.getThreadPool();
        // The thread pool is built with listener type TmaxConnector, so a pool element with
        // auto-tuning on or a non-zero limit makes setThreadPoolDescription throw _1986.
        setThreadPoolDescription(tpool, connectionDescriptor);

        String dispatcherConfigClass = connectorType.getDispatcherConfigClass();
        if (dispatcherConfigClass != null && !dispatcherConfigClass.isEmpty()) {
            try {
                RootClassLoaderHelper.loader.loadClass(dispatcherConfigClass);
            } catch (ClassNotFoundException e) {
                throw new DescriptorException(
                        JeusMessageBundles.getMessage(
                                JeusMessage_WebContainer2._3389, connectorType.getName(), dispatcherConfigClass));
            }
            connectionDescriptor.setDispatcherConfigClass(dispatcherConfigClass);
        } else {
            throw new DescriptorException(
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3388, connectorType.getName()));
        }

        return connectionDescriptor;
    }


    /**
     * Builds a WebtoBConnectionDescriptor, applying checks in this order: the wjp version (above 2
     * throws), the address mode, the registration id length (above 15 throws), and then secure
     * settings, which cannot be combined with a domain socket. Socket buffer sizes and the backup
     * reconnect count are copied only when set. Backup descriptors are made last, and only for
     * non-cloud addresses, because they copy values from the primary.
     */
    public static ConnectionDescriptor makeWebtoBConnectionDescriptor(WebtobConnectorType webtobConnectorType)
            throws DescriptorException {
        XMLUtils.fillDefault(webtobConnectorType);

        WebtoBConnectionDescriptor connectionDescriptor = new WebtoBConnectionDescriptor();

        connectionDescriptor.setListenerId(webtobConnectorType.getName());
        connectionDescriptor.setListenerType("WebtobConnector");

        int wjpVersion = webtobConnectorType.getWjpVersion();
        // Only the upper bound is checked: a version of 3 throws _1048 with the connector name,
        // while 2, 1 or any smaller value is accepted and stored.
        if (wjpVersion > 2) {
            throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1048, webtobConnectorType.getName()));
        }

        connectionDescriptor.setWjpVersion(wjpVersion);

        connectionDescriptor
                .setOutputBufferSize(determineOutputBufferSize(webtobConnectorType.getOutputBufferSize()));

        if (webtobConnectorType.isSetReadTimeout()) {
            connectionDescriptor.setReadTimeout(webtobConnectorType.getReadTimeout());
        }
        connectionDescriptor.setPostdataReadTimeout(webtobConnectorType.getPostdataReadTimeout());

        WebConnectionType connectionType = webtobConnectorType.getConnectionType();
        if (connectionType != null) {
            setConnectionType(connectionType, connectionDescriptor);
        }

        WebtobThreadPoolType tpool = webtobConnectorType.getThreadPool();
        // The WebtoB pool overload sets both the minimum and maximum thread counts to the
        // configured number and does not check the listener type.
        setThreadPoolDescription(tpool, connectionDescriptor);

        // A domain socket address takes precedence over a network address. When neither is set,
        // the connector is marked as using a cloud address, and no port or server address is
        // stored.
        if (webtobConnectorType.isSetDomainSocketAddress()) {
            connectionDescriptor.setUseDomainSocket(true);

            WebtobDomainSocketAddressType domainSocketAddressType = webtobConnectorType.getDomainSocketAddress();
            connectionDescriptor.setWebtobHome(domainSocketAddressType.getWebtobHome());
            if (domainSocketAddressType.isSetWebtobIpcbaseport()) {
                connectionDescriptor.setWebtobIpcbaseport(domainSocketAddressType.getWebtobIpcbaseport());
            } else {
                // Without an explicit ipc base port, the default declared for the
                // webtobIpcbaseport field on the binding class is used.
                connectionDescriptor.setWebtobIpcbaseport((Integer) XMLUtils.getDefaultValue(domainSocketAddressType.getClass(), "webtobIpcbaseport",  Integer.class));
            }
        } else if (webtobConnectorType.isSetNetworkAddress()) {
            WebtobIpAddressType networkAddressType = webtobConnectorType.getNetworkAddress();
            connectionDescriptor.setPort(networkAddressType.getPort());
            connectionDescriptor.setWebServerAddress(networkAddressType.getIpAddress());
        } else {
            connectionDescriptor.setUseCloudAddress(true);
        }

        connectionDescriptor.setHthCount(webtobConnectorType.getHthCount());

        String webtobRegistrationId = webtobConnectorType.getRegistrationId();
        // The length is counted in Java chars: a 16-character id throws _1022 with the connector
        // name, while a 15-character id is stored. The id is dereferenced directly, so it must be
        // non-null at this point.
        if (webtobRegistrationId.length() > 15) {
            throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1022,
                    webtobConnectorType.getName()));
        }
        connectionDescriptor.setRegistrationId(webtobRegistrationId);

        connectionDescriptor.setRequestPrefetch(webtobConnectorType.getRequestPrefetch());

        connectionDescriptor.setMaxPostSize(webtobConnectorType.getMaxPostSize());
        connectionDescriptor.setMaxParameterCount(webtobConnectorType.getMaxParameterCount());
        connectionDescriptor.setMaxHeaderCount(webtobConnectorType.getMaxHeaderCount());
        connectionDescriptor.setMaxHeaderSize(webtobConnectorType.getMaxHeaderSize());
        connectionDescriptor.setMaxQueryStringSize(webtobConnectorType.getMaxQuerystringSize());

        connectionDescriptor.setReconnectInterval(webtobConnectorType.getReconnectInterval());
        // A secure setting combined with a domain socket address throws _1355. Because this check
        // comes after the registration id check, an over-long id is reported first.
        if (webtobConnectorType.isSetSecure()) {
            if (webtobConnectorType.isSetDomainSocketAddress()) {
                throw new DescriptorException(
                        JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1355, webtobConnectorType.getName()));
            } else {
                configureSecureConfigurationOfWebtoB(connectionDescriptor, webtobConnectorType.getSecure(), webtobConnectorType.getName());
            }
        }

        if (webtobConnectorType.isSetSendBufferSize()) {
            connectionDescriptor.setSocketSendBufferSize(webtobConnectorType.getSendBufferSize());
        }

        if (webtobConnectorType.isSetReceiveBufferSize()) {
            connectionDescriptor.setSocketReceiveBufferSize(webtobConnectorType.getReceiveBufferSize());
        }

        if (webtobConnectorType.isSetReconnectCountForBackup()) {
            connectionDescriptor.setReconnectCountForBackup(webtobConnectorType.getReconnectCountForBackup());
        }

        // With a cloud address, no backup descriptor is built, even when a webtob-backup element
        // is present.
        if (!connectionDescriptor.isUseCloudAddress()) {
            // this method should called after all properties are set (for primary descriptor).
            makeWebtobBackupDescriptors(webtobConnectorType, connectionDescriptor);
        }

        return connectionDescriptor;
    }

    /**
     * Marks the descriptor secure and fills its trust-store and key-store settings. The
     * trust-store password is always passed through EncryptionUtil.decryptPassword. The key store
     * is optional, but once its path is set its password must be set too (otherwise _1356). Any
     * DecryptionException becomes _1357 with the listener id, keeping the original exception as
     * the cause.
     */
    private static void configureSecureConfigurationOfWebtoB(WebtoBConnectionDescriptor connectionDescriptor,
                                                             WebtobSecureType webtobSecureType,
                                                             String listenerId) throws DescriptorException {
        connectionDescriptor.setSecure(true);

        connectionDescriptor.setTrustStoreFilePath(webtobSecureType.getTrustStoreFilePath());

        try {
            connectionDescriptor
                    .setTrustStorePassword(EncryptionUtil.decryptPassword(webtobSecureType.getTrustStoreFilePassword()));
        } catch (DecryptionException e) {
            throw new DescriptorException(
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1357, listenerId), e);
        }

        // Store types and the protocol name fall back to defaults declared on the binding class,
        // while the two factory algorithms fall back to JeusSslProperties constants.
        if (webtobSecureType.isSetTrustStoreFileType()) {
            connectionDescriptor.setTrustStoreFileType(webtobSecureType.getTrustStoreFileType());
        } else {
            connectionDescriptor.setTrustStoreFileType(
                    (String) XMLUtils.getDefaultValue(webtobSecureType.getClass(), "trustStoreFileType", String.class));
        }

        // Key-store password, private-key password and key-store type are handled only inside this
        // branch; without a key-store path, none of them is set on the descriptor.
        if (webtobSecureType.isSetKeyStoreFilePath()) {
            connectionDescriptor.setKeyStoreFilePath(webtobSecureType.getKeyStoreFilePath());

            if (!webtobSecureType.isSetKeyStoreFilePassword()) {
                throw new DescriptorException(
                        JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1356, listenerId));
            }
            try {
                connectionDescriptor.setKeyStorePassword(EncryptionUtil
                        .decryptPassword(webtobSecureType.getKeyStoreFilePassword()));
            } catch (DecryptionException e) {
                throw new DescriptorException(
                        JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1357, listenerId), e);
            }
            if (webtobSecureType.isSetPrivateKeyPassword()) {
                try {
                    connectionDescriptor
                            .setPrivateKeyPassword(EncryptionUtil.decryptPassword(webtobSecureType.getPrivateKeyPassword()));
                } catch (DecryptionException e) {
                    throw new DescriptorException(
                            JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1357, listenerId), e);
                }
            } else {
                // Without its own private-key password, the already decrypted key-store password
                // is used for the private key too.
                connectionDescriptor.setPrivateKeyPassword(connectionDescriptor.getKeyStorePassword());
            }

            if (webtobSecureType.isSetKeyStoreFileType())
                connectionDescriptor.setKeyStoreFileType(webtobSecureType.getKeyStoreFileType());
            else {
                connectionDescriptor.setKeyStoreFileType(
                        (String) XMLUtils.getDefaultValue(webtobSecureType.getClass(), "keyStoreFileType",String.class));
            }
        }

        if (webtobSecureType.isSetSecureProtocolName()) {
            connectionDescriptor.setSecureProtocol(webtobSecureType.getSecureProtocolName());
        } else {
            connectionDescriptor.setSecureProtocol((String) XMLUtils
                    .getDefaultValue(webtobSecureType.getClass(), "secureProtocolName", String.class));
        }

        if (webtobSecureType.isSetKeyManagerFactoryAlgorithmName()) {
            connectionDescriptor.setKeyManagerFactoryAlgorithm(webtobSecureType.getKeyManagerFactoryAlgorithmName());
        } else {
            // This fallback comes from JeusSslProperties rather than from a schema default, unlike
            // the store types and protocol above.
            connectionDescriptor.setKeyManagerFactoryAlgorithm(JeusSslProperties.SSL_KEY_MANAGEMENT_ALGO);
        }

        if (webtobSecureType.isSetTrustManagerFactoryAlgorithmName()) {
            connectionDescriptor.setTrustManagerFactoryAlgorithm(webtobSecureType.getTrustManagerFactoryAlgorithmName());
        } else {
            connectionDescriptor.setTrustManagerFactoryAlgorithm(JeusSslProperties.SSL_TRUST_MANAGEMENT_ALGO);
        }
    }

    /**
     * determine readTimeout of connection.
     */
    public static int getReadTimeoutOfServerListener(
            ListenersType serverListenersType,
            String serverListenerRefName) {
        // The first server listener whose name equals the reference supplies the timeout: either
        // its explicit read-timeout or the default declared for readTimeout on its binding class.
        // When no name matches, the result stays 0. The reference must be non-null because equals
        // is called on it.
        int readTimeout = 0;
        for (ListenerType serverListenerType : serverListenersType.getListener()) {
            if (serverListenerRefName.equals(serverListenerType.getName())) {
                readTimeout = (serverListenerType.isSetReadTimeout()) ?
                        serverListenerType.getReadTimeout() :
                        (Integer) XMLUtils.getDefaultValue(serverListenerType.getClass(), "readTimeout", Integer.class);
                break;
            }
        }
        return readTimeout;
    }

    /**
     * determine if use SSL of connection.
     */
    public static boolean getUseSslOfServerListener(
            ListenersType serverListenersType,
            String serverListenerRefName) {
        // Secure means only that the matching server listener has an ssl element; the element's
        // content is not inspected. When no name matches, the result is false.
        boolean isSecure = false;
        for (ListenerType serverListenerType : serverListenersType.getListener()) {
            if (serverListenerRefName.equals(serverListenerType.getName())) {
                isSecure = serverListenerType.isSetSsl();
                break;
            }
        }
        return isSecure;
    }


    /**
     * True only when the first server listener with a matching name has an ssl element whose
     * client-auth value is anything other than UNNECESSARY. The loop stops at the first match even
     * when that listener has no ssl element. getClientAuth is dereferenced, so a present ssl
     * element must carry a client-auth value.
     */
    public static boolean getUseClientAuthOfServerListener(ListenersType serverListenersType,
                                                            String serverListenerRefName) {
        boolean isClientAuth = false;
        for (ListenerType serverListenerType : serverListenersType.getListener()) {
            if (!serverListenerRefName.equals(serverListenerType.getName())) {
                continue;
            }
            if (serverListenerType.isSetSsl()) {
                ServerSslType serverSslType = serverListenerType.getSsl();
                isClientAuth = !serverSslType.getClientAuth().equals(ClientAuthType.UNNECESSARY);
            }
            break;
        }
        return isClientAuth;
    }

    /**
     * determine port of connection.
     */
    public static int getPortOfServerListener(ListenersType serverListenersType,
                                              String serverListenerRefName) {
        // -1 is returned when no server listener has the referenced name, and that -1 is stored as
        // the connection's port by the listener builders.
        int port = -1;
        for (ListenerType serverListenerType : serverListenersType.getListener()) {
            if (serverListenerRefName.equals(serverListenerType.getName())) {
                // 9736 is used when no listen port is configured
                port = (serverListenerType.isSetListenPort()) ?
                        serverListenerType.getListenPort().intValue() : 9736;
                break;
            }
        }
        return port;
    }

    /**
     * Determines output buffer size from the value specified in jaxb model.
     * @param outputBufferSizeFromJaxb outputBufferSize from jaxb
     * @return outputBufferSize
     */
    public static int determineOutputBufferSize(Integer outputBufferSizeFromJaxb) {
        // When no size is configured, the container's socket send buffer size is used, but never
        // less than 8192. When a size is configured, it is returned as is, even below 8192.
        // Examples: null with a send buffer of 4096 gives 8192; null with 65536 gives 65536; an
        // explicit 1024 gives 1024. The null path needs WebContainer.getInstance() to be
        // available.
        if (outputBufferSizeFromJaxb == null) {
            int socketSendBufferSize = WebContainer.getInstance().getSocketSendBufferSize();
            if (socketSendBufferSize < DEFAULT_OUTPUT_BUFFER_SIZE) {
                return DEFAULT_OUTPUT_BUFFER_SIZE;
            } else {
                return socketSendBufferSize;
            }
        } else {
            return outputBufferSizeFromJaxb;
        }
    }

    /**
     * Determines output buffer size from the value specified in jaxb model.
     *
     * @param outputBufferSizeFromJaxb outputBufferSize from jaxb
     * @return outputBufferSize
     */
    public static int determineAjpOutputBufferSize(Integer outputBufferSizeFromJaxb) {
        // Unlike determineOutputBufferSize, this never reads the socket send buffer size: null
        // simply gives 8192, and an explicit value is returned unchanged.
        if (outputBufferSizeFromJaxb == null) {
            return DEFAULT_OUTPUT_BUFFER_SIZE;
        } else {
            return outputBufferSizeFromJaxb;
        }
    }


    /**
     * Builds a ConnectionDescriptor of type Ajp13Listener. The read timeout, SSL flag, client-auth
     * flag and port all come from the referenced server listener, each found by its own scan of
     * the listener list. Only the post-data timeout and size limits come from the AJP element. No
     * connection type or dispatcher class is read here.
     */
    public static ConnectionDescriptor makeAjpListenerDescriptor(Ajp13ListenerType listenerType,
                                                                 ListenersType serverListenersType) throws DescriptorException {
        XMLUtils.fillDefault(listenerType);

        ConnectionDescriptor connectionDescriptor = new ConnectionDescriptor();

        // serverAccessControl & allowedServers.
        connectionDescriptor.setAccessControlEnabled(listenerType.getServerAccessControl());

        // The null check lets a listener with no allowed-server entries simply skip the loop;
        // entries are added in document order.
        List<String> allowedServers = listenerType.getAllowedServer();
        if (allowedServers != null) {
            for (String allowedServer : allowedServers) {
                connectionDescriptor.addAllowedServer(allowedServer);
            }
        }

        connectionDescriptor.setListenerId(listenerType.getName());

        String serverListenerRefName = listenerType.getServerListenerRef();
        connectionDescriptor.setServerListenerRefName(serverListenerRefName);
        connectionDescriptor.setListenerType("Ajp13Listener");

        connectionDescriptor.setOutputBufferSize(determineAjpOutputBufferSize(listenerType.getOutputBufferSize()));
        // The read timeout comes only from the server listener; an unmatched reference gives 0,
        // and an unmatched port lookup below gives -1.
        connectionDescriptor.setReadTimeout(getReadTimeoutOfServerListener(serverListenersType, serverListenerRefName));
        connectionDescriptor.setPostdataReadTimeout(listenerType.getPostdataReadTimeout());

        connectionDescriptor.setSecure(getUseSslOfServerListener(serverListenersType, serverListenerRefName));
        connectionDescriptor.setClientAuth(getUseClientAuthOfServerListener(serverListenersType, serverListenerRefName));

        connectionDescriptor.setMaxPostSize(listenerType.getMaxPostSize());
        connectionDescriptor.setMaxParameterCount(listenerType.getMaxParameterCount());
        connectionDescriptor.setMaxHeaderCount(listenerType.getMaxHeaderCount());
        connectionDescriptor.setMaxHeaderSize(listenerType.getMaxHeaderSize());
        connectionDescriptor.setMaxQueryStringSize(listenerType.getMaxQuerystringSize());

        connectionDescriptor.setPort(getPortOfServerListener(serverListenersType, serverListenerRefName));

        // Thread Pool description
        ThreadPoolType tpool = listenerType.getThreadPool();
        // The listener type is already Ajp13Listener when the pool is built, so auto-tuning or a
        // non-zero limit throws _1986.
        setThreadPoolDescription(tpool, connectionDescriptor);

        return connectionDescriptor;
    }

    /**
     * Like makeAjpListenerDescriptor, but with type TcpListener, an output buffer size derived
     * from the socket send buffer, an optional connection type, and a required dispatcher config
     * class. The class is checked with the root class loader in the same way as for Tmax
     * connectors, throwing _3388 when missing or empty and _3389 when it cannot be loaded.
     */
    public static ConnectionDescriptor makeTcpListenerDescriptor(TcpListenerType listenerType,
                                                                 ListenersType serverListenersType) throws DescriptorException {
        XMLUtils.fillDefault(listenerType);

        ConnectionDescriptor connectionDescriptor = new ConnectionDescriptor();

        connectionDescriptor.setAccessControlEnabled(listenerType.getServerAccessControl());

        List<String> allowedServers = listenerType.getAllowedServer();
        if (allowedServers != null) {
            for (String allowedServer : allowedServers) {
                connectionDescriptor.addAllowedServer(allowedServer);
            }
        }

        connectionDescriptor.setListenerId(listenerType.getName());
        connectionDescriptor.setListenerType("TcpListener");

        String serverListenerRefName = listenerType.getServerListenerRef();
        connectionDescriptor.setServerListenerRefName(serverListenerRefName);


        connectionDescriptor.setOutputBufferSize(determineOutputBufferSize(listenerType.getOutputBufferSize()));
        connectionDescriptor.setReadTimeout(getReadTimeoutOfServerListener(serverListenersType, serverListenerRefName));
        connectionDescriptor.setPostdataReadTimeout(listenerType.getPostdataReadTimeout());

        connectionDescriptor.setSecure(getUseSslOfServerListener(serverListenersType, serverListenerRefName));
        connectionDescriptor.setClientAuth(getUseClientAuthOfServerListener(serverListenersType, serverListenerRefName));

        connectionDescriptor.setMaxPostSize(listenerType.getMaxPostSize());
        connectionDescriptor.setMaxParameterCount(listenerType.getMaxParameterCount());
        connectionDescriptor.setMaxHeaderCount(listenerType.getMaxHeaderCount());
        connectionDescriptor.setMaxHeaderSize(listenerType.getMaxHeaderSize());
        connectionDescriptor.setMaxQueryStringSize(listenerType.getMaxQuerystringSize());

        connectionDescriptor.setPort(getPortOfServerListener(serverListenersType, serverListenerRefName));

        WebConnectionType connectionType = listenerType.getConnectionType();
        if (connectionType != null) {
            setConnectionType(connectionType, connectionDescriptor);
        }

        ThreadPoolType tpool = listenerType.getThreadPool();
        // Built after setListenerType, so the pool check sees TcpListener and refuses auto-tuning
        // or a non-zero limit.
        setThreadPoolDescription(tpool, connectionDescriptor);

        String dispatcherConfigClass = listenerType.getDispatcherConfigClass();
        if (dispatcherConfigClass != null && !dispatcherConfigClass.isEmpty()) {
            try {
                RootClassLoaderHelper.loader.loadClass(dispatcherConfigClass);
            } catch (ClassNotFoundException e) {
                throw new DescriptorException(
                        JeusMessageBundles.getMessage(
                                JeusMessage_WebContainer2._3389, listenerType.getName(), dispatcherConfigClass));
            }
            connectionDescriptor.setDispatcherConfigClass(dispatcherConfigClass);
        } else {
            throw new DescriptorException(
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3388, listenerType.getName()));
        }

        return connectionDescriptor;
    }

    /**
     * KEEP_ALIVE stores TRUE and CLOSE stores FALSE; any other constant leaves keep-alive
     * untouched. The comparison by identity is sound because the values are enum constants.
     */
    private static void setConnectionType(WebConnectionType connectionType, ConnectionDescriptor connectionDescriptor) {
        if (WebConnectionType.KEEP_ALIVE == connectionType) {
            connectionDescriptor.setKeepAlive(Boolean.TRUE);
        } else if (WebConnectionType.CLOSE == connectionType) {
            connectionDescriptor.setKeepAlive(Boolean.FALSE);
        }
    }

    /**
     * Builds an HttpConnectionDescriptor with the same shared fields as the other listener
     * builders, then adds the admin check, the thread pool and optional HTTP/2 settings. This is
     * the only builder whose listener type, HttpListener, allows thread-pool auto-tuning and a
     * non-zero limit.
     */
    public static HttpConnectionDescriptor makeHttpListenerDescriptor(HttpListenerType listenerType,
                                                                      ListenersType serverListenersType) throws DescriptorException {
        XMLUtils.fillDefault(listenerType);

        HttpConnectionDescriptor connectionDescriptor = new HttpConnectionDescriptor();

        connectionDescriptor.setAccessControlEnabled(listenerType.getServerAccessControl());

        List<String> allowedServers = listenerType.getAllowedServer();
        if (allowedServers != null) {
            for (String allowedServer : allowedServers) {
                connectionDescriptor.addAllowedServer(allowedServer);
            }
        }

        connectionDescriptor.setListenerId(listenerType.getName());
        connectionDescriptor.setListenerType("HttpListener");

        String serverListenerRefName = listenerType.getServerListenerRef();
        connectionDescriptor.setServerListenerRefName(serverListenerRefName);

        connectionDescriptor.setOutputBufferSize(determineOutputBufferSize(listenerType.getOutputBufferSize()));
        connectionDescriptor.setReadTimeout(getReadTimeoutOfServerListener(serverListenersType, serverListenerRefName));
        connectionDescriptor.setPostdataReadTimeout(listenerType.getPostdataReadTimeout());

        connectionDescriptor.setSecure(getUseSslOfServerListener(serverListenersType, serverListenerRefName));
        connectionDescriptor.setClientAuth(getUseClientAuthOfServerListener(serverListenersType, serverListenerRefName));

        connectionDescriptor.setMaxPostSize(listenerType.getMaxPostSize());
        connectionDescriptor.setMaxParameterCount(listenerType.getMaxParameterCount());
        connectionDescriptor.setMaxHeaderCount(listenerType.getMaxHeaderCount());
        connectionDescriptor.setMaxHeaderSize(listenerType.getMaxHeaderSize());
        connectionDescriptor.setMaxQueryStringSize(listenerType.getMaxQuerystringSize());

        connectionDescriptor.setPort(getPortOfServerListener(serverListenersType, serverListenerRefName));

        WebConnectionType connectionType = listenerType.getConnectionType();
        if (connectionType != null) {
            setConnectionType(connectionType, connectionDescriptor);
        }

        boolean isAdminHttp = "ADMIN-HTTP".equals(listenerType.getName());
        if (isAdminHttp) {
            // The base name comes from the listeners element, or is the literal base when unset.
            // For example, ADMIN-HTTP referencing base with no base attribute passes and is marked
            // as admin, while a reference to http1 throws _1042 naming both accepted references.
            String baseListenerName = serverListenersType.getBase();
            if (baseListenerName == null) {
                baseListenerName = "base";
            }
            // Unlike isReferingToBaseServerListener, this check calls equals on the reference
            // itself, so the ADMIN-HTTP reference must be non-null.
            if (!serverListenerRefName.equals(baseListenerName)
                    && !serverListenerRefName.equals("SSL_WEBADMIN")) {
                throw new DescriptorException(JeusMessageBundles.getMessage(
                        JeusMessage_WebContainer0._1042, baseListenerName, "SSL_WEBADMIN"));
            }
            connectionDescriptor.setAdminHttp(true);
        }

        // The pool element is dereferenced without a null check; it is built after the listener
        // type is set to HttpListener, so auto-tuning and limit are accepted.
        setThreadPoolDescription(listenerType.getThreadPool(), connectionDescriptor);

        // HTTP/2 support is switched on only by the presence of the http2 element, and its
        // settings are copied only in that case.
        if (listenerType.isSetHttp2()) {
            connectionDescriptor.setSupportHttp2(true);
            setHttp2Descriptor(listenerType.getHttp2(), connectionDescriptor);
        }

        return connectionDescriptor;
    }

    /**
     * A new Http2Descriptor is made on each call from four values; the binding's ack timeout goes
     * into setSettingsTimeout. The same helper serves standalone HTTP listeners and the HTTP part
     * of composite listeners.
     */
    private static void setHttp2Descriptor(Http2Type http2Type, HttpConnectionDescriptor connectionDescriptor) {
        Http2Descriptor http2Descriptor = new Http2Descriptor();

        http2Descriptor.setSettingsEnablePush(http2Type.getSettingsEnablePush());
        http2Descriptor.setSettingsMaxConcurrentStreams(http2Type.getSettingsMaxConcurrentStreams());
        http2Descriptor.setSettingsMaxFrameSize(http2Type.getSettingsMaxFrameSize());
        http2Descriptor.setSettingsTimeout(http2Type.getSettingsAckTimeout());

        connectionDescriptor.setHttp2Descriptor(http2Descriptor);
    }

    /**
     * Fills the shared fields on a CompositeConnectionDescriptor of type CompositeListener, then
     * optionally a WebtoB sub-descriptor and an HTTP sub-descriptor, each made by the composite
     * itself and attached after it is filled. Either, both or neither part may be present. This
     * builder sets no port and no thread pool, checks no dispatcher class, and builds no WebtoB
     * backup descriptor.
     */
    public static CompositeConnectionDescriptor makeCompositeConnectionDescriptor(CompositeListenerType listenerType,
                                                                                  ListenersType serverListenersType) throws DescriptorException {
        XMLUtils.fillDefault(listenerType);

        CompositeConnectionDescriptor connectionDescriptor = new CompositeConnectionDescriptor();

        connectionDescriptor.setAccessControlEnabled(listenerType.getServerAccessControl());

        List<String> allowedServers = listenerType.getAllowedServer();
        if (allowedServers != null) {
            for (String allowedServer : allowedServers) {
                connectionDescriptor.addAllowedServer(allowedServer);
            }
        }

        connectionDescriptor.setListenerId(listenerType.getName());
        connectionDescriptor.setListenerType("CompositeListener");

        String serverListenerRefName = listenerType.getServerListenerRef();
        connectionDescriptor.setServerListenerRefName(serverListenerRefName);

        connectionDescriptor.setOutputBufferSize(determineOutputBufferSize(listenerType.getOutputBufferSize()));
        connectionDescriptor.setReadTimeout(getReadTimeoutOfServerListener(serverListenersType, serverListenerRefName));
        connectionDescriptor.setPostdataReadTimeout(listenerType.getPostdataReadTimeout());

        connectionDescriptor.setSecure(getUseSslOfServerListener(serverListenersType, serverListenerRefName));
        connectionDescriptor.setClientAuth(getUseClientAuthOfServerListener(serverListenersType, serverListenerRefName));

        connectionDescriptor.setMaxPostSize(listenerType.getMaxPostSize());
        connectionDescriptor.setMaxParameterCount(listenerType.getMaxParameterCount());
        connectionDescriptor.setMaxHeaderCount(listenerType.getMaxHeaderCount());
        connectionDescriptor.setMaxHeaderSize(listenerType.getMaxHeaderSize());
        connectionDescriptor.setMaxQueryStringSize(listenerType.getMaxQuerystringSize());

        if (listenerType.isSetWebtobConnector()) {
            WebtobConnectorSpecificType specificType = listenerType.getWebtobConnector();
            WebtoBConnectionDescriptor descriptor = connectionDescriptor.makeWebtoBConnectionDescriptor();

            // Same wjp bound as the standalone connector: above 2 throws _1048, but with the
            // composite listener's name.
            int wjpVersion = specificType.getWjpVersion();
            if (wjpVersion > 2) {
                throw new DescriptorException(JeusMessageBundles.getMessage(
                        JeusMessage_WebContainer0._1048, listenerType.getName()));
            }

            descriptor.setWjpVersion(wjpVersion);

            // Same address precedence as the standalone connector: domain socket, then network
            // address, then cloud address.
            if (specificType.isSetDomainSocketAddress()) {
                descriptor.setUseDomainSocket(true);

                WebtobDomainSocketAddressType domainSocketAddressType = specificType.getDomainSocketAddress();
                descriptor.setWebtobHome(domainSocketAddressType.getWebtobHome());
                if (domainSocketAddressType.isSetWebtobIpcbaseport()) {
                    descriptor.setWebtobIpcbaseport(domainSocketAddressType.getWebtobIpcbaseport());
                } else {
                    descriptor.setWebtobIpcbaseport((Integer) XMLUtils.getDefaultValue(domainSocketAddressType.getClass(), "webtobIpcbaseport", Integer.class));
                }
            } else if (specificType.isSetNetworkAddress()) {
                WebtobIpAddressType networkAddressType = specificType.getNetworkAddress();
                descriptor.setPort(networkAddressType.getPort());
                descriptor.setWebServerAddress(networkAddressType.getIpAddress());
            } else {
                descriptor.setUseCloudAddress(true);
            }

            descriptor.setHthCount(specificType.getHthCount());

            String webtobRegistrationId = specificType.getRegistrationId();
            // Same 15-character limit as the standalone connector, reported with the composite
            // listener's name.
            if (webtobRegistrationId.length() > 15) {
                throw new DescriptorException(JeusMessageBundles.getMessage(
                        JeusMessage_WebContainer0._1022, listenerType.getName()));
            }
            descriptor.setRegistrationId(webtobRegistrationId);

            // Without the element, the binding gives the default pool.
            if (specificType.isSetConnectionPool()) {
                // Only the size is copied into a new pool descriptor, and only when the element is
                // present.
                WebtobConnectionPoolType poolType = specificType.getConnectionPool();
                WebtoBConnectionPoolDescriptor poolDescriptor = new WebtoBConnectionPoolDescriptor();
                poolDescriptor.setSize(poolType.getSize());
                descriptor.setConnectionPoolDescriptor(poolDescriptor);
            }

            // The sub-descriptor is attached to the composite only after every check above has
            // passed; a throw leaves it unattached.
            descriptor.setRequestPrefetch(specificType.getRequestPrefetch());
            descriptor.setReconnectInterval(specificType.getReconnectInterval());

            connectionDescriptor.setWebtoBConnectionDescriptor(descriptor);
        }



        // The HTTP part takes only HTTP/2 settings and the connection type; the size limits,
        // timeouts and SSL flags stay on the composite descriptor.
        if (listenerType.isSetHttpListener()) {
            HttpListenerSpecificType specificType = listenerType.getHttpListener();
            HttpConnectionDescriptor descriptor = connectionDescriptor.makeHttpConnectionDescriptor();

            if (specificType.isSetHttp2()) {
                descriptor.setSupportHttp2(true);
                setHttp2Descriptor(specificType.getHttp2(), descriptor);
            }

            WebConnectionType connectionType = specificType.getConnectionType();
            if (connectionType != null) {
                setConnectionType(connectionType, descriptor);
            }

            connectionDescriptor.setHttpConnectionDescriptor(descriptor);
        }

        return connectionDescriptor;
    }

    /**
     * Enforces that thread-pool auto-tuning or a non-zero limit is allowed only when the
     * descriptor's listener type is HttpListener; otherwise it throws _1986 with the listener id.
     * With auto-tuning off and a limit of 0, neither value is written, and the descriptor keeps
     * its defaults. The remaining four pool values are copied in every case. For example, a
     * TcpListener with limit 10 throws, and an HttpListener with limit 10 stores 10.
     */
    private static void setThreadPoolDescription(ThreadPoolType threadPoolType, ConnectionDescriptor connectionDescriptor) throws DescriptorException {
        ThreadPoolDescriptor tpoolDesc = new ThreadPoolDescriptor();

        boolean useAutoTuning = threadPoolType.getUseAutoTuning();
        int limit = threadPoolType.getLimit();
        if (useAutoTuning || limit != 0) {
            // getListenerType is dereferenced, so every caller must set the listener type before
            // building the pool.
            if (!connectionDescriptor.getListenerType().equals("HttpListener")) {
                throw new DescriptorException(JeusMessageBundles.getMessage(
                        JeusMessage_WebContainer0._1986, connectionDescriptor.getListenerId()));
            }

            tpoolDesc.setUseAutoTuning(useAutoTuning);
            tpoolDesc.setLimit(threadPoolType.getLimit());
        }

        tpoolDesc.setMaxIdleTime(threadPoolType.getMaxIdleTime());
        tpoolDesc.setMaxQueue(threadPoolType.getMaxQueue());
        tpoolDesc.setMaxThreadNum(threadPoolType.getMax());
        tpoolDesc.setMinThreadNum(threadPoolType.getMin());

        ThreadStateNotifyType threadStateNotifyType = threadPoolType.getThreadStateNotify();
        if (threadStateNotifyType == null) {
            // A missing thread-state-notify element is replaced by an empty binding object, which
            // makeThreadStateNotifyDescriptor then passes through fillDefault like a configured
            // one.
            threadStateNotifyType = new ThreadStateNotifyType();
        }

        ThreadStateNotifyDescriptor tsnDesc = makeThreadStateNotifyDescriptor(threadStateNotifyType);

        tpoolDesc.setThreadStateNotifyDescriptor(tsnDesc);

        connectionDescriptor.setThreadPoolDescriptor(tpoolDesc);
    }

    /**
     * Applies XMLUtils.fillDefault to the binding and then copies seven values. The two threshold
     * ratios go into the notify and restart threshold setters, and the active-timeout notification
     * flag goes into setEmailNotification. Both pool builders use this, whether the binding came
     * from the configuration or was created empty.
     */
    private static ThreadStateNotifyDescriptor makeThreadStateNotifyDescriptor(
            ThreadStateNotifyType threadStateNotifyType) {
        XMLUtils.fillDefault(threadStateNotifyType);

        ThreadStateNotifyDescriptor tsnDesc = new ThreadStateNotifyDescriptor();

        tsnDesc.setMaxThreadActiveTime(threadStateNotifyType.getMaxThreadActiveTime());
        tsnDesc.setNotifySubject(threadStateNotifyType.getNotifySubject());
        tsnDesc.setNotifyThreshold(threadStateNotifyType.getNotifyThresholdRatio());
        tsnDesc.setRestartSubject(threadStateNotifyType.getRestartSubject());
        tsnDesc.setRestartThreshold(threadStateNotifyType.getRestartThresholdRatio());
        tsnDesc.setInterruptThread(threadStateNotifyType.getInterruptThread());
        tsnDesc.setEmailNotification(threadStateNotifyType.getActiveTimeoutNotification());

        return tsnDesc;
    }

    /**
     * The WebtoB pool has a fixed size: the configured number becomes both the minimum and maximum
     * thread count, together with a threshold. Idle time, queue length, auto-tuning and limit are
     * not set. A missing thread-state-notify element is replaced by one from the object factory.
     */
    private static void setThreadPoolDescription(WebtobThreadPoolType threadPoolType,
                                                 ConnectionDescriptor cDesc) {
        ThreadPoolDescriptor threadPoolDescriptor = new ThreadPoolDescriptor();
        int number = threadPoolType.getNumber();

        int threshold = threadPoolType.getThreshold();

        threadPoolDescriptor.setMinThreadNum(number);
        threadPoolDescriptor.setMaxThreadNum(number);
        threadPoolDescriptor.setThreshold(threshold);

        ThreadStateNotifyType threadStateNotifyType = threadPoolType.getThreadStateNotify();
        if (threadStateNotifyType == null) {
            threadStateNotifyType = ObjectFactoryHelper
                    .getJeusDDObjectFactory().createThreadStateNotifyType();
        }

        ThreadStateNotifyDescriptor tsnDesc = makeThreadStateNotifyDescriptor(threadStateNotifyType);
        threadPoolDescriptor.setThreadStateNotifyDescriptor(tsnDesc);
        cDesc.setThreadPoolDescriptor(threadPoolDescriptor);
    }

    /**
     * Creates the backup descriptor from the webtob-backup setting, if one is configured,
     * and attaches it to the primary descriptor.
     */
    private static void makeWebtobBackupDescriptors(WebtobConnectorType webtobConnectorType,
                                                    WebtoBConnectionDescriptor primaryWebtoBDescriptor) throws DescriptorException {

        // Without a webtob-backup element, nothing happens and the primary is not marked as having
        // a backup. With one, both descriptors are marked. The backup inherits id, type, the
        // secure flag, buffer size, timeouts, wjp version, thread pool, hth count, registration id
        // and reconnect settings from the primary, whose fields must already be filled. Only its
        // address comes from the backup element. Key-store and trust-store settings are not
        // copied.
        WebtobBackupType webtobBackupType = webtobConnectorType.getWebtobBackup();

        if (webtobBackupType != null) {
            primaryWebtoBDescriptor.setBackExist();

            WebtoBConnectionDescriptor backupDescriptor = new WebtoBConnectionDescriptor();
            backupDescriptor.setBackExist();

            backupDescriptor.setListenerId(primaryWebtoBDescriptor.getListenerId());
            backupDescriptor.setListenerType(primaryWebtoBDescriptor.getListenerType());
            backupDescriptor.setSecure(primaryWebtoBDescriptor.isSecure());

            backupDescriptor.setOutputBufferSize(primaryWebtoBDescriptor.getOutputBufferSize());
            backupDescriptor.setPostdataReadTimeout(primaryWebtoBDescriptor.getPostdataReadTimeout());

            backupDescriptor.setWjpVersion(primaryWebtoBDescriptor.getWjpVersion());
            backupDescriptor.setThreadPoolDescriptor(primaryWebtoBDescriptor.getThreadPoolDescriptor());
            backupDescriptor.setHthCount(primaryWebtoBDescriptor.getHthCount());

            // A backup with a domain socket falls back to the schema default ipc base port in the
            // same way as the primary.
            if (webtobBackupType.isSetDomainSocketAddress()) {
                WebtobDomainSocketAddressType domainSocketAddressType = webtobBackupType.getDomainSocketAddress();

                backupDescriptor.setUseDomainSocket(true);
                backupDescriptor.setWebtobHome(domainSocketAddressType.getWebtobHome());
                if (domainSocketAddressType.isSetWebtobIpcbaseport()) {
                    backupDescriptor.setWebtobIpcbaseport(domainSocketAddressType.getWebtobIpcbaseport());
                } else {
                    backupDescriptor.setWebtobIpcbaseport((Integer) XMLUtils.getDefaultValue(domainSocketAddressType.getClass(), "webtobIpcbaseport",  Integer.class));
                }
            } else {
                // Any backup without a domain socket address is read as a network address; the
                // element is dereferenced, so it must be present in that case.
                WebtobIpAddressType networkAddressType = webtobBackupType.getNetworkAddress();
                backupDescriptor.setPort(networkAddressType.getPort());
                backupDescriptor.setWebServerAddress(networkAddressType.getIpAddress());
            }

            backupDescriptor.setRegistrationId(primaryWebtoBDescriptor.getRegistrationId());

            backupDescriptor.setReadTimeout(primaryWebtoBDescriptor.getReadTimeout());

            backupDescriptor.setReconnectCountForBackup(primaryWebtoBDescriptor.getReconnectCountForBackup());
            backupDescriptor.setReconnectInterval(primaryWebtoBDescriptor.getReconnectInterval());

            primaryWebtoBDescriptor.setBackupServerDescriptor(backupDescriptor);
        }
    }


    /**
     * Builds every configured virtual host first, then the default host (a null type gives the
     * name DEFAULT_HOST), and last a system host whose binding has only the name SYSTEM_HOST. One
     * configured host with a port mapping is enough to set the container-wide mapping flag. The
     * default and system hosts inherit every container setting they do not override.
     */
    private static void processVirtualHostConfigurations(WebContainerType webContainerType,
                                                         WebContainerDescriptor webContainerDescriptor) throws DescriptorException {

        for (VirtualHostType virtualHostType : webContainerType.getVirtualHost()) {
            VirtualHostDescriptor vhd = makeVirtualHostDescriptor(virtualHostType, webContainerDescriptor);
            webContainerDescriptor.addVirtualHostDescriptor(vhd);
            if (vhd.hasPortMapping()) {
                webContainerDescriptor.setHasVirtualHostHostNameAndPortMapping();
            }
        }

        VirtualHostDescriptor defaultVirtualHostDescriptor = makeVirtualHostDescriptor(null, webContainerDescriptor);
        webContainerDescriptor.setDefaultVirtualHostDescriptor(defaultVirtualHostDescriptor);


        VirtualHostType systemVirtualHostType = new VirtualHostType();
        systemVirtualHostType.setVirtualHostName("SYSTEM_HOST");
        VirtualHostDescriptor systemVirtualHostDescriptor = makeVirtualHostDescriptor(systemVirtualHostType, webContainerDescriptor);
        webContainerDescriptor.setSystemVirtualHostDescriptor(systemVirtualHostDescriptor);
    }

    /**
     * Builds one virtual host descriptor, where each setting comes from the host binding when
     * present and otherwise from the container descriptor. The name DEFAULT_HOST is reserved and
     * throws _1012, and a null or empty name throws _1340; both apply only to a non-null binding.
     * A null binding means the default host, with no access log, host names or pipeline of its
     * own. The container descriptor must already hold its encodings, cookie values and
     * attach-stacktrace flag.
     */
    public static VirtualHostDescriptor makeVirtualHostDescriptor(VirtualHostType virtualHostType,
                                                                  WebContainerDescriptor webContainerDescriptor) throws DescriptorException {
        String virtualHostName;
        if (virtualHostType != null) {
            virtualHostName = virtualHostType.getVirtualHostName();

            if ("DEFAULT_HOST".equals(virtualHostName)) {
                throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1012));
            }
            if (virtualHostName == null || virtualHostName.isEmpty()) {
                throw new DescriptorException(JeusMessage_WebContainer0._1340, virtualHostName);
            }
        } else {
            // implies default VirtualHostDescriptor
            virtualHostName = "DEFAULT_HOST";
        }

        VirtualHostDescriptor virtualHostDescriptor = new VirtualHostDescriptor(virtualHostName);

        if (virtualHostType != null) {
            AccessLogType accessLogType = virtualHostType.getAccessLog();
            // A host without an access log gets a new binding from the object factory, filled with
            // defaults and written back into virtualHostType, so the binding object itself
            // changes.
            if (accessLogType == null) {
                accessLogType = jeusObjectFactory.createAccessLogType();
                XMLUtils.fillDefault(accessLogType);
                virtualHostType.setAccessLog(accessLogType);
            }

            virtualHostDescriptor.setAccessLogType(accessLogType);
            virtualHostDescriptor.setProperties(virtualHostType.getProperties());

            List<String> hostNameAndPorts = virtualHostType.getHostName();
            for (String hostNameAndPort : hostNameAndPorts) {
                // Only a positive port in the resulting HostInfo marks the host as having a port
                // mapping. The raw entry string, not the parsed HostInfo, is what gets stored.
                HostInfo hostInfo = HostInfo.fromServerAddressToHostInfo(hostNameAndPort, 0);

                if (hostInfo.getPort() > 0) {
                    virtualHostDescriptor.setHasPortMapping();
                }

                virtualHostDescriptor.addHostNameAndPort(hostNameAndPort);
            }
        }

        PipelineType pipelineType = null;
        if (virtualHostType != null) {
            pipelineType = virtualHostType.getPipeline();
        }
        // Only a configured host with a pipeline element gets valves; the default host never does,
        // and it does not reuse the container pipeline here either.
        if (pipelineType != null)
            processPipeline(pipelineType, virtualHostDescriptor);

        // When the host has an encoding element, the request group and the response group each
        // fall back to the container separately. For example, a host that sets only a response
        // encoding takes all three request values from the container.
        if (virtualHostType != null && virtualHostType.isSetEncoding()) {
            WebContainerEncodingType encodingType = virtualHostType.getEncoding();

            RequestEncodingType requestEncodingType = encodingType.getRequestEncoding();
            if (requestEncodingType != null) {
                virtualHostDescriptor.setDefaultRequestEncoding(requestEncodingType.getDefault());
                virtualHostDescriptor.setClientOverrideRequestEncoding(requestEncodingType.getClientOverride());
                virtualHostDescriptor.setForcedRequestEncoding(requestEncodingType.getForced());
            } else {
                // When falling back, the container's default, client-override and forced request
                // values are copied together, so the host never mixes its own and the container's
                // request settings.
                virtualHostDescriptor.setDefaultRequestEncoding(webContainerDescriptor.getDefaultRequestEncoding());
                virtualHostDescriptor.setClientOverrideRequestEncoding(webContainerDescriptor.getClientOverrideRequestEncoding());
                virtualHostDescriptor.setForcedRequestEncoding(webContainerDescriptor.getForcedRequestEncoding());
            }

            EncodingSubType response = encodingType.getResponseEncoding();
            if (response != null) {
                virtualHostDescriptor.setDefaultResponseEncoding(response.getDefault());
                virtualHostDescriptor.setForcedResponseEncoding(response.getForced());
            } else {
                virtualHostDescriptor.setDefaultResponseEncoding(webContainerDescriptor.getDefaultResponseEncoding());
                virtualHostDescriptor.setForcedResponseEncoding(webContainerDescriptor.getForcedResponseEncoding());

            }
        } else {
            // make default encoding for virtualhost
            virtualHostDescriptor.setDefaultRequestEncoding(webContainerDescriptor.getDefaultRequestEncoding());
            virtualHostDescriptor.setForcedRequestEncoding(webContainerDescriptor.getForcedRequestEncoding());
            virtualHostDescriptor.setClientOverrideRequestEncoding(webContainerDescriptor.getClientOverrideRequestEncoding());
            virtualHostDescriptor.setDefaultResponseEncoding(webContainerDescriptor.getDefaultResponseEncoding());
            virtualHostDescriptor.setForcedResponseEncoding(webContainerDescriptor.getForcedResponseEncoding());
        }

        // Same fallback rule as encoding: the host's write-value-on-header-policy wins, and
        // otherwise both cookie values come from the container together.
        if (virtualHostType != null && virtualHostType.isSetCookiePolicy()) {
            HttpCookiePolicyType cookiePolicyType = virtualHostType.getCookiePolicy();
            if (cookiePolicyType.isSetWriteValueOnHeaderPolicy()) {
                WriteValueOnHeaderPolicyType writeValueOnHeaderPolicyType = cookiePolicyType
                        .getWriteValueOnHeaderPolicy();
                virtualHostDescriptor.setCookieValueApplyEncodingRule(writeValueOnHeaderPolicyType
                        .getApplyUrlEncodingRule());
                virtualHostDescriptor.setCookieValueCharsetEncoding(writeValueOnHeaderPolicyType
                        .getCharsetEncoding());
            } else {
                virtualHostDescriptor.setCookieValueApplyEncodingRule(webContainerDescriptor
                        .getCookieValueApplyEncodingRule());
                virtualHostDescriptor.setCookieValueCharsetEncoding(webContainerDescriptor
                        .getCookieValueCharsetEncoding());
            }
        } else {
            // Setting default CookiePolicy to VirtualHost
            virtualHostDescriptor.setCookieValueApplyEncodingRule(webContainerDescriptor
                    .getCookieValueApplyEncodingRule());
            virtualHostDescriptor.setCookieValueCharsetEncoding(webContainerDescriptor
                    .getCookieValueCharsetEncoding());
        }

        // The host's explicit attach-stacktrace flag wins; otherwise the container's current value
        // is copied.
        if (virtualHostType != null && virtualHostType.isSetAttachStacktraceOnError()) {
            virtualHostDescriptor.setAttachStacktraceOnError(virtualHostType.getAttachStacktraceOnError());
        } else {
            virtualHostDescriptor.setAttachStacktraceOnError(webContainerDescriptor.isAttachStacktraceOnError());
        }

        return virtualHostDescriptor;
    }

    /**
     * Each of the three encoding groups overwrites the descriptor only when present, and a group's
     * values are set together. The request URL encoding exists only at container level;
     * makeVirtualHostDescriptor never copies it into a host.
     */
    private static void processEncoding(WebContainerType webMain,
                                        WebContainerDescriptor desc) {
        EncodingType encodingType = webMain.getEncoding();
        if (encodingType != null) {
            EncodingSubType requestUrl = encodingType.getRequestUrlEncoding();
            if (requestUrl != null) {
                desc.setDefaultRequestUrlEncoding(requestUrl.getDefault());
                desc.setForcedRequestUrlEncoding(requestUrl.getForced());
            }
            RequestEncodingType requestEncodingType = encodingType.getRequestEncoding();

            if (requestEncodingType != null) {
                desc.setDefaultRequestEncoding(requestEncodingType.getDefault());
                desc.setClientOverrideRequestEncoding(requestEncodingType.getClientOverride());
                desc.setForcedRequestEncoding(requestEncodingType.getForced());
            }

            EncodingSubType response = encodingType.getResponseEncoding();
            if (response != null) {
                desc.setDefaultResponseEncoding(response.getDefault());
                desc.setForcedResponseEncoding(response.getForced());
            }
        }
    }

    /**
     * Builds a String-to-String map only when a jsp-engine element exists. Text settings go in
     * when non-null, and boolean settings go in only when set explicitly, as the text of the
     * boolean. Some keys are plain and some have the jeus.servlet.jsp. prefix, and the literal key
     * strings are the only link to whatever reads this map. Without the element, no map is set at
     * all.
     */
    private static void getJspConfig(WebContainerType webMain, WebContainerDescriptor desc) {
        JspEngineType jspEngineType = webMain.getJspEngine();
        if (jspEngineType != null) {
            Map<String, String> jspConfig = new HashMap<String, String>();
            String value;

            value = jspEngineType.getCompileEncoding();
            if (value != null) {
                jspConfig.put("CompileEncoding", value);
            }

            value = jspEngineType.getCompileOption();
            if (value != null) {
                jspConfig.put("CompileOption", value);
            }

            value = jspEngineType.getCompileOutputDir();
            if (value != null) {
                jspConfig.put("jeus.servlet.jsp.CompileOutputDir", value);
            }

            value = jspEngineType.getJavaCompiler();
            if (value != null) {
                jspConfig.put("JavaCompiler", value);
            }

            value = jspEngineType.getJspWorkDir();
            if (value != null) {
                jspConfig.put("jeus.servlet.jsp.JspWorkDir", value);
            }

            if (jspEngineType.isSetKeepGenerated()) {
                jspConfig.put("KeepGenerated", String.valueOf(jspEngineType.getKeepGenerated()));
            }

            if (jspEngineType.isSetCheckIncludedJspfile()) {
                jspConfig.put("CheckIncludedJspFile", String.valueOf(jspEngineType.getCheckIncludedJspfile()));
            }

            if (jspEngineType.isSetUseInMemoryCompilation()) {
                jspConfig.put("jeus.servlet.jsp.useInMemoryCompilation", String.valueOf(jspEngineType.getUseInMemoryCompilation()));
            }

            if (jspEngineType.isSetGracefulJspReloading()) {
                jspConfig.put("GracefulJspReloading", String.valueOf(jspEngineType.getGracefulJspReloading()));
                // The reloading period is written only together with the flag, so a period
                // configured without the flag is not put into the map.
                jspConfig.put("GracefulJspReloadingPeriod", String.valueOf(jspEngineType.getGracefulJspReloadingPeriod()));
            }

            desc.setJspConfig(jspConfig);
        }
    }

    /**
     * A ResponseHeaderDescriptor is attached whenever the response-header element exists, even
     * when it has no custom headers, in which case the descriptor is empty. Header fields are
     * added one at a time in list order through addCustomHeaderField; how a repeated field name is
     * treated depends on that method.
     */
    private static void getResponseHeader(WebContainerType webMain,
                                          WebContainerDescriptor desc) throws DescriptorException {
        ResponseHeaderType rh = webMain.getResponseHeader();
        if (rh != null) {
            ResponseHeaderDescriptor d = new ResponseHeaderDescriptor();
            CustomHeaderType ch = rh.getCustomHeader();
            if (ch != null) {
                List l = ch.getHeaderField();
                if (l != null) {
                    Iterator it = l.iterator();
                    while (it.hasNext()) {
                        HeaderFieldType hf = (HeaderFieldType) it.next();
                        d.addCustomHeaderField(hf.getFieldName(), hf.getFieldValue());
                    }
                }
            }
            desc.setResponseHeaderDescriptor(d);
        }
    }
}
