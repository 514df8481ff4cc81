/*
 * Runs one web module's servlet context through its lifecycle. The constructor fixes paths and
 * properties. init builds the class loader, merged descriptors, managers and thread pools.
 * preDistribute2 binds naming entries and managed beans, and postDistribute2 starts listeners,
 * filters, security, the JSP monitor and the session manager. Requests hold the read side of
 * contextAccessSynchronizer through the access-count methods, while doReload, execTerminate,
 * restartServlet and terminateServlet take its write side, so reload and termination wait for
 * running requests. Resource lookups try aliasing, then the document base, then META-INF resource
 * archives, in that order.
 */
package jeus.servlet.engine;

import static jeus.servlet.logger.message.JeusMessage_WebContainer2.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.CopyOption;
import java.nio.file.Path;
import java.security.PermissionCollection;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.ManagedBean;
import javax.enterprise.inject.spi.DefinitionException;
import javax.naming.NamingException;
import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestAttributeListener;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.ServletSecurityElement;
import javax.servlet.SessionTrackingMode;
import javax.servlet.SingleThreadModel;
import javax.servlet.annotation.WebInitParam;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionIdListener;
import javax.servlet.http.HttpSessionListener;
import javax.xml.bind.JAXBException;

import jeus.cdi.util.CDIArchiveInfo;
import jeus.cdi.util.CDIScanner;
import jeus.container.annotation.ClassAnnotationReader;
import jeus.container.managedbean.ManagedBeanAnnotationProcessor;
import jeus.container.managedbean.ManagedBeanInfo;
import jeus.container.managedbean.ManagedBeanManager;
import jeus.container.namingenv.ApplicationNamingEnvManager;
import jeus.container.namingenv.DuplicateEntryException;
import jeus.container.namingenv.EnvironmentAnnotationProcessor;
import jeus.container.namingenv.EnvironmentContext;
import jeus.container.namingenv.EnvironmentDescriptorProcessor;
import jeus.container.namingenv.JndiEnvironmentMappingGroup;
import jeus.container.namingenv.JndiEnvironmentRefsGroup;
import jeus.container.namingenv.NamingEnvManager;
import jeus.container.namingenv.NamingEnvironment;
import jeus.container.security.WebSecurityAnnotationInfo;
import jeus.container.security.WebSecurityAnnotationProcessor;
import jeus.deploy.InvalidDescriptorException;
import jeus.deploy.ValidationException;
import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.deployer.EJBModuleDeployer;
import jeus.deploy.deployer.GracefulUndeployer;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.GracefulRedeploymentInformation;
import jeus.deploy.deployer.description.ModuleDeploymentDescription;
import jeus.deploy.deployer.state.ApplicationState;
import jeus.deploy.io.DescriptorConstants;
import jeus.deploy.io.WebDeploymentDescriptorFile;
import jeus.deploy.util.JavaEEClassAnnotationChecker;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.descriptor.sessioncluster.SessionClusterDescriptor;
import jeus.io.Selector;
import jeus.management.j2ee.DeploymentContext;
import jeus.management.j2ee.EJBModule;
import jeus.management.j2ee.J2EEDeployedObject;
import jeus.management.j2ee.J2EEServer;
import jeus.management.j2ee.servlet.RegistrationType;
import jeus.osgi.application.OSGiApplicationInfo;
import jeus.osgi.application.OSGiApplicationSupport;
import jeus.security.base.Policy;
import jeus.security.base.SecurityCommonService;
import jeus.security.container.web.ServletSecurity;
import jeus.server.identity.JeusEngineType;
import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.cookie.CookieHeader;
import jeus.servlet.cookie.Rfc6265CookieHeader;
import jeus.servlet.deployment.ConfigUtil;
import jeus.servlet.deployment.ServletAnnotationProcessor;
import jeus.servlet.deployment.StartingException;
import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.deployment.descriptor.AbsoluteOrderingDescriptor;
import jeus.servlet.deployment.descriptor.ContextDescriptor;
import jeus.servlet.deployment.descriptor.DescriptorException;
import jeus.servlet.deployment.descriptor.JspConfigDescriptorImpl;
import jeus.servlet.deployment.descriptor.ListenerDescriptor;
import jeus.servlet.deployment.descriptor.ServletDescriptor;
import jeus.servlet.deployment.descriptor.SessionCookieDescriptor;
import jeus.servlet.deployment.descriptor.SessionDescriptor;
import jeus.servlet.deployment.descriptor.UrlMappingRequestEncodingMaps;
import jeus.servlet.deployment.descriptor.WebAnnotationException;
import jeus.servlet.deployment.descriptor.WebAppDescriptor;
import jeus.servlet.deployment.descriptor.WebCommonDescriptor;
import jeus.servlet.deployment.descriptor.WebContainerManagedThreadPoolDescriptor;
import jeus.servlet.deployment.descriptor.WebXmlJaxbHelper;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.dispatch.RequestDispatcherImpl;
import jeus.servlet.engine.mapper.MapperResult;
import jeus.servlet.executor.ExecutorManager;
import jeus.servlet.executor.Rule;
import jeus.servlet.filter.FilterDef;
import jeus.servlet.jsp.JspEngine;
import jeus.servlet.jsp.JspMonitor;
import jeus.servlet.listener.HandlesTypesNavigator;
import jeus.servlet.listener.ListenerManager;
import jeus.servlet.loader.ClassLoaderManager;
import jeus.servlet.loader.ContainerManagedInstanceReloader;
import jeus.servlet.loader.ContextLoader;
import jeus.servlet.loader.ResourceCache;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.logger.message.JeusMessage_WebContainer4;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.servlet.property.ContextProperties;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.servlet.security.RedirectStrategy;
import jeus.servlet.util.ContextAccessSynchronizer;
import jeus.servlet.util.CookieUtil;
import jeus.servlet.util.FileUtil;
import jeus.servlet.util.MimeMap;
import jeus.servlet.valve.ContextBasicValve;
import jeus.servlet.valve.Pipeline;
import jeus.servlet.valve.Valve;
import jeus.servlet.valve.ValveBase;
import jeus.servlet.websocket.ServerContainerManagementView;
import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.WebSessionManagerServiceProvider;
import jeus.sessionmanager.servlet.spi.factory.WebSessionManagerFactory;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.sessionmanager.stickyrouter.StickyRouter;
import jeus.sessionmanager.util.SerializedObjectTable;
import jeus.thirdparty.asm72.ClassReader;
import jeus.transport.unification.UnifiedTransportServer;
import jeus.util.ExecutionContext;
import jeus.util.JeusVersion;
import jeus.util.LeftTime;
import jeus.util.Runner;
import jeus.util.SecureSessionIdGenerator;
import jeus.util.file.ExtensionMatcher;
import jeus.util.file.FileNameUtils;
import jeus.util.file.FileUtils;
import jeus.util.logging.JeusLogger;
import jeus.util.logging.message.ErrorMsgManager;
import jeus.util.message.JeusMessageBundles;
import jeus.util.pool.ScheduledExecutor;
import jeus.util.pool.ThreadPoolExecutor;
import jeus.util.pool.Warning;
import jeus.util.server.JeusEnvironment;
import jeus.util.server.ServerContext;
import jeus.util.xml.XMLUtils;
import jeus.xml.binding.j2ee.WebAppType;
import jeus.xml.binding.jeusDD.ApplicationBundleType;
import jeus.xml.binding.jeusDD.ContextType;
import jeus.xml.binding.jeusDD.OsgiType;
import jeus.xml.binding.jeusDD.SessionConfigType;
import jeus.xml.binding.jeusDD.WebCommonLogType;

import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;

/**
 * ServletContext for one web module. It holds the merged descriptors, the naming environment and
 * the security state of the module. Termination takes the write side of contextAccessSynchronizer
 * so that it does not overlap with other access.
 *
 * ServletContext for one web module in a virtual host. It also drives the module's startup:
 * managed beans, listeners, filters, servlets, cookie handling, the JSP monitor and the session
 * manager.
 *
 * Servlet context of one web module, covering the annotation scans that build descriptors from the
 * module's classes.
 *
 * ServletContext for one web module. Attribute changes fire listener events only after
 * listenerManager is set. Access counts taken through the synchronizer decide when the module may
 * be undeployed.
 *
 * Servlet context of one web module. Most programmatic registration methods run the same guards in
 * the same order: argument check, not yet initialized, excluded-jar TLD marker,
 * unsupported-operation marker.
 */
@SuppressWarnings("rawtypes")
public class Context implements ServletContext {

    /**
     * Thirty seconds in milliseconds, the same value that restartServlet and terminateServlet give
     * to tryWriteLock.
     */
    public static final long WRITE_LOCK_TIMEOUT = 30000L;
    /** jeus.servlet.engine */
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine");
	/**
	 * Placeholder value for asyncContextList, which uses ConcurrentHashMap keys as a concurrent
	 * set; only the keys matter.
	 */
	private static final Object EMPTY_OBJECT = new Object();
    /**
     * Read once when the class loads and returned unchanged by getServerInfo.
     */
    private static final String SERVLET_ENGINE_INFO = JeusVersion.getVersion();
    /**
     * Starting value of sessionManagerLifeCycle; the generated id makes it unique per class load.
     * createSessionManager replaces it with a real scope name before any session manager is built.
     */
    private static final String DEFAULT_SESSION_MANAGER_SCOPE = "servlet-" + SecureSessionIdGenerator.generateId();
    /**
     * Lower-cased so that normPath can test for "window" without regard to case.
     */
    private static String OSNAME = System.getProperty("os.name").toLowerCase();
    /**
     * Request counters fed by the update methods near the end of the class and reset by
     * clearStatistic.
     */
    private final WebRequestStatistic webRequestStatistic = new WebRequestStatistic();
    /**
     * Name of each class run through executeAnnotationProcessors. A copy-on-write set lets callers
     * of getAnnotaionProcessedClasses iterate while scans are still adding; doStop clears it so a
     * reload rebuilds it from scratch.
     */
    private final Set<String> annProcessedClasses = new CopyOnWriteArraySet<>();
	// guards access to the context against reload, restart and termination
	private final ContextAccessSynchronizer contextAccessSynchronizer = new ContextAccessSynchronizer();
    // *************** Attributes Section ***************
    private final VirtualHost virtualHost;
    /**
     * Supplies the application index, workspace paths, naming roots, archives and EJB/CDI state;
     * the constructor registers this context with it through setContext.
     */
    private final WebModuleDeployer webModuleDeployer;
    /**
     * Roles added by declareRoles; handed to ServletSecurity in initSecurityEnvironment and
     * cleared by doStop.
     */
    private final Set<String> declaredRoleNames = new HashSet<String>();
    /**
     * URL pattern to constraint, filled by addServletSecurityElement; a later call for the same
     * pattern replaces the earlier element.
     */
    private final Map<String, ServletSecurityElement> servletSecurityElementMap = new HashMap<String, ServletSecurityElement>();
    /**
     * Class name to the security info gathered by WebSecurityAnnotationProcessor; it supplies
     * run-as roles for annotated servlets and the per-URL annotation map used by
     * initSecurityEnvironment.
     */
    private final Map<String, WebSecurityAnnotationInfo> securityAnnotationInfos = new HashMap<String, WebSecurityAnnotationInfo>();
    /**
     * Effective context properties: the virtual host's changed properties form the base and the
     * context descriptor's properties are applied on top in the constructor.
     */
    private final ContextProperties contextProperties;
    /**
     * Context init parameters from web.xml plus setInitParameter; setInitParameter does not
     * overwrite a name already present and returns false instead.
     */
    private final Map<String, String> initParams = new HashMap<String, String>();
    /**
     * JSP settings built in two passes: virtual-host settings in the constructor, then container
     * and context settings plus resolved work and output directories in initJspConfigParameter.
     */
    private final Map<String, String> jspConfigParams = new HashMap<>();
	/**
	 * ServletContext attributes. ConcurrentHashMap rejects null keys and values, which is why
	 * setAttribute turns a null value into removeAttribute and getAttribute rejects a null name
	 * first.
	 */
	private final ConcurrentHashMap<String, Object> attributes = new ConcurrentHashMap<>();
	// attributes that is used in container.
	private final Map<String, Object> execContextParamMap = new HashMap<>();
    /**
     * My Context name.
     */
    private final String contextName;
    /**
     * Path as configured, minus a trailing slash unless it is the root "/" itself.
     */
    private final String contextPath;
    /**
     * The document base directory.
     */
    private final String documentBase;
    /**
     * Returned by getSessionCookieConfig and merged with the descriptor's cookie settings in
     * distributeInternal.
     */
    private final SessionCookieConfigImpl sessionCookieConfig = new SessionCookieConfigImpl(this);
    /**
     * Tracking modes in effect. init0 seeds it from the session descriptor's defaults and
     * setSessionTrackingModes replaces its content before initialization completes.
     */
    private final Set<SessionTrackingMode> sessionTrackingModes = new HashSet<>();
	/**
	 * list for WebModule standard archive
	 */
	private final List<AbstractArchive> webModuleStandardArchiveList = new ArrayList<>();
	// list for all standard archives
	private final List<AbstractArchive> standardArchiveList = new ArrayList<>();
    /**
     * Archives holding META-INF resources. Real-path and URL lookups search them in list order
     * after the document base; on reload doStop deletes their files, and every stop clears the
     * list.
     */
    private final List<FileArchive>  metainfResourcesArchiveList  = new ArrayList<>();
    /**
     * web fragment descriptors keyed by relative jar path
     */
    private final Map<String, WebAppDescriptor> webFragmentLists = new HashMap<>();
    /**
     * Relative WEB-INF/lib jar paths left out by absolute ordering. Their
     * ServletContainerInitializers are excluded and the HandlesTypes scan does not open them.
     */
    private final Set<String> excludedJars = new HashSet<>();
    /**
     * Initializer class names read from the service files of excluded jars and handed to
     * prepareServletContainerInitializer in init0.
     */
    private final Set<String> excludedServletContainerInitializers = new HashSet<>();
    /**
     * Application index from the deployer; when non-null, the packaged time and index are added to
     * the start log line and to toString.
     */
    private final String mappedApplicationIndex;
    /**
     * Random value from 7 to 57 inclusive, fixed at construction and exposed through
     * getIndexOfSessionId.
     */
    private final int indexOfSessionId;
	/**
	 * Managed beans created for programmatically added components; insertion order is kept so
	 * distributeInternal binds them in registration order.
	 */
	private final Set<ManagedBeanInfo> programmaticallyAddedManagedBeans = new LinkedHashSet<>();
    /**
     * Async contexts currently open in this context, used as a concurrent set; cleanUpAsyncContext
     * drains it during termination.
     */
    private final ConcurrentHashMap<AsyncContextImpl, Object> asyncContextList = new ConcurrentHashMap<AsyncContextImpl, Object>();
    /**
     * A read/write lock separate from contextAccessSynchronizer; this class itself only hands out
     * its two sides through getReadLock and getWriteLock.
     */
    private final ReentrantReadWriteLock contextLock;
    /**
     * Set at the start of each init0, so a reload resets it; shown by toString.
     */
    private Date creationTime;
    /**
     * ServletManger for this context.
     */
    private ServletManager servletManager;
    /**
     * Created in init0. Until it exists attribute changes fire no events, which is why several
     * methods test it for null.
     */
    private ListenerManager listenerManager;
    /**
     * Created in distributeInternal; while it is null, getSessionTimeout reads the session
     * descriptor instead.
     */
    private WebSessionManager webSessionManager;
    /**
     * Session configuration made by the provider in createSessionManager; doStop drops it only on
     * a full stop.
     */
    private ServletContextConfig contextSessionConfig;
    /**
     * NamingEnvManager for this context.
     */
    private NamingEnvManager namingEnvManager;
    /**
     * Context settings from the deployment descriptor: the source of paths, properties, pipeline,
     * encodings, thread-pool settings and cookie rules.
     */
    private ContextDescriptor contextDesc;
    /**
     * Parsed JEUSWebDD instance.
     */
    private ContextType jeusWebDD;
    /**
     * Derived WebApp descriptor.
     */
    private WebAppDescriptor webAppDesc;
    /**
     * Session settings merged in initSessionDescriptor. Several getters fall back to schema
     * defaults while this is still null.
     */
    private SessionDescriptor thisSessionConfig;
    /**
     * Built in distributeInternal from SessionCookieConfig, the session cookie descriptor and the
     * cookie path from getJeusCookiePath.
     */
    private SessionCookieDescriptor mergedSessionCookieDescriptor;
    /**
     * My naming environment containing self variables.
     */
    private NamingEnvironment namingEnvironment;
    /**
     * JEUS-side mapping for environment references, built by initEnvironmentContext and consumed
     * by bindAllEntries.
     */
    private EnvironmentContext envContext;
    /**
     * flag indicating whether this container object is shutdown
     */
    private volatile boolean shutdown;
	/**
	 * Reload generation. doReload compares a snapshot taken before waiting for the write lock, so
	 * a thread that queued behind another reload does not repeat it. It wraps to 0 on reaching
	 * Integer.MAX_VALUE.
	 */
	private int age;
    /**
     * Parent for the context loader; when null, init0 lets the class loader manager choose the
     * parent.
     */
    private ClassLoader parentClassLoader;
    /**
     * my context loader
     */
    private ContextLoader contextLoader;
    /**
     * Application policy given to init; a non-null value makes getSecurityDomain answer and lets
     * execTerminate remove servlet policies.
     */
    private Policy applicationPolicy;
    private WebSessionManagerFactory sessionManagerFactory;
    private Aliasing aliasing;
    private JeusLogger userLogger;
    private MimeMap mimeMap = new MimeMap();
	private SerializedObjectTable serAttributes;
	/**
	 * Scope name of the session manager: chosen in createSessionManager, used to create, name and
	 * register the manager, and used again by doStop to destroy it.
	 */
	private String sessionManagerLifeCycle = DEFAULT_SESSION_MANAGER_SCOPE;
    private String sessionClusterName;
    private boolean isJsfApplication;
    /**
     * Set once listeners have started in distributeInternal and cleared by reload; while true,
     * checkContextStatus rejects programmatic configuration.
     */
    private boolean contextInitialized;
    private boolean needTLDListenersThrowIllegalStateException;
    /**
     * Session cookie name computed in distributeInternal; getCachedSessionCookieName expects it to
     * be set.
     */
    private String cachedSessionCookieName;
    private Pipeline pipeline;
    private EJBModuleDeployer embeddedEjbModuleDeployer;
    private BeanDeploymentArchive beanDeploymentArchive;
    private EnvironmentAnnotationProcessor envProcessor;
    /**
     * Both async pools are created once in init0 and survive reloads; only a full stop in doStop
     * shuts them down.
     */
    private WebThreadPoolExecutor asyncBackgroundProcessorPool;
    private WebThreadPoolExecutor asyncDispatcherPool;
    private JspMonitor jspMonitor;
    /**
     * Handle of the scheduled JSP monitor task, cancelled by doStop.
     */
    private ScheduledFuture<?> jspMonitorFuture;
    private RedirectStrategy redirectStrategy;
    private boolean noSecurityLogin;
    private PermissionCollection webPermissions;
    /**
     * Lives only between searchAnnotationsForHandlesTypes and distributeInternal, which passes its
     * class map to the listener manager and then drops it.
     */
    private HandlesTypesNavigator handlesTypesNavigator;
    /**
     * Set during annotation scanning when a class carries an EJB annotation; init0 then deploys an
     * embedded EJB module even without ejb-jar.xml.
     */
    private boolean hasEjb;
    private ServerContainerManagementView webSocketServerContainerManagementView;
	// OSGi
	private OSGiApplicationSupport oSGiApplicationSupport;
    /**
     * Session ids recorded through addSessionId and queried by hasSessionId.
     */
    private HashSet<String> sessionIdSet;
    private CookieHeader cookieHeader;
    /**
     * Cache for getRequestCharacterEncoding, filled lazily from the descriptor or set directly by
     * the setter.
     */
    private String requestCharacterEncoding = null;
    private String responseCharacterEncoding = null;

    /**
     * Binds the context to its host and deployer and fixes the values that stay the same across
     * reloads: names, paths, properties, the session-id index and the pipeline. Everything heavier
     * waits for init.
     */
    public Context(VirtualHost virtualHost, WebModuleDeployer webModuleDeployer, ContextDescriptor desc) {
        this.virtualHost = virtualHost;
        this.webModuleDeployer = webModuleDeployer;
        this.contextDesc = desc;
        mappedApplicationIndex = webModuleDeployer.getApplicationIndex();

        // Draws from 0 to 63 and retries until the result lies between 7 and 57 inclusive; draws
        // of 3, 60 and then 12 leave the index at 12.
        Random randomizer = new Random(System.currentTimeMillis());
        int index;
        do {
            index = randomizer.nextInt(64); // upper bound is exclusive
        } while (index < 7 || index > 57);
        indexOfSessionId = index;

        // With host properties, the host's previous and current changes seed the context
        // properties so host-level changes carry down; without them no changes are inherited.
        if (virtualHost.getVirtualHostProperties() != null) {
            contextProperties = new ContextProperties(virtualHost.getVirtualHostProperties().previousChangedProperties,
                    virtualHost.getVirtualHostProperties().currentChangedProperties);
        } else {
            contextProperties = new ContextProperties(null, null);
        }
        // The context's own descriptor properties are applied after the host layer, so they take
        // effect last.
        contextProperties.init(contextDesc.getProperties());
        // The persistent attribute table exists only when this property is on, and its presence
        // alone selects the serialize path in backupAttributesOnReload.
        if (contextProperties.PERSISTENT_CONTEXT_ATTRIBUTE.value.booleanValue()) {
            serAttributes = SerializedObjectTable.getSerializedObjectTable(true);
        }

        contextName = contextDesc.getContextName();


        String contextPath = contextDesc.getContextPath();
        // Drops one trailing slash except on the root: "/shop/" becomes "/shop", "/" stays "/",
        // and null passes through unchanged.
        if (contextPath != null && contextPath.length() > 1 && contextPath.endsWith("/")) {
            contextPath = contextPath.substring(0, contextPath.length() - 1);
        }
        this.contextPath = contextPath;


        String documentBase = contextDesc.getDocumentBase();
        // The assert is checked only with assertions enabled; a null base would otherwise fail at
        // the endsWith call below.
        assert documentBase != null && !documentBase.isEmpty();

        // Exactly one trailing separator is removed so later code can append File.separator and a
        // name.
        if (documentBase.endsWith(File.separator)) {
            documentBase = documentBase.substring(0, documentBase.length() - 1);
        }
        this.documentBase = documentBase;

        contextDesc.setApplicationID(webModuleDeployer.getApplicationID());

        // Host JSP settings go in first; initJspConfigParameter later overlays container and
        // context settings on them.
        if (virtualHost.getJSPConfig() != null) {
            jspConfigParams.putAll(virtualHost.getJSPConfig());
        }

        // Registers this context with the deployer before contextLock, sessionIdSet and the
        // pipeline are assigned.
        webModuleDeployer.setContext(this);

        contextLock = new ReentrantReadWriteLock();
        sessionIdSet = new HashSet<>();

        // The pipeline comes from the descriptor and is bound to this context here; initPipeline
        // installs its basic valve later.
        this.pipeline = contextDesc.getPipeline();
        this.pipeline.setContext(this);
    }

    /**
     * Returns a path with a leading slash. On an OS whose name contains "window", backslashes are
     * first turned into forward slashes when the indexOf check matches, so "a\b" becomes "/a/b"
     * there; "a/b" becomes "/a/b" on any OS.
     */
    public static String normPath(String path) {
        if ((path.indexOf(92) >= 0) && OSNAME.contains("window")) {
            path = path.replace('\\', '/');
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return path;
    }

    /**
     * Runs at every init0, so a reload installs a fresh ContextBasicValve as the basic valve
     * before calling init on each valve from getValves. Any exception becomes a StartingException
     * carrying only the bundled message.
     */
    public void initPipeline() throws StartingException {
        try {
            ValveBase defaultValve = new ContextBasicValve();
            defaultValve.setPipeline(pipeline);
            pipeline.setBasic(defaultValve);
            Valve[] valves = pipeline.getValves();
            for (int i = 0; i < valves.length; i++) {
                valves[i].init();
            }
        } catch (Exception e) {
            throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer4._4605));
        }
    }

    /**
     * Builds an async work pool from a descriptor. Its threads come from a factory tied to
     * contextLoader, so it has to run after init0 has created the loader.
     */
    private WebThreadPoolExecutor makeAsyncWorkThreadPool(String poolName, WebContainerManagedThreadPoolDescriptor threadPoolDescriptor) {
        LinkedBlockingQueue<Runnable> workQueue;
        // A queue size of zero or less gives an unbounded queue; a positive size, say 100, bounds
        // the queue at that many tasks.
        if (threadPoolDescriptor.getQueueSize() <= 0) {
            workQueue = new LinkedBlockingQueue<Runnable>();
        } else {
            workQueue = new LinkedBlockingQueue<Runnable>(threadPoolDescriptor.getQueueSize());
        }

        WebThreadPoolThreadFactory threadFactory = new AsyncWebThreadPoolThreadFactory(poolName, true, false, contextLoader);

        // Stuck-thread handling is configured only with a positive maximum stuck time; a check
        // period of 0 falls back to the container's monitoring period.
        if (threadPoolDescriptor.getMaxStuckThreadTime() > 0L) {
            long stuckThreadCheckPeriod = threadPoolDescriptor.getStuckThreadCheckPeriod();
            if (stuckThreadCheckPeriod == 0L) {
                stuckThreadCheckPeriod = virtualHost.getContainerManager().getMonitoringPeriod(0);
            }
            String userWarningClassName = threadPoolDescriptor.getUserWarningClass();
            Warning userWarningclass = null;
            // The warning class is loaded with Class.forName from this class's loader and built
            // with its no-arg constructor; any failure is logged and the pool is built without it.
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

            // With AbortPolicy, a task is rejected with an exception once the threads are at max
            // and a bounded queue is full.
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

        // Without a stuck time only the size, keep-alive, queue and thread factory settings apply.
        return new WebThreadPoolExecutor(threadPoolDescriptor.getMin(),
                threadPoolDescriptor.getMax(),
                threadPoolDescriptor.getKeepAliveTime(),
                workQueue,
                threadFactory);
    }

    /**
     * Merges container then context JSP settings over the host settings already in
     * jspConfigParams, then resolves the work and output directories to full paths and stores them
     * under their keys.
     */
    private void initJspConfigParameter() {
        Map<String, String> jspConfigMerged = new HashMap<String, String>();
        jspConfigMerged.putAll(virtualHost.getContainerManager().getJspConfig());

        if (contextDesc.getJspConfig() != null) {
            jspConfigMerged.putAll(contextDesc.getJspConfig());
        }
        jspConfigParams.putAll(jspConfigMerged);

        // Each directory value is resolved by getJspDirectoryParam; null means the key was not
        // configured.
        String jspWorkDirectoryPath = getJspDirectoryParam(jspConfigMerged, "jeus.servlet.jsp.JspWorkDir");
        String compileOutputDirectoryPath = getJspDirectoryParam(jspConfigMerged, "jeus.servlet.jsp.CompileOutputDir");

        // Defaults: the work directory is __jspwork under the deployer's generation directory, and
        // the output directory follows the work directory, so both are equal when neither is
        // configured.
        if (jspWorkDirectoryPath == null) {
            jspWorkDirectoryPath = getDefaultJspWorkDirectory();
        }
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

        // This property is handed on as a context init parameter, not as a JSP setting.
        if (contextProperties.JSP_DISABLE_SELF_CLOSING.value.booleanValue()) {
            initParams.put("jeus.servlet.jsp.ignore-self-closing", "true");
        }
    }

    /**
     * Turns a configured directory, already ending in a separator, into a per-context path. An
     * absolute value gets domain, server and context levels, with '#' in the context name becoming
     * a level and the friendly application time a further level when present: "/work/" with domain
     * d, server s and context "app#web" gives "/work/d/s/app/web/". A relative value is placed
     * under the document base.
     */
    private String getJspWorkDirectoryFullPath(String userInputDirectoryPath) {
        if (FileUtil.isAbsolutePath(userInputDirectoryPath)) {
            String path_from_application = contextName.replace("#", File.separator);
            if (webModuleDeployer.getApplicationTime() != null) {
                path_from_application += File.separator + FileNameUtils.makeFriendlyFileName(webModuleDeployer.getApplicationTime());
            }

            userInputDirectoryPath +=
                    JeusEnvironment.currentDomain().getName() + File.separator
                            + JeusEnvironment.getCurrentServerName() + File.separator
                            + path_from_application + File.separator;
        } else {
            userInputDirectoryPath = documentBase + File.separator
                    + userInputDirectoryPath + File.separator;
        }
        return userInputDirectoryPath;
    }

    /**
     * Returns null when the map or the key is missing so the caller applies its default; otherwise
     * adds a trailing separator before resolving the full path.
     */
    private String getJspDirectoryParam(Map<String, String> jspConfig, String key) {
        if (jspConfig != null) {
            String value = jspConfig.get(key);

            if (value != null) {
                if (!value.endsWith(File.separator)) {
                    value = value + File.separator;
                }

                return getJspWorkDirectoryFullPath(value);
            }
        }
        return null;
    }

    /**
     * Absolute path of __jspwork inside the deployer's generation directory, ending with a
     * separator.
     */
    private String getDefaultJspWorkDirectory() {
        return ((webModuleDeployer.getGenerationDirectory().getAbsolutePath())
                + File.separator + "__jspwork" + File.separator);
    }

    /**
     * A failure is logged and leaves userLogger null, in which case the log methods write nothing.
     * The default virtual host passes null instead of its name.
     */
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

    /**
     * Copies MIME mappings from each descriptor in argument order; init0 passes the container's
     * common descriptor before the application's.
     */
    private void initMimeMap(WebCommonDescriptor... descriptors) {
        for (WebCommonDescriptor desc : descriptors) {
            Map<String, String> mimeMappings = desc.getMimeMappings();
            if (mimeMappings != null) {
                for (Map.Entry<String, String> entry : mimeMappings.entrySet()) {
                    mimeMap.addContentType(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Hands each descriptor's welcome-file list to the servlet manager in argument order:
     * container first, then application.
     */
    private void initWelcomeFiles(WebCommonDescriptor... descriptors) {
        for (WebCommonDescriptor desc : descriptors) {
            servletManager.setWelcomeFiles(desc.getWelcomeFileList());
        }
    }

    /**
     * Layers session settings from least to most specific: container common descriptor, engine
     * session config, jeus-web-dd session config, then the merged web.xml; cookie defaults are
     * filled last. It needs webAppDesc, so init0 calls it after the descriptor merge.
     */
    private void initSessionDescriptor() {
        thisSessionConfig = new SessionDescriptor();
        WebContainerManager webContainerMngr = virtualHost.getContainerManager();
        SessionConfigType webDDSessionConfig = contextDesc.getSessionDescType();
        SessionConfigType webEngineSessionConfig = webContainerMngr.getWebContainerDescriptor().getSessionDescType();

        try {
            thisSessionConfig.updateWith(webContainerMngr.getWebCommonDescriptor());
            thisSessionConfig.updateWith(webEngineSessionConfig);
            thisSessionConfig.updateWith(webDDSessionConfig);

            thisSessionConfig.updateWith(webAppDesc.getWebCommonDescriptor());

            thisSessionConfig.getSessionCookieDescriptor().fillDefault();
        } catch (Exception e) {
            // An exception is printed and leaves the settings as far as the layering got.
            e.printStackTrace();
        }

        if (logger.isLoggable(JeusMessage_WebContainer2._3857_LEVEL)) {
            logger.log(JeusMessage_WebContainer2._3857_LEVEL, JeusMessage_WebContainer2._3857, contextName, thisSessionConfig.toString());
        }
    }

    /**
     * First start only: stores the policy, builds JSP settings, the user logger and, under a
     * security manager, the module's permission collection, then calls init0. reload calls init0
     * directly, so these values are kept from the first start.
     */
    public void init(Policy appPolicy, ClassLoader classloader) throws StartingException {
        this.applicationPolicy = appPolicy;

        initJspConfigParameter();
        initLogger();
        parentClassLoader = classloader;

        // Permissions are built only when a SecurityManager is installed; otherwise webPermissions
        // stays null and is passed on as such to the loader.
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
                throw new StartingException(th);
            }
        }

        init0();
    }

    /**
     * Per-start setup, also run by reload: execution-context entries, temp dir, precompiled JSP
     * copy, class loader, async pools, naming manager, merged descriptors, pipeline, OSGi,
     * embedded EJB module, managers, listeners and managed beans. Later steps depend on earlier
     * ones; the annotation scan, for example, needs the new loader and namingEnvironment.
     */
    private void init0() throws StartingException {
        creationTime = new Date();

        String applicationName = null;

        // EAR members record their application name and the EAR flag; stand-alone modules leave
        // the application name null.
        if (webModuleDeployer.isBelongToEAR()) {
            applicationName = webModuleDeployer.getEARDeployer().getApplicationName();
            execContextParamMap.put("jeus.jndi.ear", true);
        }

        // Configure NamingContext ExecContext
        execContextParamMap.put("jeus.jndi.app.name", applicationName);
        // These entries describe this module to the naming code; the execution-module entry is the
        // deployer itself.
        execContextParamMap.put("jeus.jndi.module.name", webModuleDeployer.getModuleName());
        execContextParamMap.put("jeus.jndi.component.name", null);
        execContextParamMap.put("jeus.compnamespace.refer.modulenamespace", true);
        execContextParamMap.put("jeus.jndi.app.index", mappedApplicationIndex);
        execContextParamMap.put("jeus.container.execution-module", webModuleDeployer);

        // Configure tempdir directory.
        String tempDir = contextProperties.TEMP_DIR.value;
        File tempDirFile = null;

        // Temp dir choice: an absolute TEMP_DIR is used as is, a relative one lies under the
        // workspace archive, and an empty or missing one becomes "tempdir" inside the workspace.
        if ( tempDir != null && !tempDir.isEmpty() ) {
            File tmp = new File(tempDir);
            if ( tmp.isAbsolute() ) {
                tempDirFile = tmp;
            } else {
                tempDirFile = new File(webModuleDeployer.getWorkspaceArchive().getFile(), tempDir);
            }
        } else {
            tempDirFile = new File(webModuleDeployer.getWorkspaceArchive().getFile(), "tempdir");
        }

        // If mkdirs fails, the fallback is a folder named after the module's internal unique name
        // inside java.io.tmpdir.
        if ( !tempDirFile.exists() ) {
            if ( !tempDirFile.mkdirs() ) {
                if ( logger.isLoggable(JeusMessage_WebContainer2._3700_LEVEL) ) {
                    logger.log(JeusMessage_WebContainer2._3700_LEVEL, JeusMessage_WebContainer2._3700, tempDirFile);
                }

                tempDirFile = new File(System.getProperty("java.io.tmpdir"), webModuleDeployer.getInternalUniqueName());
            }
        }

        // If that fallback also cannot be made, java.io.tmpdir itself is used, so the attribute
        // below is set in every case.
        if ( !tempDirFile.exists() ) {
            if ( !tempDirFile.mkdir() ) {
                if ( logger.isLoggable(JeusMessage_WebContainer2._3700_LEVEL) ) {
                    logger.log(JeusMessage_WebContainer2._3700_LEVEL, JeusMessage_WebContainer2._3700, tempDirFile);
                }

                tempDirFile = new File(System.getProperty("java.io.tmpdir"));
            }
        }
        // Put straight into the map, so no attribute event fires, even on reload when listeners
        // already exist.
        attributes.put("javax.servlet.context.tempdir", tempDirFile);

        // Precompile
        File warjspworkDir = new File(documentBase, "WEB-INF" + File.separator + ".warjspwork");
        // A marker in WEB-INF/.warjspwork means the WAR ships precompiled JSPs: .java files are
        // copied to the work directory and .class files to the output directory.
        File checkFile = new File(warjspworkDir, ".precompiled_result_file");
        if ( checkFile.exists() ) {
            // Only .java & .class is copied to work directory
            File workDir = new File(jspConfigParams.get("jeus.servlet.jsp.JspWorkDir"));
            File outputDir = new File(jspConfigParams.get("jeus.servlet.jsp.CompileOutputDir"));
            // The work directory's copy of the marker records which WAR was last copied; equal
            // modification times mean this WAR is already in place and the copy is skipped.
            boolean needCopy = true;
            File prevCheckFile = new File(workDir, ".precompiled_result_file");
            if ( workDir.exists() ) {
                boolean prevCheckFileExist = prevCheckFile.exists();
                if ( prevCheckFileExist && checkFile.lastModified() == prevCheckFile.lastModified() ) {
                    // Same WAR
                    needCopy = false;
                }
                // An empty marker is created when missing so that a successful copy can later
                // stamp its time.
                if ( !prevCheckFileExist ) {
                    try {
                        prevCheckFile.createNewFile();
                    } catch (IOException e) {
                        // nothing to do
                    }
                }
            } else {
                // A fresh work directory is created together with its marker, and needCopy stays
                // true.
                workDir.mkdirs();

                try {
                    prevCheckFile.createNewFile();
                } catch (IOException e) {
                    // nothing to do
                }
            }

            if ( needCopy ) {
                boolean copied = true;
                try {
                    FileUtils.copy(warjspworkDir.toPath(), workDir.toPath(), new ExtensionMatcher(".java"),
                            new CopyOption[0]);
                } catch (IOException e) {
                    copied = false;
                }
                try {
                    FileUtils.copy(warjspworkDir.toPath(), outputDir.toPath(), new ExtensionMatcher(".class"),
                            new CopyOption[0]);
                } catch (IOException e) {
                    copied = false;
                }
                // The marker is stamped only after a complete copy, so a failed copy is retried.
                if ( copied ) {
                    prevCheckFile.setLastModified(checkFile.lastModified());
                }
            }
        } else {
            // A .warjspwork directory without the marker is only reported; nothing is copied.
            if ( warjspworkDir.exists() ) {
                if ( logger.isLoggable(JeusMessage_WebContainer2._3255_LEVEL) ) {
                    logger.log(JeusMessage_WebContainer2._3255_LEVEL, JeusMessage_WebContainer2._3255, contextName,
                            warjspworkDir);
                }
            }
        }
        jeusWebDD = contextDesc.getJeusWebDDJaxb();

        // A new context loader on every init0; doStop destroys the previous one and sets the field
        // to null.
        ClassLoaderManager loadManager = virtualHost.getContainerManager().getClassLoaderManager();
        if (parentClassLoader == null) {
            contextLoader = loadManager.createContextLoader(this, webPermissions);
        } else {
            contextLoader = loadManager.createContextLoader(this, parentClassLoader, webPermissions);
        }

        // Pools are created only while null, so a reload reuses the ones made on the first start.
        if ( asyncBackgroundProcessorPool == null ) {
            WebContainerManagedThreadPoolDescriptor backgroundThreadPoolDescriptor = contextDesc.getAsyncBackgroundThreadPoolDescriptor();
            String poolName = backgroundThreadPoolDescriptor.getName();

            if ( poolName == null ) {
                // Default name is the prefix plus the context name, e.g.
                // "AsyncServletBackgroundProcessor-shop".
                poolName = "AsyncServletBackgroundProcessor-" + contextDesc.getContextName();
            }
            asyncBackgroundProcessorPool = makeAsyncWorkThreadPool(poolName, backgroundThreadPoolDescriptor);
            // Core threads start now instead of on the first submitted task.
            asyncBackgroundProcessorPool.prestartAllCoreThreads();
        }

        if ( asyncDispatcherPool == null ) {
            WebContainerManagedThreadPoolDescriptor asyncDispatchThreadPoolDescriptor = contextDesc.getAsyncDispatchThreadPoolDescriptor();
            String poolName = asyncDispatchThreadPoolDescriptor.getName();

            if ( poolName == null ) {
                poolName = "AsyncServletDispatcher-" + contextDesc.getContextName();
            }

            asyncDispatcherPool = makeAsyncWorkThreadPool(poolName, asyncDispatchThreadPoolDescriptor);
            asyncDispatcherPool.prestartAllCoreThreads();
        }

        // Library dependencies are added to the new loader before any class is loaded through it.
        getWebModuleDeployer().addLibraryDependencies(contextLoader);

        // init naming env manager
        initNamingEnvManager();

        try {
            // The deployment descriptor is read first; annotations and fragments are merged into
            // it only when it is not metadata-complete.
            webAppDesc = readWebXml();

            // meta-data-complete check
            if (contextProperties.USE_METADATA_COMPLETE_DEPLOY.value) {
                webAppDesc.setMetadataComplete(true);
            }
            // validate deployment descriptor
            if (!webAppDesc.isMetadataComplete()) {
                // Annotations from the module's own classes are validated and merged before the
                // WEB-INF/lib fragments, which carry their own jars' annotations.
                List<WebAppDescriptor> annotations = searchAnnotations();
                webAppDesc.validateWith(annotations);
                webAppDesc.mergeWith(annotations);

                List<WebAppDescriptor> webFragments = readWebFragments(webAppDesc.getAbsoluteOrderingDescriptor());
                webAppDesc.validateWith(webFragments);
                webAppDesc.mergeWith(webFragments);
            }
            // Final process
            webAppDesc.afterMergeValidate();
        } catch (Exception e) {
            // A StartingException passes through; anything else is wrapped with the
            // descriptor-reading message.
            if (e instanceof StartingException) {
                throw (StartingException) e;
            }

            throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3117), e);
        }

        Map<String, ServletDescriptor> servletDescriptors = webAppDesc.getServletDescriptors();
        // The module counts as JSF when any servlet uses FacesServlet; the loop stops at the first
        // match.
        for (ServletDescriptor servletDesc : servletDescriptors.values()) {
            String servletClass = servletDesc.getServletClass();
            if ("javax.faces.webapp.FacesServlet".equals(servletClass)) {
                isJsfApplication = true;
                break;
            }
        }

        // Aliasing backs getRealPathInternal and getResourceURLs, which consult it before the
        // document base.
        aliasing = new Aliasing(contextDesc.getAliasing());

        initPipeline();

        try {
            // OSGi support is prepared once per context; its bundle delegate is attached to the
            // new loader only when OSGi is configured.
            prepareOSGiSupport(jeusWebDD);
            if (oSGiApplicationSupport != null) {
                contextLoader.setBundleClassLoadingDelegate(oSGiApplicationSupport.getBundleClassLoadingDelegate());
            }
        } catch (Throwable t) {
            throw new StartingException(t);
        }

        java.lang.String redirectStrategyRefClass = contextDesc.getRedirectStrategyRefClass();
        // The redirect strategy class is loaded through the context loader and built with its
        // no-arg constructor; any failure aborts the start.
        if (redirectStrategyRefClass != null) {
            try {
                Class<?> clazz = contextLoader.loadClass(redirectStrategyRefClass);
                redirectStrategy = (RedirectStrategy) clazz.newInstance();
            } catch (Throwable th) {
                throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3118), th);
            }
        }

        try {
            webModuleDeployer.initPersistenceUnits();
        } catch (Exception ex) {
            throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3119), ex);
        }

        assert (webAppDesc != null);

        // ejb-jar.xml
        if (webAppDesc.isMoreThan_2_4()) {
            // Embedded EJB modules are considered only for descriptors newer than 2.4. With a
            // metadata-complete descriptor only WEB-INF/ejb-jar.xml triggers deployment; otherwise
            // an EJB annotation seen during scanning (hasEjb) also triggers it.
            FileArchive webRootArchive = webModuleDeployer.getDeploymentRootArchive();
            File ejbJarFile = webRootArchive.getFile("WEB-INF" + File.separator + "ejb-jar.xml");
            if (webAppDesc.isMetadataComplete()) {
                if (ejbJarFile != null) {
                    embeddedEjbModuleDeployer = deployEmbeddedEJBModule();
                }
            } else {
                if (ejbJarFile != null) {
                    embeddedEjbModuleDeployer = deployEmbeddedEJBModule();
                } else if (hasEjb) {
                    embeddedEjbModuleDeployer = deployEmbeddedEJBModule();
                }
            }
        }

        // Switches the thread to this context's loader while managers are built and classes are
        // scanned; the finally block switches back even on failure.
        WebAppContextSwitch.preContextSwitch(contextLoader);

        try {
            // From here on, attribute changes fire listener events.
            listenerManager = new ListenerManager(this, contextLoader);

            servletManager = new ServletManager(this, contextLoader);
            servletManager.initialize();

            // set MimeMap
            initMimeMap(virtualHost.getContainerManager().getWebCommonDescriptor(),
                    webAppDesc.getWebCommonDescriptor());

            initWelcomeFiles(virtualHost.getContainerManager().getWebCommonDescriptor(),
                    webAppDesc.getWebCommonDescriptor());
            // session desc
            initSessionDescriptor();
            // The descriptor's default tracking modes become the effective ones;
            // setSessionTrackingModes may replace them until initialization completes.
            setSessionTrackingModesInternal(getDefaultSessionTrackingModes());

            // set up context start configuration

            configureWebApp(webModuleDeployer);

            // Excluded initializers are gathered before the listener manager prepares
            // initializers. When initializer scanning is off, the HandlesTypes search gets an
            // empty set and returns at once.
            Set<Class> handlesTypesClasses;
            fillExcludedServletContainerInitializer();
            if ( contextProperties.SCAN_SERVLET_CONTAINER_INITIALIZERS.value ) {
                handlesTypesClasses = listenerManager.prepareServletContainerInitializer(excludedServletContainerInitializers);
            } else {
                handlesTypesClasses = Collections.emptySet();
            }

            searchAnnotationsForHandlesTypes(handlesTypesClasses);

            // Listener annotations, CDI archive scanning and managed-bean initialization run only
            // for modules that are not metadata-complete.
            if (!webAppDesc.isMetadataComplete()) {
                searchAnnotationsForListener();

                searchAnnotationsForCDIArchive();

                ManagedBeanManager managedBeanManager = webModuleDeployer.prepareManagedBeanManager(contextLoader);
                managedBeanManager.initAllManagedBeans();
            }
        } catch (Exception e) {
            // StartingException passes through; other exceptions are wrapped without an extra
            // message.
            if (e instanceof StartingException) throw (StartingException) e;

            throw new StartingException(e);
        } finally {
            WebAppContextSwitch.postContextSwitch();
        }

        // context specific scope configuration check
        checkSpecificScopeClusterConfig();
    }

    /**
     * Takes the target session cluster from jeus-web-dd when set, otherwise keeps the current
     * value, which is null on the first start. A named cluster fails the start when the domain
     * cluster is domain-wide, when sessions are shared, or when no specific-scope config has that
     * name; without a name nothing is checked.
     */
    private void checkSpecificScopeClusterConfig() throws StartingException {
        if (jeusWebDD.isSetTargetSessionCluster()) {
            sessionClusterName = jeusWebDD.getTargetSessionCluster();
        }

        if (sessionClusterName == null) {
            return;
        }

        JEUSDomainDescriptor domainDescriptor = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor();
        SessionClusterDescriptor sessionClusterDescriptor = domainDescriptor.getSessionClusterDescriptor();
        if (sessionClusterDescriptor.isDomainWideSessionCluster()) {
            throw new StartingException(JeusMessageBundles.getMessage(
                    JeusMessage_WebContainer2.SpecificScopeConflictWithDomainWide_4100
                    , new Object[]{sessionClusterName}));
        } else if (isSessionShared()) {
            throw new StartingException(JeusMessageBundles.getMessage(
                    JeusMessage_WebContainer2.SpecificScopeConflictWithShared_4101
                    , new Object[]{sessionClusterName}));
        } else {
            if (sessionClusterDescriptor.getSpecificScopeClusterConfigJaxb(sessionClusterName) == null) {
                throw new StartingException(JeusMessageBundles.getMessage(
                        JeusMessage_WebContainer2.CanNotFindSpecificScope_4200
                        , new Object[]{sessionClusterName}));
            }
        }
    }

    /**
     * Deploys the EJBs of the WAR as a module owned by this web module. When EJBs are in use but
     * the engine is neither running nor set to start with the server, the engine is started here;
     * when EJBs are not in use at all, the start fails.
     */
    private EJBModuleDeployer deployEmbeddedEJBModule() throws StartingException {
        if (J2EEServer.useEJBEngine()) {
            try {
                if (!J2EEServer.isEJBEngineOn() && !J2EEServer.isEngineInitOnStartup()) {
                    J2EEServer.createAndStartEngine(JeusEngineType.EJB);
                }
            } catch (Exception e) {
                throw new StartingException(e.getMessage(), e);
            }

            EJBModuleDeployer ejbModuleDeployer = null;
            try {
                // 1. create EJBModule mbean
                EJBModule mbean = new EJBModule(webModuleDeployer.getJ2EEDeployedObject().getObjectName(), true);

                // 2. create EJBModuleDeployer
                ejbModuleDeployer = new EJBModuleDeployer(mbean);
                mbean.setDeployer(ejbModuleDeployer);

                // 3. initialize EJBModuleDeployer
                ApplicationDeploymentDescription applicationDeploymentDescription = webModuleDeployer.getApplicationDeploymentDescription();
                // The EJB module is described with the web module's EAR deployer, URI and name, so
                // it shares the web module's identity.
                ModuleDeploymentDescription moduleDeploymentDescription = new ModuleDeploymentDescription();

                moduleDeploymentDescription.setEARDeployer(webModuleDeployer.getEARDeployer());
                moduleDeploymentDescription.setModuleUri(webModuleDeployer.getModuleUri());
                moduleDeploymentDescription.setModuleName(webModuleDeployer.getModuleName());
                ejbModuleDeployer.initialize(applicationDeploymentDescription,
                        moduleDeploymentDescription,
                        webModuleDeployer.getGracefulRedeploymentInformation());

                String path = webModuleDeployer.getApplicationPath();
                ejbModuleDeployer.setDeploymentPlanWithXML(path);
                ejbModuleDeployer.setDeploymentRootArchive(webModuleDeployer.getDeploymentRootArchive());

                // Each standard archive of the web module is added as another root, so EJBs
                // packaged there are found as well.
                for (AbstractArchive archive : this.webModuleStandardArchiveList) {
                    ejbModuleDeployer.addAnotherRootArchive(archive);
                }

                ejbModuleDeployer.setModuleUri(webModuleDeployer.getModuleUri());
                // The EJB module shares the context loader and both naming environments, so its
                // beans see the same classes and JNDI entries as the web module.
                ejbModuleDeployer.setClassLoader(contextLoader);
                ejbModuleDeployer.setWebMetadataComplete(webAppDesc.isMetadataComplete());
                ejbModuleDeployer.setServletContext(this);
                ejbModuleDeployer.setOwnerDeployer(webModuleDeployer);
                ejbModuleDeployer.setPersistenceUnits(webModuleDeployer.getPersistenceUnits());
                ejbModuleDeployer.setNamingEnvironment(namingEnvManager.getNamingEnvironment());
                ejbModuleDeployer.setModuleNamingEnvironment(namingEnvironment);
                ejbModuleDeployer.setAppNamingEnvManager(webModuleDeployer.getAppNamingEnvManager());
                if (jeusWebDD.getRoleMapping() != null)
                    ejbModuleDeployer.setRoleMappingFromWebDD(jeusWebDD.getRoleMapping().getRolePermission());

                // 4. distribute EJBModule
                ejbModuleDeployer.distribute1();

                // 5. register EJBModule MBean
                if (ejbModuleDeployer.containsBeans()) {
                    ((EJBModule) ejbModuleDeployer.getJ2EEDeployedObject()).registerMBean();
                } else {
                    // With no beans found, null is returned and embeddedEjbModuleDeployer stays
                    // null, so later phases skip all EJB calls.
                    ejbModuleDeployer = null;
                }

                return ejbModuleDeployer;
            } catch (Exception e) {
                // On failure a partly distributed module is undistributed; errors from that are
                // ignored so the original cause is the one reported.
                if (ejbModuleDeployer != null) {
                    try {
                        ejbModuleDeployer.undistribute();
                    } catch (Exception e1) {
                    }
                }
                throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3120), e);
            }
        } else {
            throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3180));
        }
    }

    /**
     * Reads web.xml and jeus_jspmap.xml.
     *
     * @return assembled web.xml information
     * @throws Exception if an error occurs while reading XMLs
     */
    private WebAppDescriptor readWebXml() throws Exception {
        // Starts from an empty descriptor, replaced by the jeus_jspmap.xml content when that file
        // can be read.
        WebAppDescriptor webAppDescriptor = new WebAppDescriptor();

        WebAppType webAppType = (WebAppType) webModuleDeployer.getDeploymentPlanApplier().getStandardDDJAXB();

        // With a standard descriptor from the deployment plan, jeus_jspmap.xml is read first and
        // web.xml is configured on top of it; a missing or unreadable map file is ignored.
        if (webAppType != null) {
            try {
                WebDeploymentDescriptorFile mapFile =
                        new WebDeploymentDescriptorFile("WEB-INF", "jeus_jspmap.xml");
                WebAppType jspMap = (WebAppType) mapFile.getDeploymentDescriptor(new FileArchive(documentBase));
                webAppDescriptor = WebXmlJaxbHelper.configureWeb(jspMap);
            } catch (Exception e) { // ignore if jeus_jspmap.xml cannot be read
            } // end of try-catch

            return WebXmlJaxbHelper.configureWeb(webAppType, webAppDescriptor);
        } else {
            // Without one, web.xml is looked up on disk: first WEB-INF/web.xml under the document
            // base, then a server-specific and then a default web.xml in the container config
            // directory.
            String myConfigPath = documentBase;
            String systemConfigPath = virtualHost.getContainerManager().getConfigDir();

            // make path to "/" ended
            if (!myConfigPath.endsWith(File.separator)) {
                myConfigPath = myConfigPath + File.separator;
            } // end of if

            if (!systemConfigPath.endsWith(File.separator)) {
                systemConfigPath = systemConfigPath + File.separator;
            } // end of if

            // remove "file:" headed for File operation
            if (myConfigPath.startsWith("file:")) {
                // Both paths lose a "file:" prefix so they work as plain file paths: "file:/app/"
                // becomes "/app/".
                myConfigPath = myConfigPath.substring(5);
            } // end of if

            if (systemConfigPath.startsWith("file:")) {
                systemConfigPath = systemConfigPath.substring(5);
            } // end of if

            File myConfigFile = new File(myConfigPath + "WEB-INF" + File.separator + "web.xml");

            String configPath;
            boolean isSystemConfig;

            if (myConfigFile.exists()) {
                // It is not system config, because web.xml exists in the document base
                configPath = myConfigPath;
                isSystemConfig = false;
            } else {
                File systemConfigFile;
                String serverName = JeusEnvironment.getCurrentServerName();

                // The server-specific file is tried first; when it exists, the server's directory
                // becomes the config path.
                systemConfigFile = new File(systemConfigPath + File.separator + serverName + File.separator + "web.xml");
                if (systemConfigFile.exists()) {
                    systemConfigPath = systemConfigPath + File.separator + serverName;
                } else {
                    // Then the default web.xml; if neither exists, an empty descriptor is returned
                    // and no web.xml is read.
                    systemConfigFile = new File(systemConfigPath + "web.xml");

                    if (!systemConfigFile.exists()) {
                        // Neither server specific nor default config exists.
                        // return empty WebAppDesc
                        return new WebAppDescriptor();
                    }
                }

                configPath = systemConfigPath;
                isSystemConfig = true;

                if (logger.isLoggable(JeusMessage_WebContainer2._3702_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3702_LEVEL, JeusMessage_WebContainer2._3702, configPath);
                } // end of if
            } // end of if-else

            // isSystemConfig tells the reader the file came from the container config and not from
            // the module.
            return ConfigUtil.readWebAppDescriptor(configPath, isSystemConfig);
        }
    }

    /**
     * read web fragments
     *
     * @param absoluteOrdering if declared, already parsed ordering information or null
     * @return list of descriptors
     * @throws StartingException all exceptions are wrapped with StartingException
     * @throws javax.xml.bind.JAXBException defined in JAXB
     */
    private List<WebAppDescriptor> readWebFragments(AbsoluteOrderingDescriptor absoluteOrdering)
            throws StartingException, JAXBException {
        // webFragments collects fragments to merge in order; under absolute ordering,
        // otherWebFragments holds those that the others marker stands for.
        List<WebAppDescriptor> webFragments = new ArrayList<>();
        List<WebAppDescriptor> otherWebFragments = new ArrayList<>();
        boolean isOrderingUsed = false;

        ManagedBeanManager managedBeanManager = webModuleDeployer.prepareManagedBeanManager(contextLoader);

        FileArchive rootArchive = webModuleDeployer.getDeploymentRootArchive();
        // Without WEB-INF/lib there are no fragments, and excludedJars is left as it is.
        if (!rootArchive.contains(DescriptorConstants.WEB_INF_LIB_DIR)) {
            return webFragments;
        }
        FileArchive libArchive = null;
        try {
            libArchive = (FileArchive) rootArchive.getEmbeddedArchive(DescriptorConstants.WEB_INF_LIB_DIR);
            File libDirectory = libArchive.getFile();


            // Only .jar entries are considered; other files in WEB-INF/lib are skipped.
            for (String jarEntry : libDirectory.list()) {
                if (!jarEntry.endsWith(".jar")) {
                    // skip if file extension does not end with .jar
                    continue;
                }

                AbstractArchive jarArchive = libArchive.getEmbeddedArchive(jarEntry);

                try {
                    String relativeJarPath = makeRelativeWebLibJarPath(jarEntry);
                    // A jar without web-fragment.xml can still count as a fragment when its
                    // annotations yield servlets, filters or listeners; the synthesized descriptor
                    // is marked as a fragment.
                    WebAppDescriptor webAppDesc = ConfigUtil.readWebFragmentDescriptor(jarArchive);
                    if (webAppDesc == null) {
                        // check if there is annotation in jar
                        List<WebAppDescriptor> annotationDescriptors =
                                scanAnnotationsInArchives(Arrays.asList(jarArchive), managedBeanManager);
                        if (!annotationDescriptors.isEmpty()) {
                            webAppDesc = new WebAppDescriptor();
                            webAppDesc.setRelativeJarPath(relativeJarPath);
                            webAppDesc.setFragment(true);
                            webAppDesc.mergeWith(annotationDescriptors);
                        }
                    }
                    if (webAppDesc != null) {
                        //check annotations if metadata not complete
                        if (!webAppDesc.isMetadataComplete()) {
                            // A fragment that is not metadata-complete has its jar's annotations
                            // validated against it and merged in.
                            List<WebAppDescriptor> annotationDescriptors =
                                    scanAnnotationsInArchives(Arrays.asList(jarArchive),
                                            managedBeanManager);
                            if (!annotationDescriptors.isEmpty()) {
                                webAppDesc.validateWith(annotationDescriptors);
                                webAppDesc.mergeWith(annotationDescriptors);
                            }
                        }
                        webAppDesc.setRelativeJarPath(relativeJarPath);

                        // Under absolute ordering, a name already seen (case-insensitively) in
                        // either list is logged and skipped. A listed name joins webFragments; an
                        // unlisted one joins the others list when the ordering has others,
                        // otherwise its jar is excluded.
                        if (absoluteOrdering != null) {
                            if (!checkIfExist(webAppDesc, webFragments) &&
                                    !checkIfExist(webAppDesc, otherWebFragments)) {
                                if (absoluteOrdering.exist(webAppDesc.getName())) {
                                    webFragments.add(webAppDesc);
                                } else if (absoluteOrdering.hasOthers()) {
                                    otherWebFragments.add(webAppDesc);
                                } else {
                                    excludedJars.add(relativeJarPath);
                                }
                            } else if (logger.isLoggable(JeusMessage_WebContainer2._3701_LEVEL)) {
                                logger.log(JeusMessage_WebContainer2._3701_LEVEL, JeusMessage_WebContainer2._3701,
                                        webAppDesc.getRelativeJarPath(), relativeJarPath);
                            }
                        } else {
                            // Without absolute ordering every fragment is kept, and any declared
                            // relative ordering switches on the duplicate-name check and the
                            // orderedLibs attribute below.
                            if (webAppDesc.getOrderingDescriptor() != null) {
                                isOrderingUsed = true;
                            }

                            webFragments.add(webAppDesc);
                        }

                        // Every fragment descriptor read is recorded under its jar path, including
                        // ones skipped or excluded by the ordering.
                        webFragmentLists.put(relativeJarPath, webAppDesc);
                    }else if (absoluteOrdering != null && !absoluteOrdering.hasOthers()) {
                        excludedJars.add(relativeJarPath);
                    }
                } finally {
                    try {
                        // Each jar archive is closed after use; close errors are ignored.
                        if (jarArchive != null) {
                            jarArchive.close();
                        }
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        } catch (IOException ex) {
            // An I/O error while listing or opening WEB-INF/lib aborts the start.
            throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3121), ex);
        } finally {
            if (libArchive != null) {
                try {
                    libArchive.close();
                } catch (IOException e) {
                }
            }
        }
        if (!webFragments.isEmpty()) {
            if (absoluteOrdering == null) {
                // apply conflict check if the ordering is used.
                if (isOrderingUsed) {
                    // With relative ordering, two fragments sharing a name abort the start;
                    // fragments without a name are not checked.
                    Set<String> webFragmentNames = new HashSet<>();
                    for (WebAppDescriptor webFragment : webFragments) {
                        // ignore error if name element is not defined at the declared fragment.
                        if (webFragment.getName() != null && !webFragmentNames.add(webFragment.getName())) {

                            throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3002,
                                    new Object[]{webFragment.getName()}));
                        }
                    }
                }
                // Fragments are sorted by their relative ordering; the orderedLibs attribute is
                // published only when some fragment declared an ordering.
                webFragments = ConfigUtil.sortWebFragments(webFragments);
                if (isOrderingUsed) {
                    setOrderLibsAttribute(webFragments);
                }
            } else {
                // Absolute ordering rebuilds the list in declared order: a name picks the first
                // fragment with that name, and the others marker inserts all others at that spot.
                // Order [B, others, A] with named fragments A and B and another fragment C gives
                // B, C, A; names with no fragment are skipped.
                List<Object> orders = absoluteOrdering.getOrders();
                List<WebAppDescriptor> tempConfigurationList = new ArrayList<>();
                for (Object obj : orders) {
                    if (obj == AbsoluteOrderingDescriptor.othersMarker) {
                        tempConfigurationList.addAll(otherWebFragments);
                        continue;
                    }
                    for (WebAppDescriptor webAppDesc : webFragments) {
                        if (webAppDesc.getName().equalsIgnoreCase((String) obj)) {
                            tempConfigurationList.add(webAppDesc);
                            break;
                        }
                    }
                }
                webFragments = tempConfigurationList;
                setOrderLibsAttribute(webFragments);
            }
        }

        return webFragments;
    }

    /**
     * Reads the ServletContainerInitializer service file of every excluded jar and records each
     * line as an excluded class name, taking lines exactly as read. Reader, stream and archive are
     * closed even on failure.
     */
    private void fillExcludedServletContainerInitializer() throws IOException {
        FileArchive rootArchive = webModuleDeployer.getDeploymentRootArchive();
        for (String relativeJarPath : excludedJars) {
            AbstractArchive jarArchive = rootArchive.getEmbeddedArchive(relativeJarPath);
            try {
            if (jarArchive.contains(DescriptorConstants.SERVLET_CONTAINER_INITIALIZER_SERVICE_FILE)) {
                InputStream inputStream = jarArchive.getEntry(DescriptorConstants.SERVLET_CONTAINER_INITIALIZER_SERVICE_FILE);
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                    String containerInitializerClassName;
                    while ((containerInitializerClassName = reader.readLine()) != null) {
                        excludedServletContainerInitializers.add(containerInitializerClassName);
                    }
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
            } finally {
                try {
                    jarArchive.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Publishes the ordered fragment names as javax.servlet.context.orderedLibs, skipping unnamed
     * fragments. It goes through setAttribute, so an event fires only when listenerManager is
     * already set, as on a reload.
     */
    private void setOrderLibsAttribute(List<WebAppDescriptor> webFragments) {
        List<String> orderd_libs = new ArrayList<>();
        for (WebAppDescriptor webFragment : webFragments) {
            if (webFragment.getName() != null)
                orderd_libs.add(webFragment.getName());
        }
        setAttribute("javax.servlet.context.orderedLibs", orderd_libs);
    }

    /**
     * Case-insensitive name match; a descriptor without a name never matches on either side.
     */
    private boolean checkIfExist(WebAppDescriptor toCheck, List<WebAppDescriptor> descriptors) {
        for (WebAppDescriptor desc : descriptors) {
            if (desc.getName() != null && desc.getName().equalsIgnoreCase(toCheck.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A new manager and NamingEnvironment on each init0, rooted at the module's internal unique
     * name. envProcessor shares that environment, so CDI scanning adds to the same entries. Inside
     * an application, the environment is also registered with the application naming manager, and
     * that manager is put into the current thread's execution context.
     */
    private void initNamingEnvManager() {
        namingEnvManager = new NamingEnvManager();
        namingEnvManager.setEnvRoot(webModuleDeployer.getInternalUniqueName());

        namingEnvironment = new NamingEnvironment();
        namingEnvManager.setNamingEnvironment(namingEnvironment);
        envProcessor = new EnvironmentAnnotationProcessor(namingEnvironment);

        ApplicationNamingEnvManager appNamingEnvManager = webModuleDeployer.getAppNamingEnvManager();
        if (appNamingEnvManager != null) {
            appNamingEnvManager.addModuleNamingEnvironment(webModuleDeployer.getModuleName(),
                    namingEnvironment);
            execContextParamMap.put("jeus.jndi.app.naming.environment",
                    appNamingEnvManager);

            ExecutionContext context = ExecutionContext.getExecutionContext();
            context.put("jeus.jndi.app.naming.environment", appNamingEnvManager);
            context.put("jeus.jndi.module.name", webModuleDeployer.getModuleName());
        }

        webModuleDeployer.setModuleNamingEnvironment(namingEnvironment);
    }

    /**
     * Registers servlet security for the module and records whether it needs no security login.
     * distributeInternal runs it after listeners have started, so roles and constraints added by
     * declareRoles and addServletSecurityElement during listener start are included.
     */
    private void initSecurityEnvironment() throws StartingException {
        try {
            Map<String, WebSecurityAnnotationInfo> securityAnnotationInfoMap = getUrlToSecurityAnnotationInfoMap();
            noSecurityLogin = ServletSecurity.addServletPolicyToApp(webModuleDeployer.getPolicyIdForServlet(), webAppDesc.getWebApp(),
                    jeusWebDD, applicationPolicy,
                    webModuleDeployer.getSecurityDomainName(), servletSecurityElementMap, securityAnnotationInfoMap,
                    webModuleDeployer.getApplicationIndex(), declaredRoleNames, webAppDesc.isDenyUncoveredHttpMethods());
        } catch (Exception e) {
            throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3712,
                    new Object[]{contextName}), e);
        }
    }

    /**
     * Returns null when no class produced security info. Otherwise maps each URL pattern of an
     * annotated servlet class to that class's info; classes with no constraint, run-as or declared
     * roles are skipped, and the servlet manager updates run-as roles while collecting the
     * patterns.
     */
    private Map<String, WebSecurityAnnotationInfo> getUrlToSecurityAnnotationInfoMap() {
        if (securityAnnotationInfos.isEmpty()) {
            return null;
        }

        Map<String, WebSecurityAnnotationInfo> urlToSecurityAnnotationInfos = new HashMap<>();
        for (Map.Entry<String, WebSecurityAnnotationInfo> entry : securityAnnotationInfos.entrySet()) {
            WebSecurityAnnotationInfo securityAnnotationInfo = entry.getValue();
            if (securityAnnotationInfo.getSecurityAnnotation() == null && securityAnnotationInfo.getRunAsRole() == null
                    && securityAnnotationInfo.getDeclaredRoles() == null) {
                continue;
            }

            List<String> urls = servletManager.getAllUrlPatternsAndUpdateRunAsRole(entry.getKey(),
                    securityAnnotationInfo.getSecurityAnnotation() != null || securityAnnotationInfo.getDeclaredRoles() != null,
                    securityAnnotationInfo.getRunAsRole());
            if (urls != null && !urls.isEmpty()) {
                for (String url : urls) {
                    // URLs that already have a security element are not overridden by the annotation.
                    if (!servletSecurityElementMap.containsKey(url)) {
                        urlToSecurityAnnotationInfos.put(url, securityAnnotationInfos.get(entry.getKey()));
                    }
                }
            }
        }
        return urlToSecurityAnnotationInfos;
    }

    /**
     * Run-as role recorded for the class by annotation processing, or null when there is none.
     */
    private String getRunAsInAnnotation(String className) {
        WebSecurityAnnotationInfo info = securityAnnotationInfos.get(className);
        if (info != null) {
            return info.getRunAsRole();
        }
        return null;
    }

    /**
     * Second distribution phase: the embedded EJB module finishes first, then listeners, filters,
     * security, servlets and the session manager start. Any failure is logged with the context
     * name and rethrown as a StartingException.
     */
    public void postDistribute2() throws StartingException {
        try {
            if (embeddedEjbModuleDeployer != null) {
                try {
                    embeddedEjbModuleDeployer.postDistribute2();
                } catch (Exception e) {
                    throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3122), e);
                }
            }

            distributeInternal(false);
        } catch (Throwable t) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3481_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3481_LEVEL, JeusMessage_WebContainer2._3481, contextName, t);
            }

            if (t instanceof StartingException) {
                throw (StartingException) t;
            }

            throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3481,
                    new Object[]{contextName}), t);
        }
    }

    /**
     * Reloads this context.
     *
     * @param hasReadLock indicates if this thread is holding a read lock
     * @return true if reload succeed, false otherwise.
     */
    public boolean execReload(boolean hasReadLock) {
        // Turns a reload failure into a logged false; success is logged and returns true.
        try {
            execReloadWithException(hasReadLock);
            if (logger.isLoggable(JeusMessage_WebContainer2._3482_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3482_LEVEL, JeusMessage_WebContainer2._3482, contextName);
            } // end of if
            return true;
        } catch (StartingException e) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3483_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3483_LEVEL, JeusMessage_WebContainer2._3483, contextName, e);
            } // end of if
            return false;
        } // end of try-catch
    }

    /**
     * Reloads this context with exception.
     *
     * @param hasReadLock indicates if this thread is holding a read lock
     * @throws StartingException if any error occurs while reloading this context
     */
    public void execReloadWithException(boolean hasReadLock) throws StartingException {
        // Runs the reload as the code subject inside the deployer's deployment context; both are
        // undone in finally, even when the reload fails.
        SecurityCommonService.loginCodeSubjectWithRuntimeException();

        DeploymentContext deploymentContext = webModuleDeployer.getDeploymentContext();
        DeploymentContext.pushContext(deploymentContext);
        try{
            doReload(hasReadLock);
        } finally {
            DeploymentContext.popContext();
            SecurityCommonService.logoutWithRuntimeException();
        }
    }

    /**
     * Terminates (undeploys) this context in given time period. it will wait for active requests to complete within the
     * time period. Then it will discontinue waiting and start the destroy process forcely.
     */
    public void execTerminate(long gracefullTimeoutInMillis) {
        // Quick return without taking the lock when the context is already terminated.
        if (shutdown) {
            return;
        }
        // One time budget covers the wait for the write lock, the wait for running EJB calls and
        // the graceful stop.
        LeftTime leftTime = new LeftTime(gracefullTimeoutInMillis);
        boolean islocked = false;

        // Get WriteLock.

        try {
            // Termination continues even if the lock is not obtained in time; islocked then stays
            // false and no unlock follows.
            islocked = contextAccessSynchronizer.tryWriteLock(leftTime.leftTime());

            // wait until no EJB call while ejb container is terminated
            if (embeddedEjbModuleDeployer != null) {
                embeddedEjbModuleDeployer.waitUntilCompleteCall(leftTime.check());
            }
        } catch (InterruptedException e) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3716_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3716_LEVEL, JeusMessage_WebContainer2._3716, contextName, e);
            }
        }

        try {
            // Checked again after waiting, since another thread may have terminated the context
            // meanwhile.
            if (shutdown) {
                return;
            }
            shutdown = true;

            // Remaining budget in whole seconds, at least 1 when a positive timeout was given: a
            // 10000 ms budget with 9400 ms used leaves 600 ms, which truncates to 0 and is raised
            // to 1. A timeout of 0 stays 0.
            int remainedTime = (int) (leftTime.check() / 1000);
            if (gracefullTimeoutInMillis > 0 && remainedTime == 0) {
                // at least 1 sec
                remainedTime = 1;
            }

            // stop context
            doStop(false, remainedTime);

            // Open async contexts are handled after the stop; see cleanUpAsyncContext.
            cleanUpAsyncContext();

            // remove policy for the web resources in this web application.
            if (applicationPolicy != null && !applicationPolicy.getResourcePolicyIds().isEmpty()) {
                try {
                    ServletSecurity.removeServletPolicy(webModuleDeployer.getPolicyIdForServlet(),
                            webModuleDeployer.getSecurityDomainName(),
                            webModuleDeployer.getApplicationIndex());
                } catch (Exception ex) {
                    if (logger.isLoggable(JeusMessage_WebContainer2._3714_LEVEL)) {
                        logger.log(JeusMessage_WebContainer2._3714_LEVEL, JeusMessage_WebContainer2._3714, contextName,
                                ex);
                    }
                }
            }

            // The embedded EJB module's MBean is destroyed after doStop has undistributed the
            // module; failures are only logged.
            if (embeddedEjbModuleDeployer != null) {
                try {
                    embeddedEjbModuleDeployer.getJ2EEDeployedObject().destroyMBean();
                } catch (Exception e) {
                    if (logger.isLoggable(JeusMessage_WebContainer2._3737_LEVEL)) {
                        logger.log(JeusMessage_WebContainer2._3737_LEVEL, JeusMessage_WebContainer2._3737, contextName,
                                e);
                    }
                }
            }

            if (userLogger != null) {
                userLogger.close();
            }
        } finally {
            if (islocked) {
                contextAccessSynchronizer.writeUnlock();
            }
        }
    }

	/**
	 * First distribution phase under the context loader: managed beans are bound, their
	 * interceptors set up, reference groups processed, the mapping built and all entries bound;
	 * bindAllEntries needs envContext from initEnvironmentContext. A DefinitionException passes
	 * through unwrapped, other failures become StartingException. Then the embedded EJB module
	 * runs its phase in its own deployment context, and Weld starts.
	 */
	public void preDistribute2() throws StartingException {
		WebAppContextSwitch.preContextSwitch(contextLoader);
		try {
			webModuleDeployer.bindManagedBean(false);
			webModuleDeployer.initManagedBeanInterceptors();
			initJndiEnvRefsGroup();
			initEnvironmentContext();
			bindAllEntries();
		} catch (Throwable th) {
			if (th instanceof StartingException) {
				throw (StartingException) th;
			}
			if (th instanceof DefinitionException) {
				throw (DefinitionException) th;
			}
			throw new StartingException(th);
		} finally {
			WebAppContextSwitch.postContextSwitch();
		}
		if (embeddedEjbModuleDeployer != null) {
			embeddedEjbModuleDeployer.pushDeploymentContext();
			try {
				embeddedEjbModuleDeployer.preDistribute2();
			} catch (Exception e) {
				throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1510), e);
			} finally {
				embeddedEjbModuleDeployer.popDeploymentContext();
			}
		}
		webModuleDeployer.startWeldBootstrap();
	}

	/**
	 * Starts the context: listeners with the HandlesTypes results, programmatically added managed
	 * beans, security and filters under the context loader, then servlet preloading, cookie
	 * handling, an optional JSP monitor and the session manager. reload only changes the log
	 * message. contextInitialized is set right after listenerManager.start, so initializers and
	 * listeners can still use the registration methods while they run.
	 */
	@SuppressWarnings("unchecked")
	private boolean distributeInternal(boolean reload) throws StartingException {
		WebAppContextSwitch.preContextSwitch(contextLoader);
		try {
			listenerManager.start((handlesTypesNavigator != null) ? handlesTypesNavigator.getClassToRealClassesMap() : null);
			contextInitialized = true;
			// Beans from components registered during listener start are bound only now, once
			// those registrations are complete.
			for (ManagedBeanInfo managedBeanInfo : programmaticallyAddedManagedBeans) {
				managedBeanInfo.bindManagedBean(false);
				managedBeanInfo.initInterceptors();
			}
			// Servlet security setup is skipped when JeusEnvironment.isRunningInOthers is true.
			if (!JeusEnvironment.isRunningInOthers()) {
				initSecurityEnvironment();
			}
			servletManager.startFilters();
		} catch (Throwable th) {
			if (th instanceof StartingException) {
				throw (StartingException) th;
			} else {
				throw new StartingException(th);
			}
		} finally {
			WebAppContextSwitch.postContextSwitch();
			// The navigator is needed only for listener start and is dropped even on failure.
			handlesTypesNavigator = null;
		}
		servletManager.preloadServlets();
		// The merged session cookie descriptor combines SessionCookieConfig, the session
		// descriptor's cookie settings and the cookie path; its name and SameSite value feed the
		// cookie header below.
		mergedSessionCookieDescriptor = CookieUtil.getMergedSessionCookieDescriptor(getSessionCookieConfig(), getSessionDescriptor().getSessionCookieDescriptor(),
				getJeusCookiePath());
		cookieHeader = new Rfc6265CookieHeader();
		cookieHeader.setUrlEncode(contextDesc.getCookieValueApplyEncodingRule());
		cookieHeader.setSameSite(mergedSessionCookieDescriptor.getSameSite());
		String charset = contextDesc.getCookieValueCharsetEncoding();
		if (charset != null) {
			cookieHeader.setCharset(charset);
		}
		WebProperties webProperties = PropertyUtil.getContextPropertiesFromCurrentThread();
		// Unless the property is on, the session cookie name is passed to setEncodeExcept on the
		// cookie header.
		if (!webProperties.SET_JSESSIONID_URL_ENCODED.value) {
			cookieHeader.setEncodeExcept(mergedSessionCookieDescriptor.getCookieName());
		}
		cachedSessionCookieName = CookieUtil.getJeusSessionCookieName(getSessionCookieConfig(), getSessionDescriptor().getSessionCookieDescriptor());
		// The outer check guards building the text; the inner checks pick the reload or
		// first-start message.
		if (logger.isLoggable(JeusMessage_WebContainer2._3480_LEVEL)) {
			StringBuilder builder = new StringBuilder(contextName);
			if (getMappedApplicationIndex() != null) {
				builder.append(", packaged time=").append(getWebModuleDeployer().getApplicationTime());
				builder.append(", index=").append(getMappedApplicationIndex());
			}
			if (reload) {
				if (logger.isLoggable(JeusMessage_WebContainer2._3479_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3479_LEVEL, JeusMessage_WebContainer2._3479, builder.toString());
				}
			} else if (logger.isLoggable(JeusMessage_WebContainer2._3480_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3480_LEVEL, JeusMessage_WebContainer2._3480, builder.toString());
			}
		}
		JspEngine jspEngine = servletManager.getJspEngine();
		if (jspEngine != null) {
			// The JSP monitor is scheduled only with graceful reloading on and a positive period;
			// it runs at once and then period milliseconds after each run ends.
			boolean useGracefulReload = jspEngine.getJspConfig().isGracefulJspReloading();
			long period = jspEngine.getJspConfig().getGracefulJspReloadingPeriod();
			if (useGracefulReload && period > 0) {
				jspMonitor = new JspMonitor(this, period);
				jspMonitorFuture = ScheduledExecutor.getInstance().scheduleWithFixedDelay(jspMonitor, 0L, period, TimeUnit.MILLISECONDS);
				if (logger.isLoggable(JeusMessage_WebContainer2._3486_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3486_LEVEL, JeusMessage_WebContainer2._3486, Long.valueOf(period));
				}
			}
		}
		try {
			// The session manager is created, given its timeout and started last; a null manager
			// or any failure becomes a StartingException.
			webSessionManager = createSessionManager();
			setSessionManagerTimeout(webSessionManager);
			webSessionManager.start();
			return true;
		} catch (Throwable th) {
			if (th instanceof StartingException) {
				throw (StartingException) th;
			}
			throw new StartingException(th);
		}
	}

	/**
	 * Picks a provider, chooses the scope name and manager type, then creates, names, configures
	 * and registers the session manager.
	 */
	private WebSessionManager createSessionManager() throws StartingException {
		boolean lightVersion = false;
		int edition = Runner.getLicenseEdition();
		// Any license edition other than 2 or 5 sets lightVersion, which forces a stand-alone
		// manager below.
		if (!(edition == 2 || edition == 5)) {
			lightVersion = true;
		}
		WebSessionManager manager = null;
		WebContainerManager webContainerManager = virtualHost.getContainerManager();
		ServerContext serverContext = JeusEnvironment.currentServerContext();
		JEUSDomainDescriptor domainDescriptor = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor();
		SessionClusterDescriptor sessionClusterDescriptor = domainDescriptor.getSessionClusterDescriptor();
		String providerOption = sessionClusterDescriptor.getSessionManagerProvider();
		WebSessionManagerServiceProvider provider;
		// Web-profile domains use the default provider; other domains use the provider named in
		// the session cluster descriptor.
		if (JeusEnvironment.currentDomain().isWebProfile()) {
			provider = SessionManagerProviderLoader.getProvider(SessionManagerProviderLoader.DEFAULT_SESSION_MANAGER_PROVIDER);
		} else {
			provider = SessionManagerProviderLoader.getProvider(providerOption);
		}
		sessionManagerFactory = provider.createSessionManagerFactory();
		StickyRouter stickyRouter = webContainerManager.getStickyRouter();
		contextSessionConfig = provider.createServletContextConfig(stickyRouter, this, listenerManager.getEventListeners());
		boolean excludeInCluster = false;
		// On the admin server, a cluster configured to exclude it keeps this context's sessions
		// out of the cluster.
		if (sessionClusterDescriptor.isExcludeDasInCluster() && serverContext.isAdminServer()) {
			excludeInCluster = true;
		}
		boolean configurationShared = false;
		// A domain-wide cluster turns sharing on for a non-shared context unless it is excluded;
		// the forced change is logged.
		if (sessionClusterDescriptor.isDomainWideSessionCluster() && !isSessionShared() && !excludeInCluster) {
			if (logger.isLoggable(JeusMessage_WebContainer2.SessionShareForciblyActivated_4300_LEVEL)) {
				logger.log(JeusMessage_WebContainer2.SessionShareForciblyActivated_4300_LEVEL,
						JeusMessage_WebContainer2.SessionShareForciblyActivated_4300);
			}
			thisSessionConfig.setShared(true);
		}
		// Scope choice: a standard context takes the deployer's unique scope and turns sharing
		// off; a shared context takes the server name; a named cluster takes the cluster name;
		// otherwise the unique scope. Shared contexts on server s1 all ask the factory for scope
		// "s1".
		if (isStandardContext()) {
			sessionManagerLifeCycle = webModuleDeployer.getUniqueSessionScope();
			thisSessionConfig.setShared(false);
		} else {
			if (isSessionShared()) {
				sessionManagerLifeCycle = JeusEnvironment.getCurrentServerName();
				configurationShared = true;
			} else if (sessionClusterName != null) {
				sessionManagerLifeCycle = sessionClusterName;
			} else {
				sessionManagerLifeCycle = webModuleDeployer.getUniqueSessionScope();
			}
		}

		WebSessionManagerFactory.SessionManagerType type;
		// Stand-alone when lightVersion, a standard context, admin-server exclusion or
		// non-distributable sessions apply; distributed otherwise.
		if (lightVersion || isStandardContext() || excludeInCluster || !isSessionDistributable()) {
			type = WebSessionManagerFactory.SessionManagerType.STAND_ALONE;
			manager = sessionManagerFactory.createWebSessionManager(sessionManagerLifeCycle, contextSessionConfig, type);
		} else {
			type = WebSessionManagerFactory.SessionManagerType.DISTRIBUTED;
			manager = sessionManagerFactory.createWebSessionManager(sessionManagerLifeCycle, contextSessionConfig, type);
		}
		if (manager == null) {
			throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2.SessionManagerCreationFailed_4301,
					new Object[]{contextName}));
		}
		manager.setName(sessionManagerLifeCycle);
		// Only the server-scoped shared case marks the manager as a shared manager.
		if (configurationShared) {
			manager.setSharedSessionManager(true);
		}
		manager.setSessionConfig(contextSessionConfig);
		contextSessionConfig.setWebSessionManager(manager);
		webContainerManager.registerSessionManagerMBean(type, manager, sessionManagerLifeCycle, this);
		return manager;
	}

	/**
	 * Finds classes matching the HandlesTypes of the container initializers in WEB-INF/classes, in
	 * WEB-INF/lib and in each WEB-INF/lib jar not in excludedJars. An empty set returns at once
	 * and leaves the navigator null. Class entries whose paths start with "jsp" are skipped, and
	 * the opened archives are closed afterwards.
	 */
	private void searchAnnotationsForHandlesTypes(Set<Class> handlesTypesClasses) throws Exception {
		if (handlesTypesClasses.isEmpty()) {
			return;
		}
		FileArchive rootArchive = webModuleDeployer.getDeploymentRootArchive();
		List<AbstractArchive> webArchivesOfStandardLocations = new ArrayList<>();
		FileArchive classesArchive = null;
		if (rootArchive.contains("WEB-INF/classes")) {
			classesArchive = (FileArchive) rootArchive.getEmbeddedArchive("WEB-INF/classes");
			webArchivesOfStandardLocations.add(classesArchive);
		}
		if (rootArchive.contains(DescriptorConstants.WEB_INF_LIB_DIR)) {
			FileArchive webinfLibArchive = (FileArchive) rootArchive.getEmbeddedArchive(DescriptorConstants.WEB_INF_LIB_DIR);
			webArchivesOfStandardLocations.add(webinfLibArchive);
			Enumeration<String> libDirEntry = webinfLibArchive.entries();
			while (libDirEntry.hasMoreElements()) {
				String jarEntry = libDirEntry.nextElement();
				if ((jarEntry.endsWith(".jar") || jarEntry.endsWith(".war") || jarEntry.endsWith(".zip"))) {
					String relativeJarPath = makeRelativeWebLibJarPath(jarEntry);
					if (jarEntry.endsWith(".jar") && !excludedJars.contains(relativeJarPath)) {
						AbstractArchive jarArchive = webinfLibArchive.getEmbeddedArchive(jarEntry);
						webArchivesOfStandardLocations.add(jarArchive);
					}
				}
			}
		}
		handlesTypesNavigator = new HandlesTypesNavigator(handlesTypesClasses, webArchivesOfStandardLocations, contextLoader);
		try {
			for (AbstractArchive archive : webArchivesOfStandardLocations) {
				Enumeration<String> e = archive.entries();
				while (e.hasMoreElements()) {
					String entry = e.nextElement();
					if (entry.endsWith(".class") && !entry.startsWith("jsp")) {
						if (handlesTypesNavigator != null) { // can be null!!!
							handlesTypesNavigator.navigateClass(entry, archive);
						}
					}
				}
			}
		} finally {
			try {
				for (AbstractArchive abstractArchive : webArchivesOfStandardLocations) {
					abstractArchive.close();
				}
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Scans WEB-INF/classes and the manifest Class-Path archives and returns one descriptor per
	 * annotated servlet, filter or listener. Servlet and filter classes named in the descriptor
	 * then get security (servlets only), managed-bean and environment processing; classes already
	 * checked by the naming environment are skipped, and load failures are logged per class.
	 */
	private List<WebAppDescriptor> searchAnnotations() throws IOException {
		ManagedBeanManager managedBeanManager = webModuleDeployer.prepareManagedBeanManager(contextLoader);
		FileArchive rootArchive = webModuleDeployer.getDeploymentRootArchive();
		List<AbstractArchive> webArchivesOfStandardLocations = new ArrayList<>();
		FileArchive classesArchive = null;
		List<String> classNamesToProcess = new ArrayList<>();
		List<String> jarNamePrefixesToProcess = new ArrayList<>();
		if (rootArchive.contains("WEB-INF/classes")) {
			classesArchive = (FileArchive) rootArchive.getEmbeddedArchive("WEB-INF/classes");
			webArchivesOfStandardLocations.add(classesArchive);
		}

		webArchivesOfStandardLocations.addAll(webModuleDeployer.getManifestClassPathArchives());
		List<WebAppDescriptor> annotationDescriptors = Collections.emptyList();
		if (webArchivesOfStandardLocations.size() != 0) {
			try {
				annotationDescriptors = scanAnnotationsInArchives(webArchivesOfStandardLocations, managedBeanManager);
			} finally {
				try {
					for (AbstractArchive abstractArchive : webArchivesOfStandardLocations) {
						abstractArchive.close();
					}
				} catch (IOException ignored) {
				}
			}
		}

		Map<String, ServletDescriptor> servletDescriptors = webAppDesc.getServletDescriptors();
		for (ServletDescriptor servletDesc : servletDescriptors.values()) {
			String servletClass = servletDesc.getServletClass();
			try {
				// Servlets without a class, such as entries that name a JSP file, have nothing to
				// scan.
				if ((servletClass == null) || servletClass.isEmpty()) {
					continue;
				}
				Class cls = contextLoader.loadClass(servletClass);
				if (namingEnvironment.isCheckedClass(cls)) {
					continue;
				}
				executeAnnotationProcessors(cls, null, new WebSecurityAnnotationProcessor(), getManagedBeanAnnotationProcessor(managedBeanManager, cls));
			} catch (Throwable th) {
				if (logger.isLoggable(JeusMessage_WebContainer2._3910_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3910_LEVEL, JeusMessage_WebContainer2._3910, servletClass, th.toString());
				}
			}
		}

		Map<String, FilterDef> filterDefs = webAppDesc.getFilterDefs();
		for (FilterDef filterDef : filterDefs.values()) {
			String filterClass = filterDef.getFilterClass();
			try {
				Class cls = contextLoader.loadClass(filterClass);
				if (namingEnvironment.isCheckedClass(cls)) {
					continue;
				}
				executeAnnotationProcessors(cls, null, null, getManagedBeanAnnotationProcessor(managedBeanManager, cls));
			} catch (Throwable th) {
				if (logger.isLoggable(JeusMessage_WebContainer2._3910_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3910_LEVEL, JeusMessage_WebContainer2._3910, filterClass, th.toString());
				}
			}
		}

		return annotationDescriptors;
	}

	/**
	 * Runs managed-bean and environment annotation processing on each descriptor-configured
	 * listener class, skipping classes already checked; failures are logged per class.
	 */
	private void searchAnnotationsForListener() {
		ManagedBeanManager managedBeanManager = webModuleDeployer.prepareManagedBeanManager(contextLoader);
		for (String listenerClass : listenerManager.getAllDescriptorConfiguredListeners()) {
			try {
				Class cls = contextLoader.loadClass(listenerClass);
				if (namingEnvironment.isCheckedClass(cls)) {
					continue;
				}
				executeAnnotationProcessors(cls, null, null, getManagedBeanAnnotationProcessor(managedBeanManager, cls));
			} catch (Throwable th) {
				if (logger.isLoggable(JeusMessage_WebContainer2._3910_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3910_LEVEL, JeusMessage_WebContainer2._3910, listenerClass, th.toString());
				}
			}
		}
	}

	/**
	 * Scans the WAR for CDI bean archives and stores the result on the deployer. Bean classes not
	 * yet checked by the naming environment go through the shared envProcessor, and the embedded
	 * EJB module's CDI info is merged in when it is a CDI application. A ValidationException is
	 * logged with the class being processed, and the remaining classes are not processed.
	 */
	private void searchAnnotationsForCDIArchive() throws ValidationException {
        webModuleDeployer.cdiArchiveInfo = CDIScanner.scanWar(webModuleDeployer.getDeploymentRootArchive(),
                                                          contextLoader, webModuleDeployer.getInternalUniqueName());
        EJBModuleDeployer embeddedEJB = webModuleDeployer.getEmbeddedEJBModuleDeployer();
		if (embeddedEJB != null && embeddedEJB.isCDIApplication() && webModuleDeployer.cdiArchiveInfo == null) {
			// the war itself yielded no CDI archive info but the embedded ejb is a CDI application:
			// use an empty cdiArchiveInfo for the war
			webModuleDeployer.cdiArchiveInfo = CDIScanner.createEmptyCDIArchiveInfo(webModuleDeployer.getDeploymentRootArchive(),
					contextLoader, webModuleDeployer.getInternalUniqueName());
		}
		if (webModuleDeployer.cdiArchiveInfo == null)
			return;
		Class cls = null;
		try {
			List<Class> classesToBeProcessed = webModuleDeployer.cdiArchiveInfo.getClassesToBeProcessed(webModuleDeployer.cdiArchiveInfo.getBeanClasses(),
					namingEnvironment.getCheckedClassList());
			for (Iterator<Class> iterator = classesToBeProcessed.iterator(); iterator.hasNext();) {
				cls = iterator.next();
				final ClassAnnotationReader reader = new ClassAnnotationReader(cls);
				reader.addAnnotationProcessor(envProcessor);
				reader.process(true);
			}

			if (embeddedEJB != null && embeddedEJB.isCDIApplication()) {
				CDIArchiveInfo.mergeEjbInAWarArchiveInfo(webModuleDeployer.cdiArchiveInfo, embeddedEJB.getCDIArchiveInfo());
			}
		} catch (ValidationException e) {
			if (cls != null && logger.isLoggable(JeusMessage_WebContainer2._3910_LEVEL))
				logger.log(JeusMessage_WebContainer2._3910_LEVEL, JeusMessage_WebContainer2._3910, cls.getName(), e.toString());
		}
	}

	private ManagedBeanAnnotationProcessor getManagedBeanAnnotationProcessor(ManagedBeanManager managedBeanManager, Class cls) {
		if (managedBeanManager == null) {
			return null;
		}
		ManagedBeanAnnotationProcessor managedBeanAnnotationProcessor = null;
		if (cls.getAnnotation(ManagedBean.class) != null) {
			managedBeanAnnotationProcessor = new ManagedBeanAnnotationProcessor(managedBeanManager);
		}

		return managedBeanAnnotationProcessor;
	}

	/**
	 * Key for excludedJars and webFragmentLists: "a.jar" becomes the WEB-INF lib directory
	 * constant, the platform separator and "a.jar". Every site must build keys this way for
	 * lookups to match.
	 */
	private String makeRelativeWebLibJarPath(String jarEntry) {
		return DescriptorConstants.WEB_INF_LIB_DIR + File.separator + jarEntry;
	}

    /**
     * For each .class entry whose path does not start with "jsp", a bytecode check decides whether
     * the class needs loading. A class with only EJB annotations sets hasEjb and is skipped;
     * otherwise it is loaded and processed, and a WebAppDescriptor is added only when it declares
     * a servlet, filter or listener.
     */
    private List<WebAppDescriptor> scanAnnotationsInArchives(List<AbstractArchive> archives,
                                                             ManagedBeanManager managedBeanManager) throws WebAnnotationException {
        List<WebAppDescriptor> descs = new ArrayList<>();

        for (AbstractArchive archive : archives) {
            for (Enumeration<String> e = archive.entries(); e.hasMoreElements(); ) {
                String entry = e.nextElement();
                if (!entry.endsWith(".class") || entry.startsWith("jsp"))
                    continue;

                try {
                    Set<JavaEEClassAnnotationChecker.CheckerType> visitedAnnotations = checkIfAnnotationProcessingIsNecessary(archive, entry);
                    if (visitedAnnotations.isEmpty()) {
                        continue;
                    } else if (visitedAnnotations.contains(JavaEEClassAnnotationChecker.CheckerType.EJB)) {
                        hasEjb = true;
                        if (!visitedAnnotations.contains(JavaEEClassAnnotationChecker.CheckerType.MANAGEDBEAN) &&
                                !visitedAnnotations.contains(JavaEEClassAnnotationChecker.CheckerType.SERVLET) &&
                                !visitedAnnotations.contains(JavaEEClassAnnotationChecker.CheckerType.JAVAEE_DEFAULT)) {
                            continue;
                        }
                    }

                    // Entry to class name: "com/acme/A.class" becomes "com.acme.A".
                    String className = entry.substring(0, (entry.lastIndexOf(".class"))).replace('/', '.');
                    Class clazz = contextLoader.loadClass(className);

                    assert (clazz != null);
                    assert (namingEnvManager != null);
                    ServletAnnotationProcessor annotationProcessor = new ServletAnnotationProcessor();
                    ManagedBeanAnnotationProcessor managedBeanAnnotationProcessor = null;
                    if (visitedAnnotations.contains(JavaEEClassAnnotationChecker.CheckerType.MANAGEDBEAN))
                        managedBeanAnnotationProcessor = new ManagedBeanAnnotationProcessor(managedBeanManager);

                    // Security, managed-bean and environment annotations are processed even when
                    // no component descriptor results.
                    executeAnnotationProcessors(clazz, annotationProcessor, new WebSecurityAnnotationProcessor(),
                            managedBeanAnnotationProcessor);
                    if (annotationProcessor.getServletName() == null &&
                            annotationProcessor.getFilterName() == null &&
                            annotationProcessor.getListenerName() == null)
                        continue;

                    WebAppDescriptor annotationDescriptor = new WebAppDescriptor();
                    descs.add(annotationDescriptor);

                    if (annotationProcessor.getServletName() != null) {
                        String servletName = annotationProcessor.getServletName();
                        ServletDescriptor servletDescriptor = new ServletDescriptor(annotationDescriptor);
                        servletDescriptor.setServletName(servletName);
                        servletDescriptor.setServletClass(annotationProcessor.getClassName());
                        servletDescriptor.setAsyncSupported(annotationProcessor.isAsyncSupported());
                        // Load-on-startup is stored in text form, as the descriptor setter takes
                        // it.
                        servletDescriptor.setLoadOnStartUp(String.valueOf(annotationProcessor.getLoadOnStartup()));
                        // Run-as comes from the security info that executeAnnotationProcessors has
                        // just recorded for this class.
                        servletDescriptor.setRunAs(getRunAsInAnnotation(annotationProcessor.getClassName()));
                        servletDescriptor.setRegistrationType(RegistrationType.ANNOTATION);
                        servletDescriptor.setMultipartConfig(annotationProcessor.getMultipartConfig());

                        for (String url : annotationProcessor.getUrlPatterns())
                            annotationDescriptor.addServletMapping(servletName, url);

                        if (annotationProcessor.getServletInitParameters() != null) {
                            for (WebInitParam webInitParam : annotationProcessor.getServletInitParameters())
                                servletDescriptor.addInitParam(webInitParam.name(), webInitParam.value(), "");
                        }

                        annotationDescriptor.addServletDescriptor(servletName, servletDescriptor);
                    }

                    if (annotationProcessor.getFilterName() != null) {
                        FilterDef filterDef = new FilterDef();

                        filterDef.setFilterName(annotationProcessor.getFilterName());
                        filterDef.setClassName(annotationProcessor.getClassName());
                        filterDef.setAsyncSupported(annotationProcessor.isAsyncSupported());
                        filterDef.setRegistrationType(RegistrationType.ANNOTATION);

                        if (annotationProcessor.getFilterInitParameters() != null) {
                            for (WebInitParam webInitParam : annotationProcessor.getFilterInitParameters())
                                filterDef.addInitParameter(webInitParam.name(), webInitParam.value());
                        }

                        annotationDescriptor.addFilterDef(annotationProcessor.getFilterName(), filterDef);
                        // Mappings by servlet name pass false and mappings by URL pattern pass
                        // true as the third argument.
                        for (String servletName : annotationProcessor.getServletNames())
                            annotationDescriptor.addFilterMapping(annotationProcessor.getFilterName(), servletName, false,
                                    annotationProcessor.getDispatcherTypes());

                        for (String url : annotationProcessor.getUrlPatterns())
                            annotationDescriptor.addFilterMapping(annotationProcessor.getFilterName(), url, true,
                                    annotationProcessor.getDispatcherTypes());
                    }

                    if (annotationProcessor.getListenerName() != null) {
                        ListenerDescriptor listenerDescriptor = new ListenerDescriptor();
                        listenerDescriptor.setListenerClass(annotationProcessor.getClassName());
                        listenerDescriptor.setRegistrationType(RegistrationType.ANNOTATION);
                        annotationDescriptor.addListenerDescriptor(listenerDescriptor);
                    }
                } catch (Throwable th) {
                    // A DescriptorException aborts the whole scan as a WebAnnotationException; any
                    // other failure is logged and only that entry is skipped.
                    if (th instanceof DescriptorException) {
                        throw new WebAnnotationException(th.getMessage());
                    } else {
                        if (logger.isLoggable(JeusMessage_WebContainer2._3910_LEVEL))
                            logger.log(JeusMessage_WebContainer2._3910_LEVEL, JeusMessage_WebContainer2._3910, entry, th.toString());
                    }
                }
            }
        }

        return descs;
    }

    private void scanAnnotationsInArchive(WebModuleDeployer webModuleDeployer,
                                                AbstractArchive archive, ManagedBeanManager managedBeanManager,
                                                WebAppDescriptor annotationDescriptor) throws WebAnnotationException {
        for (Enumeration<String> e = archive.entries(); e.hasMoreElements(); ) {
            String entry = e.nextElement();
            if (!entry.endsWith(".class") || entry.startsWith("jsp"))
                continue;

            try {

                Set<JavaEEClassAnnotationChecker.CheckerType> visitedAnnotations = checkIfAnnotationProcessingIsNecessary(archive, entry);
                if (visitedAnnotations.isEmpty()) {
                    continue;
                } else if (visitedAnnotations.contains(JavaEEClassAnnotationChecker.CheckerType.EJB)) {
                    hasEjb = true;
                    if (!visitedAnnotations.contains(JavaEEClassAnnotationChecker.CheckerType.MANAGEDBEAN) &&
                            !visitedAnnotations.contains(JavaEEClassAnnotationChecker.CheckerType.SERVLET) &&
                            !visitedAnnotations.contains(JavaEEClassAnnotationChecker.CheckerType.JAVAEE_DEFAULT)) {
                        continue;
                    }
                }

                String className = entry.substring(0, (entry.lastIndexOf(".class"))).replace('/', '.');
                Class clazz = contextLoader.loadClass(className);

                assert (clazz != null);
                assert (namingEnvManager != null);
                ServletAnnotationProcessor annotationProcessor = new ServletAnnotationProcessor();
                ManagedBeanAnnotationProcessor managedBeanAnnotationProcessor = null;
                if (visitedAnnotations.contains(JavaEEClassAnnotationChecker.CheckerType.MANAGEDBEAN))
                    managedBeanAnnotationProcessor = new ManagedBeanAnnotationProcessor(managedBeanManager);

                executeAnnotationProcessors(clazz, annotationProcessor, new WebSecurityAnnotationProcessor(),
                        managedBeanAnnotationProcessor);

                if (annotationProcessor.getServletName() != null) {
                    String servletName = annotationProcessor.getServletName();
                    ServletDescriptor servletDescriptor = new ServletDescriptor(annotationDescriptor);
                    servletDescriptor.setServletName(servletName);
                    servletDescriptor.setServletClass(annotationProcessor.getClassName());
                    servletDescriptor.setAsyncSupported(annotationProcessor.isAsyncSupported());
                    servletDescriptor.setLoadOnStartUp(String.valueOf(annotationProcessor.getLoadOnStartup()));
                    servletDescriptor.setRunAs(getRunAsInAnnotation(annotationProcessor.getClassName()));
                    servletDescriptor.setRegistrationType(RegistrationType.ANNOTATION);
                    servletDescriptor.setMultipartConfig(annotationProcessor.getMultipartConfig());

                    for (String url : annotationProcessor.getUrlPatterns())
                        annotationDescriptor.addServletMapping(servletName, url);

                    if (annotationProcessor.getServletInitParameters() != null) {
                        for (WebInitParam webInitParam : annotationProcessor.getServletInitParameters())
                            servletDescriptor.addInitParam(webInitParam.name(), webInitParam.value(), "");
                    }

                    annotationDescriptor.addServletDescriptor(servletName, servletDescriptor);
                }

                if (annotationProcessor.getFilterName() != null) {
                    FilterDef filterDef = new FilterDef();

                    filterDef.setFilterName(annotationProcessor.getFilterName());
                    filterDef.setClassName(annotationProcessor.getClassName());
                    filterDef.setAsyncSupported(annotationProcessor.isAsyncSupported());
                    filterDef.setRegistrationType(RegistrationType.ANNOTATION);

                    if (annotationProcessor.getFilterInitParameters() != null) {
                        for (WebInitParam webInitParam : annotationProcessor.getFilterInitParameters())
                            filterDef.addInitParameter(webInitParam.name(), webInitParam.value());
                    }

                    annotationDescriptor.addFilterDef(annotationProcessor.getFilterName(), filterDef);
                    for (String servletName : annotationProcessor.getServletNames())
                        annotationDescriptor.addFilterMapping(annotationProcessor.getFilterName(), servletName, false,
                                annotationProcessor.getDispatcherTypes());

                    for (String url : annotationProcessor.getUrlPatterns())
                        annotationDescriptor.addFilterMapping(annotationProcessor.getFilterName(), url, true,
                                annotationProcessor.getDispatcherTypes());
                }

                if (annotationProcessor.getListenerName() != null) {
                    ListenerDescriptor listenerDescriptor = new ListenerDescriptor();
                    listenerDescriptor.setListenerClass(annotationProcessor.getClassName());
                    listenerDescriptor.setRegistrationType(RegistrationType.ANNOTATION);
                    annotationDescriptor.addListenerDescriptor(listenerDescriptor);
                }
            } catch (Throwable th) {
                if (th instanceof DescriptorException) {
                    throw new WebAnnotationException(th.getMessage());
                } else {
                    if (logger.isLoggable(JeusMessage_WebContainer2._3910_LEVEL))
                        logger.log(JeusMessage_WebContainer2._3910_LEVEL, JeusMessage_WebContainer2._3910, entry, th.toString());
                }
            }
        }
    }

    /**
     * Reads a class's annotations with whichever processors are given, leaving out nulls. The
     * environment processor is added only for classes the naming environment has not checked, and
     * the classes the reader returns are then marked checked, so later scans skip their
     * environment work. The class name joins annProcessedClasses, and its security info is stored
     * when a security processor was given.
     */
    private void executeAnnotationProcessors(Class clazz,
                                             ServletAnnotationProcessor servletAnnotationProcessor,
                                             WebSecurityAnnotationProcessor webSecurityAnnotationProcessor,
                                             ManagedBeanAnnotationProcessor managedBeanAnnotationProcessor)
            throws ValidationException {
        ClassAnnotationReader reader = new ClassAnnotationReader(clazz);
        if (servletAnnotationProcessor != null) {
            reader.addAnnotationProcessor(servletAnnotationProcessor);
        }
        if (webSecurityAnnotationProcessor != null) {
            reader.addAnnotationProcessor(webSecurityAnnotationProcessor);
        }
        if (managedBeanAnnotationProcessor != null) {
            reader.addAnnotationProcessor(managedBeanAnnotationProcessor);
        }

        if (!namingEnvironment.isCheckedClass(clazz)) {
            EnvironmentAnnotationProcessor environmentProcessor = new EnvironmentAnnotationProcessor(namingEnvironment);
            reader.addAnnotationProcessor(environmentProcessor);
        }

        List<Class> classList = reader.process(true);
        if (classList != null && !classList.isEmpty())
            namingEnvironment.addCheckedClassList(classList);

        annProcessedClasses.add(clazz.getName());
        if (webSecurityAnnotationProcessor != null) {
            securityAnnotationInfos.put(clazz.getName(), webSecurityAnnotationProcessor.getSecurityInfo());
        }
    }

    /**
     * Inspects class bytes with ASM without loading the class and returns the annotation
     * categories seen: the Java EE default set plus servlet, managed-bean and EJB. A missing entry
     * gives an empty set; the stream is closed either way.
     */
    private Set<JavaEEClassAnnotationChecker.CheckerType> checkIfAnnotationProcessingIsNecessary(AbstractArchive moduleHome, String entry)
            throws IOException {
        InputStream is = moduleHome.getEntry(entry);
        if (is == null) {
            return Collections.emptySet();
        }

        try {
            ClassReader cr = new ClassReader(is);
            JavaEEClassAnnotationChecker classVisitor = new JavaEEClassAnnotationChecker(JavaEEClassAnnotationChecker.CheckerType.JAVAEE_DEFAULT,
                                                                                         new JavaEEClassAnnotationChecker.CheckerType[]{
                                                                                         JavaEEClassAnnotationChecker.CheckerType.SERVLET, 
                                                                                         JavaEEClassAnnotationChecker.CheckerType.MANAGEDBEAN, 
                                                                                         JavaEEClassAnnotationChecker.CheckerType.EJB});
            cr.accept(classVisitor, 0);
            return classVisitor.getVisitedCheckerTypes();
        } finally {
            try {
                is.close();
            } catch (Exception ignore) {
            }
        }
    }

    private void configureCommonPartsOfWebXml(WebCommonDescriptor webCommonDesc) {
    }

    /**
     * Container servlets first, then the application's; a same-named application servlet replaces
     * the container's entry but keeps its position in the LinkedHashMap.
     */
    private Map<String, ServletDescriptor> getMergedServletDescriptorMap() {
        Map<String, ServletDescriptor> servletDescriptorMap = new LinkedHashMap<String, ServletDescriptor>();

        WebAppDescriptor commonWebAppDesc = virtualHost.getContainerManager().getCommonWebAppDescriptor();
        servletDescriptorMap.putAll(commonWebAppDesc.getServletDescriptors());
        servletDescriptorMap.putAll(webAppDesc.getServletDescriptors());

        return servletDescriptorMap;
    }

    /**
     * Same merge for mappings: an application's pattern list for a servlet name replaces the
     * container's list for that name.
     */
    private Map<String, List<String>> getMergedServletMappings() {
        Map<String, List<String>> servletMappings = new LinkedHashMap<String, List<String>>();

        WebAppDescriptor commonWebAppDesc = virtualHost.getContainerManager().getCommonWebAppDescriptor();
        servletMappings.putAll(commonWebAppDesc.getServletMappings());
        servletMappings.putAll(webAppDesc.getServletMappings());

        return servletMappings;
    }

	/**
	 * Applies the merged descriptor in order: context params, listeners, filters, servlets, then
	 * JSP mappings. Listener order is the container's common listeners, then the JEUS login
	 * listener when used, then the application's listeners.
	 */
	private void configureWebApp(WebModuleDeployer webModuleDeployer) throws StartingException {
		initParams.putAll(webAppDesc.getContextParamDescriptors());

		WebAppDescriptor commonWebAppDesc = virtualHost.getContainerManager().getCommonWebAppDescriptor();
		final List<ListenerDescriptor> commonWebAppListenerDescs = commonWebAppDesc.getListenerDescriptors();
		listenerManager.addListeners(commonWebAppListenerDescs);

		if (contextDesc.isUsingJeusLoginManager()) {
			listenerManager.addJeusLoginListener();
		}

		// Adds listeners declared at application
		List<ListenerDescriptor> listenerDescs = webAppDesc.getListenerDescriptors();
		listenerManager.addListeners(listenerDescs);
		listenerManager.checkJsfListeners();

		servletManager.initFiltersByDescriptor(commonWebAppDesc.getFilterDefs(),
				commonWebAppDesc.getFilterMappings(), webAppDesc.getFilterDefs(), webAppDesc.getFilterMappings());

		Map<String, ServletDescriptor> servletDescriptorMap = getMergedServletDescriptorMap();
		Map<String, List<String>> servletMappings = getMergedServletMappings();
		servletManager.initServletByDescriptorAll(servletDescriptorMap, servletMappings, webModuleDeployer);

		// re-adds the resource servlet mappings without overriding existing ones
		if (servletMappings.containsKey("jeus.servlet.servlets.ResourceServlet")) {
			List<String> urlPatterns =
					servletMappings.get("jeus.servlet.servlets.ResourceServlet");
			if (urlPatterns != null) {
				servletManager.addServletMappings("jeus.servlet.servlets.ResourceServlet",
						urlPatterns, false);
			}
		}

		servletManager.addJspMappings();
	}

	/**
	 * Gathers every reference type of the merged descriptor into one group and processes it into
	 * namingEnvironment; service references are included only for descriptors newer than 2.4. An
	 * invalid descriptor becomes StartingException, or DefinitionException when the module or its
	 * EAR is a CDI application.
	 */
	private void initJndiEnvRefsGroup() throws StartingException {
		WebAppDescriptor webAppDesc = getWebAppDesc();
		JndiEnvironmentRefsGroup envRefs = new JndiEnvironmentRefsGroup();
		{
			envRefs.simpleEnvEntryList = webAppDesc.getEnvEntryTypes();
			envRefs.ejbRefList = webAppDesc.getEjbRefTypes();
			envRefs.ejbLocalRefList = webAppDesc.getEjbLocalRefTypes();
			boolean isJaxWsServiceRef = webAppDesc.isMoreThan_2_4();
			if (isJaxWsServiceRef) {
				envRefs.serviceRefList = webAppDesc.getServiceRefTypes();
			}
			envRefs.resourceRefList = webAppDesc.getResourceRefTypes();
			envRefs.resourceEnvRefList = webAppDesc.getResourceEnvRefTypes();
			envRefs.messageDestinationRefList = webAppDesc.getMessageDestinationRefTypes();
			envRefs.persistenceContextRefList = webAppDesc.getPersistenceContextRefTypes();
			envRefs.persistenceUnitRefList = webAppDesc.getPersistenceUnitRefTypes();
			envRefs.postConstructList = webAppDesc.getPostConstructTypes();
			envRefs.preDestroyList = webAppDesc.getPreDestoryTypes();

			//resource definition annotation
			envRefs.dataSourceList = webAppDesc.getDataSources();
			envRefs.mailSessionList = webAppDesc.getMailSessions();
			envRefs.jmsConnectionFactoryList = webAppDesc.getJmsConnectionFactoryTypes();
			envRefs.jmsDestinationList = webAppDesc.getJmsDestinationTypes();
			envRefs.connectionFactoryList = webAppDesc.getConnectionFactoryResourceTypes();
			envRefs.administeredObjectList = webAppDesc.getAdministeredObjectTypes();
		}

		EnvironmentDescriptorProcessor envDescProcessor =
				new EnvironmentDescriptorProcessor(namingEnvironment, contextLoader);

		try {
			envDescProcessor.process(envRefs);
		} catch (InvalidDescriptorException e) {
			if (!webModuleDeployer.isCDIApplication() && !(webModuleDeployer.isBelongToEAR() && webModuleDeployer.getEARDeployer().isCDIApplication())) { // JEUSMSG: 3125
				throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3125), e);
			} else {
				throw new DefinitionException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3125), e);
			}
		}
	}

	/**
	 * Builds the JEUS-side mapping for each reference type from the context descriptor, with
	 * service-ref mappings only for descriptors newer than 2.4; the result feeds bindAllEntries.
	 */
	private void initEnvironmentContext() {
		JndiEnvironmentMappingGroup mapping = new JndiEnvironmentMappingGroup();
		mapping.setSimpleEnvMapping(contextDesc.getEnvType());
		mapping.setEjbRefMapping(contextDesc.getEjbRefType());
		mapping.setResRefMapping(contextDesc.getResRefType());
		mapping.setResEnvMapping(contextDesc.getResEnvRefType());
		mapping.setMessageDistinationRefMapping(contextDesc.getMessageDestRefType());
		boolean isJaxWsServiceRef = webAppDesc.isMoreThan_2_4();
		if (isJaxWsServiceRef) {
			mapping.setServiceRefMapping(contextDesc.getServiceRefType());
		}

		envContext = new EnvironmentContext(webModuleDeployer, mapping);
	}

	// jndi environment binding
	private void bindAllEntries() throws StartingException {
		// Managed beans' naming environments are merged into the module environment before
		// binding; a duplicate entry is printed and the loop goes on. Binding failures become
		// StartingException, or DefinitionException for CDI modules.
		try {
			// merges the naming environments of the managed beans
			for (ManagedBeanInfo managedBeanInfo : webModuleDeployer.getManagedBeanInfoList()) {
				NamingEnvironment env = managedBeanInfo.getNamingEnvironment();

				if (env != null) {
					try {
						namingEnvironment.mergeWith(env);
					} catch (DuplicateEntryException e) {
						e.printStackTrace();
					}
				}
			}
			namingEnvManager.bindAllEntries(envContext);
		} catch(Exception e) {
			if (!webModuleDeployer.isCDIApplication() && !(webModuleDeployer.isBelongToEAR() && webModuleDeployer.getEARDeployer().isCDIApplication())) {
				throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3126), e); // JEUSMSG: 3126
			} else {
				throw new DefinitionException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3126), e);
			}
		}
	}

	/**
	 * Applies the context timeout to the manager. A manager at Integer.MAX_VALUE takes the context
	 * value. A shared manager with a positive timeout takes it when the context value is
	 * non-positive or longer: 1800 s on the manager and a 60-minute context give 3600; a 20-minute
	 * context gives 1200, which is shorter, so 1800 stays.
	 */
	private void setSessionManagerTimeout(WebSessionManager manager) {
		if (manager == null) {
			return;
		}

		// context level timeout.
		final int contextTimeoutSec = getSessionTimeoutMin() * 60;

		final int managerTimeoutSec = manager.getMaxInactiveInterval();
		if (managerTimeoutSec == Integer.MAX_VALUE) {
			// always set
			manager.setMaxInactiveInterval(contextTimeoutSec);
		} else {
			// for a shared session manager with a positive timeout,
			// the context timeout applies when it is non-positive or shorter
			if (isSessionShared() && managerTimeoutSec > 0
					&& (contextTimeoutSec <= 0 || managerTimeoutSec < contextTimeoutSec)) {
				manager.setMaxInactiveInterval(contextTimeoutSec);
			}
		}

	}

	// releases the caller's read lock while reloading under the write lock, and reacquires it afterwards
	private void doReload(boolean hasReadLock) throws StartingException {
		// Generation snapshot taken before waiting, compared once the write lock is held.
		int selfAge = age;
		// Reload time budget from the descriptor, shared by the lock wait and the graceful stop.
		Long timeOut = contextDesc.getReloadTimeOut();
		LeftTime leftTime = new LeftTime(timeOut);
		WebThread webThread = null;
		Thread thread = Thread.currentThread();
		if (thread instanceof WebThread) {
			webThread = (WebThread) thread;
		}
		try {
			if (hasReadLock) {
				// The caller's read lock has to go before the write lock can be taken; the finally
				// block takes it back for the caller whatever the outcome.
				contextAccessSynchronizer.readUnlock(); // release read lock if caller has read lock
			}
			// Marks the web thread as the reload requester while it waits and reloads; cleared in
			// finally.
			if (webThread != null) { webThread.setReloadingRequester(true); }
			
			// Failing to get the write lock within the budget ends in a StartingException.
			if(contextAccessSynchronizer.tryWriteLock(leftTime.leftTime())) {
				try {
					if (shutdown) {
						// it has been shutdown before reload is finished
						return;
					}
					if(selfAge != age) {
						// some one has reloaded, no need to reload
						return;
					}
					// The reload gets whatever remains of the budget after the lock wait.
					reload(leftTime.check());
					age++;
					if (age >= Integer.MAX_VALUE) {
						age = 0;
					}
				} finally {
					contextAccessSynchronizer.writeUnlock();
				}
			}else {
				throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3127)); // JEUSMSG: 3127
			}
		} catch (InterruptedException e) {
			throw new StartingException(e);
		} finally {
			if (webThread != null) {
				webThread.setReloadingRequester(false);
			}
			if (hasReadLock) {
				contextAccessSynchronizer.readLock(); // acquire read lock again for caller
			}
		}
	}

	/**
	 * Full restart of a running context: back up attributes and prepare session persistence, stop,
	 * reinitialize, redistribute and restore. The reload-persist flag is read before the stop
	 * because init0 rebuilds the session descriptor.
	 */
	private void reload(long gracefulTimeout) throws StartingException {
		final boolean reloadPersistEnabled = sessionReloadPersistentEnabled();
		try {
			backupAttributesOnReload();
			if (webSessionManager != null) {
				webSessionManager.prepareReloadPersist(reloadPersistEnabled);
			}
		} catch(Throwable t) {
			// Backup failures are printed and the reload continues.
			t.printStackTrace();
		}
		// doStop with reload=true does not destroy the session manager or the async pools, but
		// deletes extracted META-INF resources.
		doStop(true, (int)(gracefulTimeout / 1000L));
		// Cleared so programmatic registration works again during the next listener start.
		contextInitialized = false;
		// init and preDistribute should be called again
		init0();
		preDistribute2();
		// performReloadPersist runs on the manager from the previous start, before
		// distributeInternal creates the next one.
		if (webSessionManager != null && reloadPersistEnabled) {
			webSessionManager.performReloadPersist(); // restore sessions
		}
		// Attributes come back before listeners start again.
		restoreAttributesOnReload();
		distributeInternal(true);
	}

	/**
	 * With a persistent table, application attributes are serialized, skipping names with the
	 * jeus.servlet, org.apache.tomcat or org.apache.jasper prefixes, and each name returned by
	 * serialize is removed with a removed event. Without a table every attribute is removed with
	 * events.
	 */
	private void backupAttributesOnReload() {
		if (serAttributes != null) {
			Map<String, Object> contextAttributes = new HashMap<String, Object>();
			for (Map.Entry<String, Object> entry : attributes.entrySet()) {
				String key = entry.getKey();
				if (key.startsWith("jeus.servlet") || key.startsWith("org.apache.tomcat") || key.startsWith("org.apache.jasper")) {
					continue; // container attributes are not serialized
				}
				contextAttributes.put(key, entry.getValue());
			}

			List deserialized =
					serAttributes.serialize(contextAttributes);

			for (Iterator iter = deserialized.iterator(); iter.hasNext();) {
				String name = (String) iter.next();
				Object value = attributes.remove(name);
				if (value != null && listenerManager != null) {
					ServletContextAttributeEvent event =
							new ServletContextAttributeEvent(this, name, value);
					listenerManager.fireContextAttributeRemovedEvent(event);
				}
			}
		} else {
			// keep the tempdir attribute across the reload
			Object file = attributes.get("javax.servlet.context.tempdir");
			removeAttributes();
			attributes.put("javax.servlet.context.tempdir", file);
		}

	}

	/**
	 * Without a persistent table nothing is restored here; init0 has already put the temp dir
	 * back.
	 */
	private void restoreAttributesOnReload() {
		if (serAttributes != null) {
			// deserializes with the new context loader
			serAttributes.deserialize(attributes, contextLoader);
		}
	}

	/**
	 * Tears the context down under a context switch. reload=true keeps the session manager and
	 * async pools but deletes extracted META-INF resource files; reload=false destroys the session
	 * manager and shuts the pools down. Either way the context loader is destroyed and set to
	 * null, so getContextLoader returns null until init0 runs again.
	 */
	private void doStop(boolean reload, int gracefulTimeoutInSec) {
		WebAppContextSwitch.preContextSwitch(this, null, null, null);
		try {
			// first, unbind managed beans
			webModuleDeployer.unbindManagedBean();

			// Stops Jsp Monitor
			if(jspMonitor != null ) {
				// Interrupts the monitor task if it is running at that moment.
				jspMonitorFuture.cancel(true);
				jspMonitor = null;
			}
			// unbinds environment entries
			if (namingEnvManager != null) {
				try {
					namingEnvManager.unbindAllEntries();
				} catch(NamingException e) {
					e.printStackTrace();
				}
			}

			if (namingEnvironment != null) {
				// The environment is cleared after unbinding so the next init0 starts from empty
				// entries.
				namingEnvironment.clear();
			}

			annProcessedClasses.clear();

			if (!reload && webSessionManager != null) {
				// The MBean is unregistered only when the factory reports the manager destroyed.
				if (sessionManagerFactory.destroySessionManager(sessionManagerLifeCycle)) {
					WebContainerManager webContainerManager = virtualHost.getContainerManager();
					webContainerManager.unRegisterSessionManagerMBean(webSessionManager, sessionManagerLifeCycle);
				}

				contextSessionConfig = null;
			}

			if (servletManager != null) {
				servletManager.destroy();
			}

			if(listenerManager != null) {
				listenerManager.stop();
			}
			
			// Listeners have stopped, but listenerManager is still set, so a removed event is
			// fired for each attribute.
			removeAttributes();

			if (embeddedEjbModuleDeployer != null) {
				DeploymentContext context1 = DeploymentContext.currentContext();
				// Without a deployment context on this thread the undeploy counts as
				// user-requested.
				boolean undeployByUserRequest = true;
				if (context1 != null) {
					undeployByUserRequest = context1.isUndeploymentByUserRequest();
				}
				try {
					embeddedEjbModuleDeployer.doUndistribute(undeployByUserRequest, gracefulTimeoutInSec);
				} catch(Exception e) {
					if (logger.isLoggable(JeusMessage_WebContainer2._3973_LEVEL)) {
						logger.log(JeusMessage_WebContainer2._3973_LEVEL, JeusMessage_WebContainer2._3973, e);
					}
				}
			}
			// shutdown Weld(CDI) manager
			if ((!webModuleDeployer.isBelongToEAR() && webModuleDeployer.getWeldBootstrap() != null)) {
				// For a stand-alone module with a Weld bootstrap, Weld shuts down under the
				// context loader and the old thread loader is restored afterwards; EAR members
				// skip this.
				ClassLoader oldTCCL = Thread.currentThread().getContextClassLoader();
				try {
					Thread.currentThread().setContextClassLoader(contextLoader);
					webModuleDeployer.getWeldBootstrap().shutdown();
				} finally {
					Thread.currentThread().setContextClassLoader(oldTCCL);
				}
			}

			execContextParamMap.clear();

			securityAnnotationInfos.clear();
			servletSecurityElementMap.clear();

			webModuleStandardArchiveList.clear();
			standardArchiveList.clear();
			programmaticallyAddedManagedBeans.clear();
			declaredRoleNames.clear();

			if(reload) {
				for(FileArchive fileArchive : metainfResourcesArchiveList) {
					try {
						// On reload the extracted META-INF resource directories are deleted, and
						// the removed files are logged one per line.
						List<Path> files = FileUtils.remove(fileArchive.getFile());
						if(!files.isEmpty() && logger.isLoggable(JeusMessage_WebContainer2._3976_LEVEL)) {
							StringBuilder builder = new StringBuilder();
							for (Path file : files) {
								builder.append(file.toFile().getAbsolutePath()).append('\n');
							}
							logger.log(JeusMessage_WebContainer2._3976_LEVEL, JeusMessage_WebContainer2._3976,
									builder.toString());
						}
					} catch(IOException e) {
						if (logger.isLoggable(JeusMessage_WebContainer2._3975_LEVEL)) {
							logger.log(JeusMessage_WebContainer2._3975_LEVEL, JeusMessage_WebContainer2._3975,
									fileArchive.getFile(), e);
						}
					}
				}
			} else {
				if (asyncBackgroundProcessorPool != null) {
					// shutdownNow interrupts running async work and drops queued tasks.
					asyncBackgroundProcessorPool.shutdownNow();
				}
				if (asyncDispatcherPool != null) {
					asyncDispatcherPool.shutdownNow();
				}
			}
			metainfResourcesArchiveList.clear();

			// OSGi support
			if (oSGiApplicationSupport != null) {
				oSGiApplicationSupport.cleanUp();
				// The bundle delegate is detached from the loader before the loader is destroyed.
				contextLoader.setBundleClassLoadingDelegate(null);
			}

			if (contextLoader != null) {
				virtualHost.getContainerManager().getClassLoaderManager().destroyContextLoader(contextLoader);
				contextLoader = null;
			}
		} finally {
			WebAppContextSwitch.postContextSwitch();
		}
	}

	/**
	 * Fires a removed event for each attribute while listenerManager is set, then clears the map;
	 * the events run while the values are still present.
	 */
	private void removeAttributes() {
		for (Map.Entry<String, Object> entry : attributes.entrySet()) {
			if (listenerManager!=null) {
				ServletContextAttributeEvent event = new ServletContextAttributeEvent(this, entry.getKey(), entry.getValue());
				listenerManager.fireContextAttributeRemovedEvent(event);
			}
		}
		attributes.clear();
	}

	/**
	 * Re-creates one servlet from the merged descriptor under the write lock. Returns false after
	 * shutdown, throws StartingException for an unknown name or when the lock is not obtained
	 * within 30 s, and lets an interruption propagate.
	 */
	public boolean restartServlet(String servletName) throws StartingException, InterruptedException {
		if(contextAccessSynchronizer.tryWriteLock(30000L)) {
			try {
				if (shutdown) {
					return false;
				}
				ServletDescriptor servletDesc = webAppDesc.getServletDescriptor(servletName);

				if (servletDesc == null) {
					throw new StartingException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer2._3395,
							contextName));
				}

				Map<String, List<String>> servletMappings = webAppDesc.getServletMappings();
				// Only the application's own mappings for that name are used, not the container's
				// common mappings.
				servletManager.initServletByDescriptor(servletName, servletDesc,
						servletMappings.get(servletName), webModuleDeployer);
			} finally {
				contextAccessSynchronizer.writeUnlock();
			}
		}else {
			throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3128,
					new Object[]{servletName})); // JEUSMSG: 3128
		}
		return true;
	}

	/**
	 * Stops one servlet under the write lock. Returns false on lock timeout, after shutdown,
	 * without a servlet manager or when the servlet manager reports failure; an interruption is
	 * logged and also gives false.
	 */
	public boolean terminateServlet(String name) {
		try {
			if(!contextAccessSynchronizer.tryWriteLock(30000L)){
				return false;
			}
			try {
				if(shutdown) {
					return false;
				}
				return servletManager != null && servletManager.terminateServlet(name);
			} finally {
				contextAccessSynchronizer.writeUnlock();
			}
		} catch(InterruptedException e) {
			if (logger.isLoggable(JeusMessage_WebContainer2._3168_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3168_LEVEL, JeusMessage_WebContainer2._3168, name, e);
			}
		}
		return false;
	}

	@Override
	public String getContextPath() {
		// the root context path is returned as the empty string
		if (this.contextPath == null || this.contextPath.equals("/")) {
			return "";
		} else {
			return this.contextPath;
		}
	}

	public String getTargetSessionClusterName() {
		return contextDesc.getTargetSessionClusterName();
	}

	public String getServletContextName() {
		return webAppDesc.getDisplayName();
	}

	/**
	 * A null name throws NullPointerException before the lookup.
	 */
	public Object getAttribute(String name) {
		if (name == null) {
			throw new NullPointerException();
		}
		return attributes.get(name);
	}

	/**
	 * An enumeration over the concurrent map's keys; it is weakly consistent and does not throw on
	 * concurrent changes.
	 */
	public Enumeration<String> getAttributeNames() {
		return attributes.keys();
	}

	/**
	 * A null name throws and a null value removes. An added event carries the new value and a
	 * replaced event the old one; no event fires before listenerManager exists.
	 */
	public void setAttribute(String name, Object object) {
		if (name == null) {
			throw new NullPointerException();
		}
		if (object == null) {
			removeAttribute(name);
			return;
		}

		Object prev = attributes.put(name, object);

		if (listenerManager != null) {
			if (prev == null) {
				ServletContextAttributeEvent e = new ServletContextAttributeEvent(this, name, object);
				listenerManager.fireContextAttributeAddedEvent(e);
			} else {
				ServletContextAttributeEvent e = new ServletContextAttributeEvent(this, name, prev);
				listenerManager.fireContextAttributeReplacedEvent(e);
			}
		}
	}

	/**
	 * A null name is ignored; the removed event fires only when a value was actually present.
	 */
	public void removeAttribute(String name) {
		if (name == null) {
			return;
		}
		Object o = attributes.remove(name);
		
		if (o != null && listenerManager != null) {
			ServletContextAttributeEvent e = new ServletContextAttributeEvent(this, name, o);
			listenerManager.fireContextAttributeRemovedEvent(e);
		}
	}

	/**
	 * Listener failures are logged and not passed on to the request.
	 */
	public void requestInitialized(ServletRequest request) {
		try {
			ServletRequestEvent sre = new ServletRequestEvent(this, request);
			listenerManager.fireRequestInitializedEvent(sre);
		} catch (Throwable e) {
			if (logger.isLoggable(JeusMessage_WebContainer2._3607_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3607_LEVEL, JeusMessage_WebContainer2._3607, e);
			}
		}
	}

	public void requestDestroyed(ServletRequest request) {
		try {
			ServletRequestEvent sre = new ServletRequestEvent(this, request);
			listenerManager.fireRequestDestroyedEvent(sre);
		} catch (Throwable e) {
			if (logger.isLoggable(JeusMessage_WebContainer2._3608_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3608_LEVEL, JeusMessage_WebContainer2._3608, e);
			}
		}
	}

	/**
	 * Resolves another context on this host by path. null and relative paths give null, and the
	 * empty path means "/". This context is returned when its stored path matches exactly.
	 * Otherwise the host looks the path up, limited to this module's EAR name and index when it
	 * belongs to an EAR with an index other than "-1".
	 */
	public ServletContext getContext(String path) {
		// Return null immediately for null, or relative path
		if (path == null) {
			return null;
		} else if (path.equals("")) {
			path = "/";
		} else if (!path.startsWith("/")) {
			return null;
		}

		// This is current context ?
		if (contextPath.equals(path)) {
			return this;
		}

		String applicationIndex = (webModuleDeployer.isBelongToEAR() ? webModuleDeployer.getApplicationIndex() : null);
		if ("-1".equals(applicationIndex)) {
			applicationIndex = null;
		}
		String earName = (applicationIndex != null ? webModuleDeployer.getApplicationName() : null);

		if (webModuleDeployer.isBelongToEAR()) {
			webModuleDeployer.getEARDeployer().getApplicationName();
			webModuleDeployer.getApplicationIndex();
		}

		return virtualHost.getContextByPath(path, null, earName, applicationIndex);
	}

	/**
	 * Servlet specification 4.0: major version 4 here, minor version 0 below.
	 */
	public int getMajorVersion() {
		return 4;
	}

	public int getMinorVersion() {
		return 0;
	}

	/**
	 * Extension lookups use the mappings copied from the container and application descriptors in
	 * init0.
	 */
	public String getMimeType(String filename) {
		return mimeMap.getContentTypeFor(filename);
	}

	/**
	 * Maps a context path to a file path. A file: URI gives its path part, or null when malformed.
	 * Otherwise the path is normalized and tried through aliasing, then the document base, then
	 * the META-INF resource archives. If all miss, the result is null (with the document-base
	 * candidate stored in refRealPath[0] when given) or, when null was not asked for, that
	 * candidate.
	 */
	public String getRealPathInternal(String path, boolean returnNullWhenFileNotFound, String[] refRealPath) {
		if (path == null) {
			return null;
		}

		if (path.startsWith("file:/")) {
			try {
				URI uri = new URI(path);
				return uri.getPath();
			} catch (URISyntaxException e) {
				return null;
			}
		}

		path = normPath(path);
		String realPath = aliasing.getRealPath(path);

		// An alias is used only when its file exists.
		if (realPath == null || !new File(realPath).exists()) {
			realPath = null;
			File fileInDocRoot = new File(documentBase, path);
			if (fileInDocRoot.exists()) {
				// A trailing slash requested on a directory is kept: "/img/" for an existing
				// directory gives the base path plus img and a separator.
				if (fileInDocRoot.isDirectory() && path.endsWith("/") && !fileInDocRoot.getPath().endsWith("/")) {
					return fileInDocRoot.getPath() + File.separator;
				}

				return fileInDocRoot.getPath();
			}

			// check real path of meta-inf resources and stop when found
			if (!metainfResourcesArchiveList.isEmpty()) {
				for (FileArchive fileArchive : metainfResourcesArchiveList) {
					if (fileArchive.contains(path)) {
						File fileInArchive = fileArchive.getFile(path);

						// The first archive holding the path wins.
						if (fileInArchive != null) {
							if (fileInArchive.isDirectory() && path.endsWith("/")
									&& !fileInArchive.getPath().endsWith("/")) {
								realPath = fileInArchive.getPath() + File.separator;
							} else {
								realPath = fileInArchive.getPath();
							}

							break;
						}
					}
				}
			}

			// not found anywhere
			if (realPath == null) {
				if (returnNullWhenFileNotFound) {
					if (refRealPath != null && refRealPath.length > 0) {
						refRealPath[0] = fileInDocRoot.getPath();
					}

					return null;
				}
				
				// A missing file still yields the document-base path when the caller did not ask
				// for null, keeping a trailing slash given in the path.
				if (path.endsWith("/") && !fileInDocRoot.getPath().endsWith("/")) {
					realPath = fileInDocRoot.getPath() + File.separator;
				} else {
					realPath = fileInDocRoot.getPath();
				}
			}
		}
		
		return realPath;
	}

	/**
	 * Cached after the first non-null value; while the descriptor has none, each call asks it
	 * again.
	 */
	public String getRequestCharacterEncoding() {
		if (requestCharacterEncoding == null) {
			requestCharacterEncoding = webAppDesc.getContextRequestEncoding();
		}
		
		return requestCharacterEncoding;
	}

	/**
	 * Allowed only before initialization; updates the descriptor and the cache together.
	 */
	public void setRequestCharacterEncoding(String requestCharacterEncoding) {
		checkContextStatus();
		checkUnsupportedOperation();

		webAppDesc.setContextRequestEncoding(requestCharacterEncoding);
		this.requestCharacterEncoding = requestCharacterEncoding;
	}

	public String getResponseCharacterEncoding() {
		if (responseCharacterEncoding == null) {
			responseCharacterEncoding = webAppDesc.getContextResponseEncoding();
		}

		return responseCharacterEncoding;
	}

	public void setResponseCharacterEncoding(String responseCharacterEncoding) {
		checkContextStatus();
		checkUnsupportedOperation();

		webAppDesc.setContextResponseEncoding(responseCharacterEncoding);
		this.responseCharacterEncoding = responseCharacterEncoding;
	}

	public String getRealPath(String path) {
		return getRealPathInternal(path, false, null);
	}

	/**
	 * Opens only files that exist, through getRealPathInternal's null-on-missing mode; the caller
	 * must close the stream.
	 */
	public InputStream getResourceAsStream(String path) {
		if (path == null) {
			return null;
		}

		String realPath = getRealPathInternal(path, true, null);
		if (realPath == null) {
			return null;
		}

		// There isn't differences between File#exist and FileNotFoundException
		// because getRealPathInternal returnNullWhenFileNotFound is true.
		File file = new File(realPath);
		InputStream is = null;
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			if (logger.isLoggable(JeusMessage_WebContainer2._3769_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3769_LEVEL, JeusMessage_WebContainer2._3769, path, e);
			}
		}

		return is;
	}

	/**
	 * Collects URLs for a path: an existing alias target alone, otherwise the document-base file
	 * and each META-INF archive holding the path. With returnFirstOneOnly, the first hit is
	 * returned at once.
	 */
	private List<URL> getResourceURLs(String path, boolean returnFirstOneOnly) throws MalformedURLException {
		if (path == null) {
			return Collections.<URL> emptyList();
		}

		WebProperties webProperties = PropertyUtil.getContainerProperties();
		// When the container property requires it, a path without a leading slash is rejected.
		if (webProperties.CHECK_PATH_STARTWITH_SLASH.value && !path.startsWith("/")) {
			throw new MalformedURLException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3711));
		}

		path = normPath(path);
		List<URL> urls = new ArrayList<>();

		// alias check
		URL url = aliasing.getRealPathAsURL(path);
		// A plus sign is escaped before decoding so that a literal '+' in a file name is not read
		// as a space.
		if (url != null && new File(URLDecoder.decode(url.getFile().replace("+", "%2B"), StandardCharsets.UTF_8)).exists()) {
			urls.add(url);
			return urls;
		}

		// check in docroot
		String filePath = documentBase + path;
		// The leading slash is forced on the joined path.
		if (!filePath.startsWith("/")) {
			filePath = "/" + filePath;
		}
		File file = new File(filePath);
		if (file.exists()) {
			urls.add(file.toURI().toURL());
			if (returnFirstOneOnly) {
				return urls;
			}
		}
		
		// check meta-inf resources, stopping at the first one when only one is wanted
		if (!metainfResourcesArchiveList.isEmpty()) {
			for (FileArchive fileArchive : metainfResourcesArchiveList) {
				if (fileArchive.contains(path)) {
					try {
						urls.add(fileArchive.getEntryURL(path));
						if (returnFirstOneOnly) {
							return urls;
						}
					} catch (IOException e) {
						// An archive error is thrown in single-result mode but only logged in list
						// mode, where other archives may still answer.
						if (returnFirstOneOnly) {
							MalformedURLException urlException = new MalformedURLException(JeusMessageBundles.getMessage(
									JeusMessage_WebContainer2._3765, new Object[]{fileArchive}));
							urlException.initCause(e);
							throw urlException;
						} else {
							if (logger.isLoggable(JeusMessage_WebContainer2._3765_LEVEL)) {
								logger.log(JeusMessage_WebContainer2._3765_LEVEL, JeusMessage_WebContainer2._3765, fileArchive, e);
							}
						}
					}
				}
			}
		}

		return urls;
	}

	/**
	 * The first URL found, or null.
	 */
	public URL getResource(String path) throws MalformedURLException {
		List<URL> resourceURLs = getResourceURLs(path, true);
		if (resourceURLs.isEmpty()) {
			return null;
		}
		
		return resourceURLs.get(0);
	}

	/**
	 * Returns a directory-like listing of all the paths to resources within the
	 * web application whose longest sub-path matches the supplied path
	 * argument. The returned paths are all relative to the root of the web
	 * application, and have a leading '/'. Returns an empty set when the path
	 * is not a directory.
	 */
	public Set<String> getResourcePaths(String path) {
		if (path == null) {
			return null;
		}

		List<URL> resourceURLs;
		try {
			resourceURLs = getResourceURLs(path, false);
		} catch (MalformedURLException e) {
			if (logger.isLoggable(JeusMessage_WebContainer2._3767_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3767_LEVEL, JeusMessage_WebContainer2._3767, this, e);
			}
			return null;
		}

		if (resourceURLs.isEmpty()) {
			return null;
		}
		
		// A sorted set, so entries from the document base and the archives come out ordered and
		// duplicates merge.
		TreeSet<String> set = new TreeSet<>();

		for (URL url : resourceURLs) {
			String realpath = url.getFile();

			String decodedPath;
			try {
				decodedPath = URLDecoder.decode(realpath, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				decodedPath = realpath;
			}
			
			// Any matched URL that is not a directory turns the whole answer into an empty set.
			if (!new File(decodedPath).isDirectory()) {
				if (logger.isLoggable(JeusMessage_WebContainer2._3768_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3768_LEVEL, JeusMessage_WebContainer2._3768, path, decodedPath);
				}
				
				return Collections.emptySet();
			}

			if (!realpath.endsWith("/") && !realpath.endsWith("\\")) {
				realpath += File.separator;
			}

			// Entries are prefixed with the requested path plus '/': "/WEB-INF" holding web.xml
			// yields "/WEB-INF/web.xml".
			if (!path.endsWith("/")) {
				path = path + "/";
			}

			ArrayList<String> list = new ArrayList<>();
			// Lists the entries directly under the directory; each is cut to its part relative to
			// realpath and its separators turned into '/'.
			FileUtil.listFiles(realpath, list);

			for (String file : list) {
				file = file.substring(realpath.length());

				set.add(path + file.replace(File.separatorChar, '/'));
			}
		}

		return set;
	}

    /**
     * Like getResourcePaths but walks the tree recursively. A non-directory hit returns a set
     * holding only the requested path. Paths under the exclusion list, given relative to the
     * directory, are left out of the walk.
     */
    public Set<String> getResourcePathsRecursively(String path, List<String> exclusivePathList) {
        if (path == null) {
            return null;
        }

        List<URL> resourceURLs;
        try {
            resourceURLs = getResourceURLs(path, false);
        } catch (MalformedURLException e) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3767_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3767_LEVEL, JeusMessage_WebContainer2._3767, this, e);
            }
            return null;
        }

        if (resourceURLs.isEmpty()) {
            return null;
        }

        TreeSet<String> set = new TreeSet<>();
        // Copy of the relative exclusions; the caller's list is overwritten below with absolute
        // forms, so each URL builds them afresh from this copy.
        List<String> exclusivePaths = exclusivePathList == null ? null : new ArrayList<String>(exclusivePathList);

        for (URL url : resourceURLs) {
            String realpath = url.getFile();
            try {
                realpath = URLDecoder.decode(realpath, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // keep the undecoded path
            }
            if (!new File(realpath).isDirectory()) {
                set.add(path);

                return set;
            }

            if (!realpath.endsWith("/") && !realpath.endsWith("\\")) {
                realpath += File.separator;
            }

            if (!path.endsWith("/")) {
                path = path + "/";
            }

            ArrayList<String> fileList = new ArrayList<>();

            if (exclusivePathList == null) {
                exclusivePathList = new ArrayList<>();
            }

            if (exclusivePathList.size() > 0) {
                String prefixPath = null;
                if (realpath.endsWith("/")) {
                    prefixPath = realpath.substring(0, realpath.length() - 1);
                }

                for (int i = 0; i < exclusivePathList.size(); i++) {
                    // Each exclusion becomes the directory path without its final slash plus the
                    // relative entry: directory "/docs/" and exclusion "/tmp" give "/docs/tmp".
                    exclusivePathList.set(i, prefixPath + exclusivePaths.get(i));
                }
            }

            FileUtil.listFilesRecursively(realpath, fileList, exclusivePathList);

            // The directory itself is removed from the listing.
            fileList.remove(realpath);

            for (String item : fileList) {
                item = item.substring(realpath.length());

                set.add(path + item.replace(File.separatorChar, '/'));
            }
        }

        return set;
    }

	/**
	 * Adds a missing leading slash; the dispatcher resolves the path against this context.
	 */
	public RequestDispatcherImpl getRequestDispatcher(String path) {
		if (path == null) {
			return null;
		}

		if (!path.startsWith("/")) {
			path = "/" + path;
		}

		return new RequestDispatcherImpl(this, path, null);
	}

	/**
	 * Unknown names give null, except three built-in names that get a dispatcher with a null
	 * wrapper.
	 */
	public RequestDispatcher getNamedDispatcher(String name) {
		if (name == null) {
			return null;
		}

		ServletWrapper wrapper = servletManager.getServletByName(name);
		if (wrapper == null &&
				!name.equals("WorkerServlet") &&
				!name.equals("jeus.servlet.servlets.ResourceServlet") &&
				!name.equals("default")) {
			return null;
		}

		return new RequestDispatcherImpl(this, null, wrapper);
	}

	public String getServerInfo() {
		return SERVLET_ENGINE_INFO;
	}

	public void log(String msg) {
		log(msg, null);
	}

	/**
	 * Writes only through the user logger; without one configured, messages are dropped.
	 */
	public void log(String msg, Throwable t) {
		if (userLogger != null && userLogger.isLoggable(JeusMessage_WebContainer2._3000_LEVEL)) {
			// The context name is logged, not the context path.
			userLogger.log(JeusMessage_WebContainer2._3000_LEVEL, JeusMessage_WebContainer2._3000, contextName, msg, t);
		}
	}

	/**
	 * A null name throws NullPointerException.
	 */
	public String getInitParameter(String name) {
		if (name == null) {
			throw new NullPointerException();
		}

		return initParams.get(name);
	}

	public Enumeration<String> getInitParameterNames() {
		return Collections.enumeration(initParams.keySet());
	}

	public void log(Exception e, String msg) {
		log(msg, e);
	}

	/**
	 * The deprecated servlet lookups return null or empty enumerations.
	 */
	@SuppressWarnings("deprecation")
	public Servlet getServlet(String name) throws ServletException {
		return null;
	}

	public Enumeration<Servlet> getServlets() {
		return Collections.enumeration(Collections.<Servlet> emptyList());
	}

	public Enumeration<String> getServletNames() {
		return Collections.enumeration(Collections.<String> emptyList());
	}

	public String getForcedRequestEncoding() {
		return contextDesc.getForcedRequestEncoding();
	}

	public String getClientOverrideRequestEncoding() {
		return contextDesc.getClientOverrideRequestEncoding();
	}

	public String getDefaultRequestEncoding() {
		return contextDesc.getDefaultRequestEncoding();
	}

	public UrlMappingRequestEncodingMaps getUrlMappingRequestEncodingMaps() {
		return contextDesc.getUrlMappingRequestEncodingMaps();
	}

	public String getForcedResponseEncoding() {
		return contextDesc.getForcedResponseEncoding();
	}

	public String getDefaultResponseEncoding() {
		return contextDesc.getDefaultResponseEncoding();
	}

	/**
	 * Request access uses the read side of contextAccessSynchronizer: each successful increment
	 * must be matched by decrementAccessCount, and reload, restart and termination wait for all of
	 * them through the write side.
	 */
	public boolean tryIncrementAccessCount() {
		return contextAccessSynchronizer.tryReadLock();
	}

	public void incrementAccessCount() {
		contextAccessSynchronizer.readLock();
	}

	public void decrementAccessCount() {
		contextAccessSynchronizer.readUnlock();
	}

	ContextAccessSynchronizer getContextAccessSynchronizer() {
		return contextAccessSynchronizer;
	}

	/**
	 * Undeployable once no access is counted.
	 */
	public boolean isUndeployable() {
		return contextAccessSynchronizer.getCurrentAccessCount() == 0;
	}

	public ContextDescriptor getContextDescriptor() {
		return contextDesc;
	}

	public VirtualHost getVirtualHost() {
		return virtualHost;
	}

	public String getContextName() {
		return contextName;
	}

	public final String getBindingName() {
		return webModuleDeployer.getInternalUniqueName();
	}

	public String getDocumentBase() {
		return documentBase;
	}

	public ContextLoader getContextLoader() {
		return contextLoader;
	}

	private boolean isFastDeploy() {
		return webModuleDeployer.isFastDeploy();
	}

	private boolean isKeepGenerated() {
		return webModuleDeployer.isKeepGenerated();
	}

	/**
	 * Finds the error page for a status code or exception. Order: the code, the exact exception
	 * class, its superclasses up to but not including Object, then the root cause of a
	 * ServletException looked up by exception alone. A NullPointerException with only
	 * RuntimeException mapped finds that page during the superclass walk.
	 */
	public final String getErrorPage(String errorCode, Throwable t) {
		Map<String, String> errorPages = webAppDesc.getWebCommonDescriptor().getErrorPages();
		if (errorPages.isEmpty()) {
			return null;
		}

		// 1. Check error code.
		if (errorCode != null) {
			String page = errorPages.get(errorCode);
			if (page != null) {
				return page;
			}
		}

		// 2. Check exception.
		if (t == null) {
			return null;
		}

		Class klass = t.getClass();
		String exceptionClassName = klass.getName();

		// 3. Check the specified exception.
		String page = errorPages.get(exceptionClassName);
		if (page != null) {
			return page;
		}

		// 4. Check the super exceptions.
		if (exceptionClassName.equals("java.lang.Throwable")) {
			// A Throwable instance has no superclass to try, so the search ends here.
			return null;
		}
		while ((klass = klass.getSuperclass()) != null) {
			exceptionClassName = klass.getName();
			if (exceptionClassName.equals("java.lang.Object")) {
				break;
			}

			page = errorPages.get(exceptionClassName);
			if (page != null) {
				return page;
			}
		}

		// 5. Check the rootcause exceptions.
		if (t instanceof ServletException) {
			Throwable t2 = ((ServletException) t).getRootCause();
			if (t2 != null) {
				return getErrorPage(null, t2);
			}
		}

		return null;
	}

	public boolean enableJSP() {
		return contextDesc.isJspEnable();
	}

	/**
	 * Returns the live map, so callers see and make changes directly.
	 */
	public Map<String, String> getJSPConfig() {
		return jspConfigParams;
	}

	public Map<String, String> getTaglibConfigs() {
		return webAppDesc.getWebCommonDescriptor().getTagLibs();
	}

	public List<String> getAddedClassPath() {
		return contextDesc.getAddedClassPath();
	}

	/**
	 * Made on first use when the context configures file caching; null when it does not.
	 */
	public ResourceCache getResourceCache() {
		if (resourceCache == null && contextDesc.getFileCaching() != null) {
			synchronized (this) {
				if (resourceCache == null) {
					resourceCache = new ResourceCache(contextDesc.getFileCaching());
				}
			}
		}
		return resourceCache;
	}

	/**
	 * Volatile so the double-checked creation in getResourceCache publishes a fully built cache.
	 */
	private volatile ResourceCache resourceCache;

	public int getMaxInstancePoolSize() {
		return contextDesc.getMaxInstancePoolSize();
	}

	public WebModuleDeployer getDeployer() {
		return webModuleDeployer;
	}

    public WebAppDescriptor getWebAppDesc() {
        return webAppDesc;
    }

    public MapperResult<ExecutionWrapper> getServletByPath(String lookupPath) {
        return servletManager.lookupServlet(lookupPath);
    }

    public ServletWrapper getServletByName(String name) {
        return servletManager.getServletByName(name);
    }

    public String getEncoding(String languageName, String localeFullName) {
        return webAppDesc.getEncoding(languageName, localeFullName);
    }

    public String getPolicyID() {
        return webModuleDeployer.getInternalUniqueName();
    }

    public String getSecurityDomain() {
        if (applicationPolicy != null) {
            return webModuleDeployer.getSecurityDomainName();
        } else {
            return null;
        }
    }

    public boolean isJsfApplication() {
        return isJsfApplication;
    }

    public ContextProperties getContextProperties() {
        return contextProperties;
    }

    public Map<String, Object> getExecutionContextMap() {
        return execContextParamMap;
    }

    public EnvironmentContext getEnvContext() {
        return envContext;
    }

    public NamingEnvManager getNamingEnvManager() {
        return namingEnvManager;
    }

    public ServletManager getServletManager() {
        return servletManager;
    }

    public ListenerManager getListenerManager() {
        return listenerManager;
    }

    public WebSessionManager getWebSessionManager() {
        return webSessionManager;
    }

    /**
     * Requires a started session manager.
     */
    public void scavengeSessions(long timeStamp) {
        webSessionManager.scavenge(timeStamp);
    }

    /**
     * Sessions are distributable when the application is clustered, a target session cluster is
     * named, or the domain has a domain-wide cluster.
     */
    private boolean isSessionDistributable() {
        JEUSDomainDescriptor domainDescriptor =
                JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor();
        SessionClusterDescriptor sessionClusterDescriptor =
                domainDescriptor.getSessionClusterDescriptor();
        return webModuleDeployer.isClusteredApplication() ||
                sessionClusterName != null ||
                sessionClusterDescriptor.isDomainWideSessionCluster();
    }

    /**
     * Before the session descriptor exists, the schema default for shared is returned.
     */
    public boolean isSessionShared() {
        if (thisSessionConfig != null) {
            return thisSessionConfig.isShared();
        } else {
            return (Boolean) XMLUtils
                    .getDefaultValue(SessionConfigType.class, "shared", Boolean.class);
        }
    }

    /**
     * Before a session manager exists, the value comes from the session descriptor, so the
     * descriptor must be set by then. After that, the manager's max inactive interval (seconds) in minutes.
     */
    public int getSessionTimeout() {
        if (webSessionManager == null) {
            return thisSessionConfig.getTimeout();
        } else {
            return webSessionManager.getMaxInactiveInterval() / 60;
        }
    }

    /**
     * Allowed only before initialization; the minutes go into the session descriptor and reach the
     * manager through setSessionManagerTimeout at start.
     */
    public void setSessionTimeout(int minute) {
        checkContextStatus();
        checkUnsupportedOperation();
        thisSessionConfig.setTimeout(minute);
    }

    /**
     * Timeout in minutes from the session descriptor, or the schema default before it exists.
     */
    public int getSessionTimeoutMin() {
        if (thisSessionConfig != null) {
            return thisSessionConfig.getTimeout();
        } else {
            return (Integer) XMLUtils
                    .getDefaultValue(SessionConfigType.class, "timeout", Integer.class);
        }
    }

    public int getMaximumSessionCount() {
        if (thisSessionConfig != null) {
            return thisSessionConfig.getMaximumSessionCount();
        } else {
            return (Integer) XMLUtils
                    .getDefaultValue(SessionConfigType.class, "maxSessionCount", Integer.class);
        }
    }

    /**
     * Whether sessions survive a reload; reload reads it before stopping.
     */
    private boolean sessionReloadPersistentEnabled() {
        if (thisSessionConfig != null) {
            return thisSessionConfig.isReloadPersistent();
        } else {
            return (Boolean) XMLUtils
                    .getDefaultValue(SessionConfigType.class, "reloadPersistent", Boolean.class);
        }
    }

    public SessionDescriptor getSessionDescriptor() {
        return thisSessionConfig;
    }

    public SessionCookieDescriptor getSessionCookieDescriptor() {
        return mergedSessionCookieDescriptor;
    }

    /**
     * E.g. "ServletContext[name=shop, path=/shop, ctime=...]", with apptime and index added when
     * an application index is mapped.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(32);
        builder.append("ServletContext[name=").append(contextName)
                .append(", path=").append(contextPath)
                .append(", ctime=").append(creationTime);
        if (mappedApplicationIndex != null) {
            builder.append(", apptime=").append(webModuleDeployer.getApplicationTime())
                    .append(", index=").append(mappedApplicationIndex);
        }
        builder.append("]");
        return builder.toString();
    }

    public BeanDeploymentArchive getBeanDeploymentArchive() {
        return beanDeploymentArchive;
    }

    public void setBeanDeploymentArchive(BeanDeploymentArchive beanDeploymentArchive) {
        this.beanDeploymentArchive = beanDeploymentArchive;
    }

    public Set<String> getExcludedJars() {
        return excludedJars;
    }

    public void clearStatistic() {
        webRequestStatistic.clear();
    }

    public void updateSuccessfulRequestStatistic(long processingTime) {
        webRequestStatistic.updateSuccessfulRequestStatistic(processingTime);
    }

    public void updateUnsuccessfulRequestStatistic() {
        webRequestStatistic.updateUnsuccessfulRequestStatistic();
    }

    public void updateAsynchronousProcessingCount() {
        webRequestStatistic.incrementAsynchronousProcessingCount();
    }

    public WebRequestStatistic getWebRequestStatistic() {
        return webRequestStatistic;
    }

    public boolean isAttachStacktrace() {
        return contextDesc.isAttachStacktrace();
    }

    /**
     * Rejects null and empty names with IllegalArgumentException.
     */
    private void checkStringArgument(String s) {
        if (s == null || s.isEmpty()) {
            throw new IllegalArgumentException(
                    JeusMessageBundles.getMessage(_3141));
        }
    }

    /**
     * Throws IllegalStateException once the context is initialized; used by the configuration
     * methods below.
     */
    private void checkContextStatus() {
        if (isContextInitialized()) {
            throw new IllegalStateException(
                    JeusMessageBundles.getMessage(_3004, new Object[]{contextName}));
        }
    }

    /**
     * A marker entry in the execution-context map makes these methods throw
     * UnsupportedOperationException.
     */
    private void checkExcludedJarTld() {
        Object obj = getExecutionContextMap()
                .get("jeus.servlet.listener.servlet_context_listener.ExecludedJarTld");
        if (obj != null) {
            throw new UnsupportedOperationException(
                    JeusMessageBundles.getMessage(_3003, new Object[]{contextName}));
        }
    }

    /**
     * Same kind of guard for the other marker key, used by the Servlet 3.0 and later configuration
     * and query methods.
     */
    private void checkUnsupportedOperation() {
        Object obj = getExecutionContextMap()
                .get("jeus.servlet.listener.servlet_context_listener.NotDefined");
        if (obj != null) {
            throw new UnsupportedOperationException(
                    JeusMessageBundles.getMessage(_3860, new Object[]{contextName}));
        }
    }

    /**
     * Processes the annotations of a programmatically added class once: classes already checked by
     * the naming environment are skipped. Security annotations are read only when asked,
     * managed-bean annotations when present, and a managed bean made for the class is kept for
     * binding in distributeInternal.
     */
    private void processRequiredAnnotationsOfAddedComponent(Class<?> clazz,
            boolean needSecurityAnnotationProcessing) throws ValidationException {
        if (!namingEnvironment.isCheckedClass(clazz)) {
            ManagedBeanManager managedBeanManager = webModuleDeployer.prepareManagedBeanManager(contextLoader);
            WebSecurityAnnotationProcessor securityAnnotationProcessor = null;
            if (needSecurityAnnotationProcessing) {
                securityAnnotationProcessor = new WebSecurityAnnotationProcessor();
            }
            ManagedBeanAnnotationProcessor managedBeanAnnotationProcessor =
                    getManagedBeanAnnotationProcessor(managedBeanManager, clazz);
            executeAnnotationProcessors(clazz, null, securityAnnotationProcessor,
                    managedBeanAnnotationProcessor);
            ManagedBeanInfo managedBeanInfo = managedBeanManager.initManagedBean(clazz.getName());
            if (managedBeanInfo != null) {
                programmaticallyAddedManagedBeans.add(managedBeanInfo);
            }
        }
    }

    /**
     * Guards first, then annotation processing when a class name is given; a class that fails to
     * load or validate is only logged and the servlet is still registered under its name. Run-as
     * comes from the class's annotations.
     */
    public ServletRegistration.Dynamic addServlet(String servletName, String className) {
        checkStringArgument(servletName);
        checkContextStatus();
        checkExcludedJarTld();
        checkUnsupportedOperation();

        String runAs = null;
        if (className != null && !className.isEmpty()) {
            try {
                final Class<?> clazz = contextLoader.loadClass(className);
                processRequiredAnnotationsOfAddedComponent(clazz, true);
                runAs = getRunAsInAnnotation(className);
            } catch (ClassNotFoundException e) {
                if (logger.isLoggable(_3061_LEVEL)) {
                    logger.log(_3061_LEVEL, _3061, className, e);
                }
            } catch (ValidationException e) {
                if (logger.isLoggable(_3062_LEVEL)) {
                    logger.log(_3062_LEVEL, _3062, className, e);
                }
            }
        }

        return servletManager.initServletProgrammatically(servletName, className, null, runAs, webModuleDeployer);
    }

    /**
     * SingleThreadModel instances are rejected before the state guards; the instance's annotations
     * are not processed and no run-as is set.
     */
    public ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet) {
        checkStringArgument(servletName);
        if (servlet instanceof SingleThreadModel) {
            throw new IllegalArgumentException(
                    JeusMessageBundles.getMessage(_3130, new Object[]{SingleThreadModel.class.getName()}));
        }
        checkContextStatus();
        checkExcludedJarTld();
        checkUnsupportedOperation();

        return servletManager
                .initServletProgrammatically(servletName, servlet.getClass().getName(), servlet, null, webModuleDeployer);
    }

    /**
     * Same as the class-name form, with the class already loaded.
     */
    public ServletRegistration.Dynamic addServlet(String servletName, Class<? extends Servlet> servletClass) {
        checkStringArgument(servletName);
        checkContextStatus();
        checkExcludedJarTld();
        checkUnsupportedOperation();

        String runAs = null;
        final String servletClassName = servletClass.getName();
        try {
            processRequiredAnnotationsOfAddedComponent(servletClass, true);
            runAs = getRunAsInAnnotation(servletClassName);
        } catch (ValidationException e) {
            if (logger.isLoggable(_3062_LEVEL)) {
                logger.log(_3062_LEVEL, _3062, servletClassName, e);
            }
        }

        return servletManager.initServletProgrammatically(servletName, servletClassName, null, runAs, webModuleDeployer);
    }

    /**
     * Registers a JSP file as a servlet under the given name.
     */
    public ServletRegistration.Dynamic addJspFile(String jspName, String jspFile) {
        checkStringArgument(jspName);
        checkContextStatus();
        checkExcludedJarTld();
        checkUnsupportedOperation();

        return servletManager.initJspProgrammatically(jspName, jspFile);
    }

    /**
     * Builds a container-managed instance after annotation processing. It skips the state check,
     * so it also works after initialization; any failure becomes a ServletException naming the
     * class.
     */
    public <T extends Servlet> T createServlet(Class<T> clazz) throws ServletException {
        checkUnsupportedOperation();

        final String servletClassName = clazz.getName();
        try {
            processRequiredAnnotationsOfAddedComponent(clazz, true);
            final T servlet = (T) ContainerManagedInstanceReloader
                    .getManagedInstance(clazz, webModuleDeployer, namingEnvManager, contextLoader);
            return servlet;

        } catch (Throwable t) {
            throw new ServletException(
                    JeusMessageBundles.getMessage(_3131, new Object[]{servletClassName}), t);
        }
    }

    /**
     * A null name gives null before the marker check.
     */
    public ServletRegistration getServletRegistration(String servletName) {
        if (servletName == null) {
            return null;
        }
        checkUnsupportedOperation();
        return servletManager.getServletRegistration(servletName);
    }

    public Map<String, ? extends ServletRegistration> getServletRegistrations() {
        checkUnsupportedOperation();
        return servletManager.getServletRegistrations();
    }

    /**
     * Filters are processed without security annotations; load and validation failures are only
     * logged.
     */
    public FilterRegistration.Dynamic addFilter(String filterName, String className) {
        checkStringArgument(filterName);
        checkContextStatus();
        checkExcludedJarTld();
        checkUnsupportedOperation();

        if (className != null && !className.isEmpty()) {
            try {
                final Class<?> clazz = contextLoader.loadClass(className);
                processRequiredAnnotationsOfAddedComponent(clazz, false);
            } catch (ClassNotFoundException e) {
                if (logger.isLoggable(_3061_LEVEL)) {
                    logger.log(_3061_LEVEL, _3061, className, e);
                }
            } catch (ValidationException e) {
                if (logger.isLoggable(_3062_LEVEL)) {
                    logger.log(_3062_LEVEL, _3062, className, e);
                }
            }
        }

        return servletManager.initFilterProgrammatically(filterName, className, null);
    }

    public FilterRegistration.Dynamic addFilter(String filterName, Filter filter) {
        checkStringArgument(filterName);
        checkContextStatus();
        checkExcludedJarTld();
        checkUnsupportedOperation();

        return servletManager.initFilterProgrammatically(filterName, filter.getClass().getName(), filter);
    }

    public FilterRegistration.Dynamic addFilter(String filterName, Class<? extends Filter> filterClass) {
        checkStringArgument(filterName);
        checkContextStatus();
        checkExcludedJarTld();
        checkUnsupportedOperation();

        try {
            processRequiredAnnotationsOfAddedComponent(filterClass, false);
        } catch (ValidationException e) {
            if (logger.isLoggable(_3062_LEVEL)) {
                logger.log(_3062_LEVEL, _3062, filterClass.getName(), e);
            }
        }
        return servletManager.initFilterProgrammatically(filterName, filterClass.getName(), null);
    }

    /**
     * Unlike addFilter, this passes true, so security annotations are processed as well.
     */
    public <T extends Filter> T createFilter(Class<T> clazz) throws ServletException {
        checkUnsupportedOperation();

        try {
            processRequiredAnnotationsOfAddedComponent(clazz, true);
            final T filter = (T) ContainerManagedInstanceReloader
                    .getManagedInstance(clazz, webModuleDeployer, namingEnvManager, contextLoader);
            return filter;

        } catch (Throwable t) {
            throw new ServletException(
                    JeusMessageBundles.getMessage(_3132, new Object[]{clazz.getName()}), t);
        }
    }

    public FilterRegistration getFilterRegistration(String filterName) {
        if (filterName == null) {
            return null;
        }
        checkUnsupportedOperation();

        return servletManager.getFilterRegistration(filterName);
    }

    public Map<String, ? extends FilterRegistration> getFilterRegistrations() {
        checkUnsupportedOperation();

        return servletManager.getFilterRegistrations();
    }

    /**
     * Listeners are not checked against the excluded-jar marker; a class that fails to load is
     * still registered by name.
     */
    public void addListener(String className) {
        checkStringArgument(className);
        checkContextStatus();
        checkUnsupportedOperation();

        try {
            final Class<?> clazz = contextLoader.loadClass(className);
            processRequiredAnnotationsOfAddedComponent(clazz, false);
        } catch (ClassNotFoundException e) {
            if (logger.isLoggable(_3061_LEVEL)) {
                logger.log(_3061_LEVEL, _3061, className, e);
            }
        } catch (ValidationException e) {
            if (logger.isLoggable(_3062_LEVEL)) {
                logger.log(_3062_LEVEL, _3062, className, e);
            }
        }

        listenerManager.addListenerProgrammatically(className, null);
    }

    public void addListener(Class<? extends EventListener> listenerClass) {
        checkContextStatus();
        checkUnsupportedOperation();

        try {
            processRequiredAnnotationsOfAddedComponent(listenerClass, false);
        } catch (ValidationException e) {
            if (logger.isLoggable(_3062_LEVEL)) {
                logger.log(_3062_LEVEL, _3062, listenerClass.getName(), e);
            }
        }
        listenerManager.addListenerProgrammatically(listenerClass.getName(), null);
    }

    /**
     * Registers the given instance as is, without annotation processing.
     */
    public <T extends EventListener> void addListener(T t) {
        checkContextStatus();
        checkUnsupportedOperation();

        listenerManager.addListenerProgrammatically(t.getClass().getName(), t);
    }

    /**
     * Only the seven listener interfaces tested below are accepted; a null class gives null.
     */
    public <T extends EventListener> T createListener(Class<T> clazz) throws ServletException {
        checkUnsupportedOperation();

        if (clazz == null) {
            return null;
        }

        if (!ServletContextListener.class.isAssignableFrom(clazz)
                && !ServletContextAttributeListener.class.isAssignableFrom(clazz)
                && !ServletRequestListener.class.isAssignableFrom(clazz)
                && !ServletRequestAttributeListener.class.isAssignableFrom(clazz)
                && !HttpSessionAttributeListener.class.isAssignableFrom(clazz)
                && !HttpSessionIdListener.class.isAssignableFrom(clazz)
                && !HttpSessionListener.class.isAssignableFrom(clazz)) {

            throw new IllegalArgumentException(
                    JeusMessageBundles.getMessage(_3114, new Object[]{clazz.getName()}));
        }

        try {
            processRequiredAnnotationsOfAddedComponent(clazz, true);
            final T listener = (T) ContainerManagedInstanceReloader
                    .getManagedInstance(clazz, webModuleDeployer, namingEnvManager, contextLoader);
            return listener;

        } catch (Throwable t) {
            throw new ServletException(
                    JeusMessageBundles.getMessage(_3133, new Object[]{clazz.getName()}), t);
        }
    }

    @Override
    public SessionCookieConfigImpl getSessionCookieConfig() {
        checkUnsupportedOperation();
        return sessionCookieConfig;
    }

	/**
	 * Returns false without change when the name exists; a null value may be stored.
	 */
	public boolean setInitParameter(String name, String value) {
		if (name == null) {
			throw new NullPointerException();
		}

		checkContextStatus();

		checkUnsupportedOperation();

		if (initParams.containsKey(name)) {
			return false;
		}

		initParams.put(name, value);
		return true;
	}

	public boolean isEnabledSessionTrackingByCookie() {
		return sessionTrackingModes.contains(SessionTrackingMode.COOKIE);
	}

	public boolean isEnabledSessionTrackingByUrlRewriting() {
		return sessionTrackingModes.contains(SessionTrackingMode.URL);
	}

	public boolean isEnabledSessionTrackingBySsl() {
		return sessionTrackingModes.contains(SessionTrackingMode.SSL);
	}

	/**
	 * Allowed only before initialization. A set containing SSL is rejected either way: without
	 * COOKIE or URL beside it with one message, with them with another. {SSL, COOKIE} throws,
	 * {COOKIE, URL} is accepted.
	 */
	public void setSessionTrackingModes(Set<SessionTrackingMode> sessionTrackingModes) {
		checkContextStatus();

		checkUnsupportedOperation();

		if (sessionTrackingModes == null) {
			throw new IllegalArgumentException(JeusMessageBundles
					.getMessage(JeusMessage_WebContainer2._3134));
		}

		if (sessionTrackingModes.contains(SessionTrackingMode.SSL)) {
			if (!sessionTrackingModes.contains(SessionTrackingMode.COOKIE)
					&& !sessionTrackingModes.contains(SessionTrackingMode.URL))
				throw new IllegalArgumentException(JeusMessageBundles
						.getMessage(JeusMessage_WebContainer2._3859,
								new Object[]{JeusVersion.getVersion()}));

			throw new IllegalArgumentException(JeusMessageBundles.getMessage(
					JeusMessage_WebContainer2._3858));
		}

		setSessionTrackingModesInternal(sessionTrackingModes);
	}

	/**
	 * Logs a notice when cookie tracking is absent, then replaces the effective set.
	 */
	private void setSessionTrackingModesInternal(Set<SessionTrackingMode> sessionTrackingModes) {
		if (!sessionTrackingModes.contains(SessionTrackingMode.COOKIE)
				&& logger.isLoggable(JeusMessage_WebContainer5_4._5704_LEVEL)) {
			logger.log(JeusMessage_WebContainer5_4._5704_LEVEL, JeusMessage_WebContainer5_4._5704);
		}
		this.sessionTrackingModes.clear();
		this.sessionTrackingModes.addAll(sessionTrackingModes);
	}

	/**
	 * Read-only view of the session descriptor's modes; requires the descriptor to exist.
	 */
	public Set<SessionTrackingMode> getDefaultSessionTrackingModes() {
		checkUnsupportedOperation();
		return Collections.unmodifiableSet(thisSessionConfig.getTrackingModes());
	}

	/**
	 * Read-only view of the live effective set, so later changes show through it.
	 */
	public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() {
		checkUnsupportedOperation();
		return Collections.unmodifiableSet(sessionTrackingModes);
	}

	public WebModuleDeployer getWebModuleDeployer() {
		return webModuleDeployer;
	}

	public EJBModuleDeployer getEmbeddedEjbModuleDeployer() {
		return embeddedEjbModuleDeployer;
	}

	public boolean isWebInfFirst() {
		return contextDesc.isWebinfFirst();
	}

	public boolean isContextInitialized() {
		return contextInitialized;
	}

	public boolean isServiceable() {
		WebModuleDeployer webModuleDeployer = getWebModuleDeployer();
		ApplicationState state = webModuleDeployer.getState();
		return ApplicationState.isServiceProvidable(state);
	}

	public String getSessionCookieName() {
		return sessionCookieConfig.getName();
	}

	public void setNeedTLDListenersThrowIllegalStateException(boolean b) {
		needTLDListenersThrowIllegalStateException = b;
	}

	@Override
	public ContextLoader getClassLoader() {
		checkUnsupportedOperation();
		return contextLoader;
	}

	public int getEffectiveMajorVersion() {
		checkUnsupportedOperation();
		return webAppDesc.getEffectiveMajorVersion();
	}

	public int getEffectiveMinorVersion() {
		checkUnsupportedOperation();
		return webAppDesc.getEffectiveMinorVersion();
	}

	@Override
	public JspConfigDescriptorImpl getJspConfigDescriptor() {
		checkUnsupportedOperation();
		return webAppDesc.getJspConfigDescriptor();
	}

	/**
	 * Checks the marker before the state, then validates all names before adding any, so one bad
	 * name adds none.
	 */
	public void declareRoles(String... roleNames) {
		checkUnsupportedOperation();
		checkContextStatus();
		for (String roleName : roleNames) {
			if (roleName == null || roleName.equals(""))
				throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3135));
		}

		declaredRoleNames.addAll(Arrays.asList(roleNames));
	}

	public boolean isRoleDeclared(String roleName) {
		return declaredRoleNames.contains(roleName);
	}

	public String getVirtualServerName() {
		checkUnsupportedOperation();
		return virtualHost.getName();
	}

	/**
	 * No state or marker checks; a later element for the same pattern replaces the earlier one.
	 */
	public void addServletSecurityElement(String urlPattern, ServletSecurityElement constraint) {
		servletSecurityElementMap.put(urlPattern, constraint);
	}

	public WebThreadPoolExecutor getAsyncBackgroundProcessorPool() {
		return asyncBackgroundProcessorPool;
	}

	public WebThreadPoolExecutor getAsyncDispatcherPool() {
		return asyncDispatcherPool;
	}

	public ApplicationState getState() {
		return webModuleDeployer.getState();
	}

	public String getMappedApplicationIndex() {
		return mappedApplicationIndex;
	}

	public int getIndexOfSessionId() {
		return indexOfSessionId;
	}

	/**
	 * @return the session cookie name cached for this context; expected to be set already
	 */
	public String getCachedSessionCookieName() {
		assert cachedSessionCookieName != null;
		return cachedSessionCookieName;
	}

	public List<AbstractArchive> getStandardArchiveList() {
		return standardArchiveList;
	}

	public List<AbstractArchive> getWebModuleStandardArchiveList() {
		return webModuleStandardArchiveList;
	}

	public List<FileArchive> getMetainfResourcesArchiveList() {
		return metainfResourcesArchiveList;
	}

	public RedirectStrategy getRedirectStrategy() {
		return redirectStrategy;
	}

	public boolean isStandardContext() {
		return contextProperties.FORCE_STANDARD_SESSION_MANAGER.value.booleanValue();
	}

	public void setGracefulUndeployerRef(GracefulUndeployer gracefulUndeployer) {
		contextAccessSynchronizer.setGracefulUndeployer(gracefulUndeployer);
	}

	public boolean isNoSecurityLogin() {
		return noSecurityLogin;
	}

	public Set<String> getAnnotaionProcessedClasses() {
		return annProcessedClasses;
	}

	public boolean isGracefulRedeploymentSupported() {
		GracefulRedeploymentInformation gracefulRedeploymentInformation = webModuleDeployer
				.getGracefulRedeploymentInformation();
		return gracefulRedeploymentInformation.isGracefulRedeploymentSupported();
	}

	public void addAsyncContextList(AsyncContextImpl asyncContext) {
		asyncContextList.put(asyncContext, EMPTY_OBJECT);
	}

	public void removeAsyncContextList(AsyncContextImpl asyncContext) {
		if (asyncContextList.containsKey(asyncContext)) {
			asyncContextList.remove(asyncContext);
		}
	}

	/**
	 * Contexts that could be taken off the timeout pool have their connections closed; the rest
	 * are only dropped from the list, which is cleared before closing starts.
	 */
	public void cleanUpAsyncContext() {
		List<AsyncContextImpl> destroyCandidateList = new ArrayList<>();
		for (AsyncContextImpl asyncContext : asyncContextList.keySet()) {
			if (asyncContext.removeFromTimeOutThreadPool()) {
				destroyCandidateList.add(asyncContext);
			}
		}

		asyncContextList.clear();

		if (!destroyCandidateList.isEmpty()) {
			for (AsyncContextImpl asyncContext : destroyCandidateList) {
				asyncContext.asyncContextCloseConnection();
			}
		}
	}

	/**
	 * Processes annotations without security, then returns a container-managed instance built with
	 * this module's naming manager and loader.
	 */
	Object getManagedInstance(Class<?> clazz) throws Throwable {
		processRequiredAnnotationsOfAddedComponent(clazz, false);
		return ContainerManagedInstanceReloader.getManagedInstance(clazz, webModuleDeployer, namingEnvManager, contextLoader);
	}

	public ContextType getJeusWebDD() {
		return jeusWebDD;
	}

	public ServletContextConfig getContextSessionConfig() {
		return contextSessionConfig;
	}

	public ServerContainerManagementView getWebSocketServerContainerManagementView() {
		return webSocketServerContainerManagementView;
	}

	public void setWebSocketServerContainerManagementView(
			ServerContainerManagementView webSocketServerContainerManagementView) {
		this.webSocketServerContainerManagementView = webSocketServerContainerManagementView;
	}

	/**
	 * Cookie path: "/" for shared sessions; otherwise the SessionCookieConfig path when set, then
	 * the descriptor's path, then the context path. A non-shared context at /shop with no cookie
	 * path configured gets "/shop".
	 */
	private String getJeusCookiePath() {
		if (isSessionShared()) {
			return "/"; // shared sessions use the root cookie path
		} else {
			if (getSessionCookieConfig().isPathSet())
				return getSessionCookieConfig().getPath();
			String cookiePath = getSessionDescriptor().getSessionCookieDescriptor().getPath();
			if (cookiePath == null)
				cookiePath = getContextPath();

			// root context gets cookie path "/"
			if (cookiePath != null && cookiePath.equals(""))
				cookiePath = "/";

			return cookiePath;
		}
	}

	/**
	 * Maps each HttpListener's id, type matched case-insensitively, to the selector of the
	 * transport server it refers to.
	 */
	public Map<String, Selector> getHttpListenerSelectors() {
		Map<String, Selector> listenerNameAndPort = new HashMap<String, Selector>();
		Collection<ConnectionDescriptor> connectionDescs = virtualHost.getContainerManager()
				.getWebContainerDescriptor().getConnectionDescriptor().values();
		for (ConnectionDescriptor descriptor : connectionDescs) {
			if (descriptor.getListenerType().equalsIgnoreCase("HttpListener")) {
				UnifiedTransportServer unifiedTransportServer = UnifiedTransportServer
						.getUnifiedTransportServer(descriptor.getServerListenerRefName());
				listenerNameAndPort.put(descriptor.getListenerId(), unifiedTransportServer.getSelector());
			}
		}

		return listenerNameAndPort;
	}

	/**
	 * Prepares OSGi support once per context from jeus-web-dd. The bundle directory defaults to
	 * /WEB-INF/osgi and is resolved in null-on-missing mode, so a missing directory passes null.
	 * Each delegation entry pairs a bundle symbolic name with its version.
	 */
	private void prepareOSGiSupport(ContextType jeusWebDD) throws Exception {
		/*
		 * OSGi support function with OSGi specific configuration for this context
		 */
		if (oSGiApplicationSupport != null) {
			return;
		}

		/* if no OSGi configuration, just return */
		if (!jeusWebDD.isSetOsgi())
			return;

		/* create OSGi support object */
		OsgiType osgiType = jeusWebDD.getOsgi();
		String initialBundlesDirectoryLocation = osgiType.getInitialBundlesDirectoryLocation();
		if (initialBundlesDirectoryLocation == null) {
			initialBundlesDirectoryLocation = "/WEB-INF/osgi";
		}
		initialBundlesDirectoryLocation = getRealPathInternal(initialBundlesDirectoryLocation, true, null);

		List<Map.Entry<String, String>> delegateBundles = new ArrayList<Map.Entry<String, String>>();
		if (osgiType.isSetClassLoadingDelegation()) {
			for (ApplicationBundleType applicationBundle : osgiType.getClassLoadingDelegation()
					.getApplicationBundle()) {
				delegateBundles.add(new AbstractMap.SimpleEntry<String, String>(applicationBundle
						.getBundleSymbolicName(), applicationBundle.getVersion()));
			}
		}

		oSGiApplicationSupport = new OSGiApplicationSupport(osgiType.getFrameworkName(),
				osgiType.getInstallInitialBundles(), initialBundlesDirectoryLocation,
				osgiType.getDefaultStartLevel(), osgiType.getFailOnError(), delegateBundles);
		/* configure OSGi support work */
		oSGiApplicationSupport.prepare();
	}

	public OSGiApplicationInfo getOSGiApplicationInfo() {
		if (oSGiApplicationSupport != null) {
			return oSGiApplicationSupport.getOSGiApplicationInfo();
		}

		return null;
	}

	/**
	 * Sides of contextLock, which is separate from the access synchronizer used for reload and
	 * termination.
	 */
	public ReentrantReadWriteLock.ReadLock getReadLock() {
		return contextLock.readLock();
	}

	public ReentrantReadWriteLock.WriteLock getWriteLock() {
		return contextLock.writeLock();
	}

	public void addSessionId(String sessionId) {

		sessionIdSet.add(sessionId);
	}

	public void removeSessionId(String sessionId) {

		sessionIdSet.remove(sessionId);
	}

	public boolean hasSessionId(String sessionId) {

		return sessionIdSet.contains(sessionId);
	}

	public CookieHeader getCookieHeader() {
		return cookieHeader;
	}

	/**
	 * Registers this context under an extra path on the host and adds an executor rule for that
	 * path using the caller executor.
	 */
	public void addNodeJavaContext(String path) {
		Rule rule = new Rule(path);
		virtualHost.getContextManager().addContext(path, this);
		virtualHost.getContainerManager()
				.addExecutorRule(rule, ExecutorManager.CALLER_EXECUTOR, virtualHost.isSystem());
	}

	public Pipeline getPipeline() {
		return pipeline;
	}
}
