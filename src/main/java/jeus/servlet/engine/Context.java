package jeus.servlet.engine;
import java.io.File;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import javax.servlet.ServletContext;
import javax.servlet.ServletSecurityElement;
import javax.servlet.SessionTrackingMode;
import jeus.container.managedbean.ManagedBeanInfo;
import jeus.container.namingenv.EnvironmentAnnotationProcessor;
import jeus.container.namingenv.EnvironmentContext;
import jeus.container.namingenv.NamingEnvManager;
import jeus.container.namingenv.NamingEnvironment;
import jeus.container.security.WebSecurityAnnotationInfo;
import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.deployer.EJBModuleDeployer;
import jeus.management.j2ee.J2EEDeployedObject;
import jeus.osgi.application.OSGiApplicationSupport;
import jeus.security.base.Policy;
import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.cookie.CookieHeader;
import jeus.servlet.deployment.ConfigUtil;
import jeus.servlet.deployment.StartingException;
import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.deployment.descriptor.ContextDescriptor;
import jeus.servlet.deployment.descriptor.SessionCookieDescriptor;
import jeus.servlet.deployment.descriptor.SessionDescriptor;
import jeus.servlet.deployment.descriptor.WebAppDescriptor;
import jeus.servlet.deployment.descriptor.WebCommonDescriptor;
import jeus.servlet.deployment.descriptor.WebContainerManagedThreadPoolDescriptor;
import jeus.servlet.jsp.JspMonitor;
import jeus.servlet.listener.HandlesTypesNavigator;
import jeus.servlet.listener.ListenerManager;
import jeus.servlet.loader.ContextLoader;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.logger.message.JeusMessage_WebContainer4;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.servlet.property.ContextProperties;
import jeus.servlet.security.RedirectStrategy;
import jeus.servlet.util.ContextAccessSynchronizer;
import jeus.servlet.util.FileUtil;
import jeus.servlet.util.MimeMap;
import jeus.servlet.valve.ContextBasicValve;
import jeus.servlet.valve.Pipeline;
import jeus.servlet.valve.Valve;
import jeus.servlet.valve.ValveBase;
import jeus.servlet.websocket.ServerContainerManagementView;
import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.factory.WebSessionManagerFactory;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.sessionmanager.util.SerializedObjectTable;
import jeus.util.JeusVersion;
import jeus.util.SecureSessionIdGenerator;
import jeus.util.file.FileNameUtils;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.pool.ThreadPoolExecutor;
import jeus.util.pool.Warning;
import jeus.util.server.JeusEnvironment;
import jeus.xml.binding.jeusDD.ContextType;
import jeus.xml.binding.jeusDD.SessionConfigType;
import jeus.xml.binding.jeusDD.WebCommonLogType;

import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;

public class Context implements ServletContext {

    public static final long WRITE_LOCK_TIMEOUT = 30000L;
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine");
    private static final Object EMPTY_OBJECT = new Object();
    private static final String SERVLET_ENGINE_INFO = JeusVersion.getVersion();
    /**
     * A random id is generated once per class load, so the default session manager scope differs
     * from one server run to the next.
     */
    private static final String DEFAULT_SESSION_MANAGER_SCOPE = "servlet-" + SecureSessionIdGenerator.generateId();
    /**
     * Lowercased so that normPath can match "Windows" with a plain contains("window").
     */
    private static String OSNAME = System.getProperty("os.name").toLowerCase();

    private final WebRequestStatistic webRequestStatistic = new WebRequestStatistic();

    private final Set<String> annProcessedClasses = new CopyOnWriteArraySet<String>();

    private final ContextAccessSynchronizer contextAccessSynchronizer = new ContextAccessSynchronizer();
    private final VirtualHost virtualHost;
    private final WebModuleDeployer webModuleDeployer;
    private final Set<String> declaredRoleNames = new HashSet<String>();
    private final Map<String, ServletSecurityElement> servletSecurityElementMap = new HashMap<String, ServletSecurityElement>();
    private final Map<String, WebSecurityAnnotationInfo> securityAnnotationInfos = new HashMap<String, WebSecurityAnnotationInfo>();
    private final ContextProperties contextProperties;
    private final Map<String, String> initParams = new HashMap<String, String>();
    private final Map<String, String> jspConfigParams = new HashMap<>();

    private final ConcurrentHashMap<String, Object> attributes = new ConcurrentHashMap<String, Object>();

    private final Map<String, Object> execContextParamMap = new HashMap<>();

    private final String contextName;
    private final String contextPath;
    private final String documentBase;
    private final SessionCookieConfigImpl sessionCookieConfig = new SessionCookieConfigImpl(this);
    private final Set<SessionTrackingMode> sessionTrackingModes = new HashSet<>();
    private final List<AbstractArchive> webModuleStandardArchiveList = new ArrayList<AbstractArchive>();
    private final List<AbstractArchive> standardArchiveList = new ArrayList<>();
    private final List<FileArchive>  metainfResourcesArchiveList  = new ArrayList<>();
    private final Map<String, WebAppDescriptor> webFragmentLists = new HashMap<String, WebAppDescriptor>();
    private final Set<String> excludedJars = new HashSet<>();
    private final Set<String> excludedServletContainerInitializers = new HashSet<>();
    private final String mappedApplicationIndex;
    private final int indexOfSessionId;
    private final Set<ManagedBeanInfo> programmaticallyAddedManagedBeans = new LinkedHashSet<ManagedBeanInfo>();
    /**
     * Used as a concurrent set. ConcurrentHashMap rejects null values, so entries need a non-null
     * placeholder object.
     */
    private final ConcurrentHashMap<AsyncContextImpl, Object> asyncContextList = new ConcurrentHashMap<AsyncContextImpl, Object>();
    private final ReentrantReadWriteLock contextLock;
    private Date creationTime;
    private ServletManager servletManager;
    private ListenerManager listenerManager;
    private WebSessionManager webSessionManager;
    private ServletContextConfig contextSessionConfig;
    private NamingEnvManager namingEnvManager;
    private ContextDescriptor contextDesc;
    private ContextType jeusWebDD;
    private WebAppDescriptor webAppDesc;
    private SessionDescriptor thisSessionConfig;
    private SessionCookieDescriptor mergedSessionCookieDescriptor;
    private NamingEnvironment namingEnvironment;
    private EnvironmentContext envContext;
    private volatile boolean shutdown;
    private int age = 0;
    private ClassLoader parentClassLoader;
    private ContextLoader contextLoader;
    private Policy applicationPolicy;
    private WebSessionManagerFactory sessionManagerFactory;
    private Aliasing aliasing;
    private JeusLogger userLogger;
    private MimeMap mimeMap = new MimeMap();
    private SerializedObjectTable serAttributes;
    private String sessionManagerLifeCycle = DEFAULT_SESSION_MANAGER_SCOPE;
    private String sessionClusterName;
    private boolean isJsfApplication;
    private boolean contextInitialized;

    private boolean needTLDListenersThrowIllegalStateException;

    private String cachedSessionCookieName;
    private Pipeline pipeline;
    private EJBModuleDeployer embeddedEjbModuleDeployer;

    private BeanDeploymentArchive beanDeploymentArchive;

    private EnvironmentAnnotationProcessor envProcessor;

    private WebThreadPoolExecutor asyncBackgroundProcessorPool;
    private WebThreadPoolExecutor asyncDispatcherPool;

    private JspMonitor jspMonitor;
    private ScheduledFuture<?> jspMonitorFuture;

    private RedirectStrategy redirectStrategy;

    private boolean noSecurityLogin;


    private PermissionCollection webPermissions;
    private HandlesTypesNavigator handlesTypesNavigator;
    private boolean hasEjb;
    private ServerContainerManagementView webSocketServerContainerManagementView;


    private String targetSessionClusterName;

    private OSGiApplicationSupport oSGiApplicationSupport;

    private HashSet<String> sessionIdSet;

    private CookieHeader cookieHeader;

    private String requestCharacterEncoding = null;
    private String responseCharacterEncoding = null;

    public Context(VirtualHost virtualHost, WebModuleDeployer webModuleDeployer, ContextDescriptor desc) {
        this.virtualHost = virtualHost;
        this.webModuleDeployer = webModuleDeployer;
        this.contextDesc = desc;
        mappedApplicationIndex = webModuleDeployer.getApplicationIndex();

        // Seeded from the clock, so each context usually gets a different position. nextInt(64)
        // returns 0..63, and any draw below 7 or above 57 is redrawn, so indexOfSessionId always
        // ends up in 7..57.
        Random randomizer = new Random(System.currentTimeMillis());
        int index;
        do {
            index = randomizer.nextInt(64); // upper bound is exclusive
        } while (index < 7 || index > 57);
        indexOfSessionId = index;

        if (virtualHost.getVirtualHostProperties() != null) {
            // Context properties start from the virtual host's changed-property sets. When the
            // host has none, they start from nulls.
            contextProperties = new ContextProperties(virtualHost.getVirtualHostProperties().previousChangedProperties,
                    virtualHost.getVirtualHostProperties().currentChangedProperties);
        } else {
            contextProperties = new ContextProperties(null, null);
        }
        contextProperties.init(contextDesc.getProperties());
        // The serialized attribute table exists only when persistent context attributes are
        // enabled; otherwise serAttributes stays null.
        if (contextProperties.PERSISTENT_CONTEXT_ATTRIBUTE.value.booleanValue()) {
            serAttributes = SerializedObjectTable.getSerializedObjectTable(true);
        }

        contextName = contextDesc.getContextName();


        String contextPath = contextDesc.getContextPath();
        // Only a path longer than one character loses its trailing slash. The root "/" stays "/",
        // "/app/" becomes "/app", and null passes through unchanged.
        if (contextPath != null && contextPath.length() > 1 && contextPath.endsWith("/")) {
            contextPath = contextPath.substring(0, contextPath.length() - 1);
        }
        this.contextPath = contextPath;


        String documentBase = contextDesc.getDocumentBase();
        assert documentBase != null && !documentBase.isEmpty();

        // Strips a single trailing separator only, so "/a//" becomes "/a/". The assert above runs
        // only when assertions are enabled; a null base would fail here instead.
        if (documentBase.endsWith(File.separator)) {
            documentBase = documentBase.substring(0, documentBase.length() - 1);
        }
        this.documentBase = documentBase;

        contextDesc.setApplicationID(webModuleDeployer.getApplicationID());

        if (virtualHost.getJSPConfig() != null) {
            // Virtual-host JSP settings go in first, so initJspConfigParameter can later overwrite
            // them with container and context values.
            jspConfigParams.putAll(virtualHost.getJSPConfig());
        }

        webModuleDeployer.setContext(this);

        contextLock = new ReentrantReadWriteLock();
        sessionIdSet = new HashSet<>();

        this.pipeline = contextDesc.getPipeline();
        this.pipeline.setContext(this);
    }

    public static String normPath(String path) {
        // 92 is the char code of '\'. Backslashes become '/' only on Windows and are kept
        // elsewhere. For example, "a\b" on Windows becomes "/a/b", and "" becomes "/".
        if ((path.indexOf(92) >= 0) && OSNAME.contains("window")) {
            path = path.replace('\\', '/');
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return path;
    }

    public void initPipeline() throws StartingException {
        try {
            // The basic valve must be in place before the other valves are initialised.
            ValveBase defaultValve = new ContextBasicValve();
            defaultValve.setPipeline(pipeline);
            pipeline.setBasic(defaultValve);
            Valve[] valves = pipeline.getValves();
            for (int i = 0; i < valves.length; i++) {
                valves[i].init();
            }
        } catch (Exception e) {
            // Any failure in a valve's init is reported as this StartingException, and the
            // original exception is not attached.
            throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer4._4605));
        }
    }

    private WebThreadPoolExecutor makeAsyncWorkThreadPool(String poolName, WebContainerManagedThreadPoolDescriptor threadPoolDescriptor) {
        LinkedBlockingQueue<Runnable> workQueue;
        // A queue size of zero or less means an unbounded queue. A positive size bounds it, and
        // AbortPolicy then rejects tasks once the queue and the pool are full.
        if (threadPoolDescriptor.getQueueSize() <= 0) {
            workQueue = new LinkedBlockingQueue<Runnable>();
        } else {
            workQueue = new LinkedBlockingQueue<Runnable>(threadPoolDescriptor.getQueueSize());
        }

        WebThreadPoolThreadFactory threadFactory = new AsyncWebThreadPoolThreadFactory(poolName, true, false, contextLoader);

        // Stuck-thread detection is enabled only when a maximum stuck time greater than zero is
        // configured.
        if (threadPoolDescriptor.getMaxStuckThreadTime() > 0L) {
            long stuckThreadCheckPeriod = threadPoolDescriptor.getStuckThreadCheckPeriod();
            // A check period of 0 falls back to the container's monitoring period.
            if (stuckThreadCheckPeriod == 0L) {
                stuckThreadCheckPeriod = virtualHost.getContainerManager().getMonitoringPeriod(0);
            }
            String userWarningClassName = threadPoolDescriptor.getUserWarningClass();
            Warning userWarningclass = null;
            if (userWarningClassName != null) {
                try {
                    Class clazz = Class.forName(userWarningClassName);
                    userWarningclass = (Warning) clazz.newInstance();
                } catch (Exception e) {
                    if (logger.isLoggable(JeusMessage_WebContainer2._3861_LEVEL)) {
                        logger.log(JeusMessage_WebContainer2._3861_LEVEL, JeusMessage_WebContainer2._3861, userWarningClassName);
                    }
                }
            }

            return new WebThreadPoolExecutor(threadPoolDescriptor.getMin(),
                    threadPoolDescriptor.getMax(),
                    threadPoolDescriptor.getKeepAliveTime(),
                    workQueue,
                    threadFactory,
                    new ThreadPoolExecutor.AbortPolicy(),
                    threadPoolDescriptor.getMaxStuckThreadTime(),
                    threadPoolDescriptor.getStuckThreadHandlingActionType(),
                    stuckThreadCheckPeriod,
                    userWarningclass);
        }

        return new WebThreadPoolExecutor(threadPoolDescriptor.getMin(),
                threadPoolDescriptor.getMax(),
                threadPoolDescriptor.getKeepAliveTime(),
                workQueue,
                threadFactory);
    }

    private void initJspConfigParameter() {
        Map<String, String> jspConfigMerged = new HashMap<String, String>();
        // Container-wide JSP settings come first and context settings override them. The merged
        // result then overrides the virtual-host entries already present in jspConfigParams.
        jspConfigMerged.putAll(virtualHost.getContainerManager().getJspConfig());

        if (contextDesc.getJspConfig() != null) {
            jspConfigMerged.putAll(contextDesc.getJspConfig());
        }
        jspConfigParams.putAll(jspConfigMerged);

        String jspWorkDirectoryPath = getJspDirectoryParam(jspConfigMerged, "jeus.servlet.jsp.JspWorkDir");
        String compileOutputDirectoryPath = getJspDirectoryParam(jspConfigMerged, "jeus.servlet.jsp.CompileOutputDir");

        if (jspWorkDirectoryPath == null) {
            jspWorkDirectoryPath = getDefaultJspWorkDirectory();
        }
        // Without its own setting, compiled output goes to the JSP work directory.
        if (compileOutputDirectoryPath == null) {
            compileOutputDirectoryPath = jspWorkDirectoryPath;
        }

        assert jspWorkDirectoryPath != null;
        jspConfigParams.put("jeus.servlet.jsp.JspWorkDir", jspWorkDirectoryPath);
        jspConfigParams.put("jeus.servlet.jsp.CompileOutputDir", compileOutputDirectoryPath);

        // if JavaCompiler is set to "eclipse", print a warning message.
        if (jspConfigParams.containsKey("JavaCompiler") && jspConfigParams.get("JavaCompiler").equals("eclipse")) {
            if (logger.isLoggable(JeusMessage_WebContainer5_4._5703_LEVEL)) {
                logger.log(JeusMessage_WebContainer5_4._5703_LEVEL, JeusMessage_WebContainer5_4._5703);
            }
        }

        if (contextProperties.JSP_DISABLE_SELF_CLOSING.value.booleanValue()) {
            initParams.put("jeus.servlet.jsp.ignore-self-closing", "true");
        }
    }

    private String getJspWorkDirectoryFullPath(String userInputDirectoryPath) {
        if (FileUtil.isAbsolutePath(userInputDirectoryPath)) {
            // A '#' in the context name becomes a directory level. An absolute input gets domain,
            // server and application subdirectories appended, e.g. "/tmp/jsp/" becomes
            // "/tmp/jsp/<domain>/<server>/<context dirs>/".
            String path_from_application = contextName.replace("#", File.separator);
            if (webModuleDeployer.getApplicationTime() != null) {
                path_from_application += File.separator + FileNameUtils.makeFriendlyFileName(webModuleDeployer.getApplicationTime());
            }

            userInputDirectoryPath +=
                    JeusEnvironment.currentDomain().getName() + File.separator
                            + JeusEnvironment.getCurrentServerName() + File.separator
                            + path_from_application + File.separator;
        } else {
            // A relative input is resolved under the document base, e.g. "work/" becomes
            // "<documentBase>/work//". The result always ends with a separator.
            userInputDirectoryPath = documentBase + File.separator
                    + userInputDirectoryPath + File.separator;
        }
        return userInputDirectoryPath;
    }


    private String getJspDirectoryParam(Map<String, String> jspConfig, String key) {
        if (jspConfig != null) {
            String value = jspConfig.get(key);

            if (value != null) {
                // getJspWorkDirectoryFullPath appends to the value directly, so it must end with a
                // separator first.
                if (!value.endsWith(File.separator)) {
                    value = value + File.separator;
                }

                value = getJspWorkDirectoryFullPath(value);
                return value;
            }
        }
        return null;
    }

    private String getDefaultJspWorkDirectory() {
        // The default also ends with a separator, matching the form of configured paths.
        return ((webModuleDeployer.getGenerationDirectory().getAbsolutePath())
                + File.separator + "__jspwork" + File.separator);
    }

    private void initLogger() {
        WebCommonLogType webCommonLogType = contextDesc.getLogging();
        try {
            userLogger = ConfigUtil.configureWebDDUserLog(webCommonLogType, virtualHost.isDefault() ? null : virtualHost.getName(), contextName);
        } catch (Throwable t) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3853_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3853_LEVEL, JeusMessage_WebContainer2._3853, contextName, t);
            }
        }
    }

    private void initMimeMap(WebCommonDescriptor... descriptors) {
        // Descriptors are applied in the order given.
        for (WebCommonDescriptor desc : descriptors) {
            Map<String, String> mimeMappings = desc.getMimeMappings();
            if (mimeMappings != null) {
                for (Map.Entry<String, String> entry : mimeMappings.entrySet()) {
                    mimeMap.addContentType(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private void initWelcomeFiles(WebCommonDescriptor... descriptors) {
        for (WebCommonDescriptor desc : descriptors) {
            // setWelcomeFiles is called once per descriptor, in argument order.
            servletManager.setWelcomeFiles(desc.getWelcomeFileList());
        }
    }

    private void initSessionDescriptor() {
        thisSessionConfig = new SessionDescriptor();
        WebContainerManager webContainerMngr = virtualHost.getContainerManager();
        SessionConfigType webDDSessionConfig = contextDesc.getSessionDescType();
        SessionConfigType webEngineSessionConfig = webContainerMngr.getWebContainerDescriptor().getSessionDescType();

        try {
            // Layers are applied from broadest to most specific: container common settings, engine
            // session config, the context's deployment descriptor, then the web application's own
            // descriptor. The later layers are applied last.
            thisSessionConfig.updateWith(webContainerMngr.getWebCommonDescriptor());
            thisSessionConfig.updateWith(webEngineSessionConfig);
            thisSessionConfig.updateWith(webDDSessionConfig);

            // webAppDesc must already be set when this runs.
            thisSessionConfig.updateWith(webAppDesc.getWebCommonDescriptor());

            // Defaults are filled only after all layers are merged, so they cover just the cookie
            // settings that no layer provided.
            thisSessionConfig.getSessionCookieDescriptor().fillDefault();
        } catch (Exception e) {
            // Merge failures are only printed, so the configuration may be partly merged. It is
            // still logged and used below.
            e.printStackTrace();
        }

        if (logger.isLoggable(JeusMessage_WebContainer2._3857_LEVEL)) {
            logger.log(JeusMessage_WebContainer2._3857_LEVEL, JeusMessage_WebContainer2._3857, contextName, thisSessionConfig.toString());
        }
    }

    public void init(Policy appPolicy, ClassLoader classloader) throws StartingException {
        this.applicationPolicy = appPolicy;

        // JSP parameters and the user logger are set up before anything that depends on the class
        // loader or permissions.
        initJspConfigParameter();
        initLogger();
        parentClassLoader = classloader;

        // Permissions are built only when a SecurityManager is installed; otherwise webPermissions
        // stays null.
        if (System.getSecurityManager() != null) {  // for security
            try {
                PermissionCollection permissions;

                //creates the PermissionCollection for the archive and returns the PermissionCollection

                ArrayList permissionsList = new ArrayList();
                J2EEDeployedObject j2EEDeployedObject = webModuleDeployer.getJ2EEDeployedObject();
                if (contextDesc.getJavaSecurityPermissionSpec() != null) {
                    j2EEDeployedObject.addDescPermission(contextDesc.getJavaSecurityPermissionSpec(), permissionsList);
                }
                permissions = j2EEDeployedObject.getPermissions(permissionsList);
                webPermissions = webModuleDeployer.addJavaPermissionsToPermissionCollection(permissions);
            } catch (Throwable th) {
                // Any failure while building permissions, Errors included, aborts startup as a
                // StartingException.
                throw new StartingException(th);
            }
        }

        // The remaining startup runs only after the policy, the parent class loader and any
        // permissions are in place.
        init0();
    }

}
