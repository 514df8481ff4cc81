package jeus.servlet.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.InstanceAlreadyExistsException;
import javax.servlet.GenericServlet;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.jsp.JspFactory;

import jeus.deploy.deployer.description.GracefulRedeploymentInformation;
import jeus.deploy.io.WebDeploymentDescriptorFile;
import jeus.management.j2ee.DeploymentContext;
import jeus.management.j2ee.J2EEManagedObject;
import jeus.management.j2ee.servlet.SessionContainerMo;
import jeus.management.j2ee.servlet.SessionRouterMo;
import jeus.security.base.Policy;
import jeus.security.base.SecurityCommonService;
import jeus.server.Server;
import jeus.server.classloader.RootClassLoaderHelper;
import jeus.server.config.Observer;
import jeus.server.config.ObserverFactory;
import jeus.server.service.internal.ConfigurationManagerAgentService;
import jeus.servlet.ServletLoggers;
import jeus.servlet.connection.Connector;
import jeus.servlet.connection.ConnectorFactory;
import jeus.servlet.connection.ListenerFactory;
import jeus.servlet.connection.TmaxConnector;
import jeus.servlet.connection.WebAdaptor;
import jeus.servlet.deployment.ConfigUtil;
import jeus.servlet.deployment.StartingException;
import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.deployment.descriptor.ContextDescriptor;
import jeus.servlet.deployment.descriptor.DescriptorException;
import jeus.servlet.deployment.descriptor.WebAppDescriptor;
import jeus.servlet.deployment.descriptor.WebCommonDescriptor;
import jeus.servlet.deployment.descriptor.WebXmlJaxbHelper;
import jeus.servlet.engine.ContainerException;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.ServletWrapper;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.VirtualHost;
import jeus.servlet.engine.WebContainer;
import jeus.servlet.engine.config.Ajp13ListenerTypeModifyObserver;
import jeus.servlet.engine.config.CommonWebListenerTypeModifyObserver;
import jeus.servlet.engine.config.HttpListenerTypeModifyObserver;
import jeus.servlet.engine.config.TcpListenerTypeModifyObserver;
import jeus.servlet.engine.config.TmaxConnectorTypeModifyObserver;
import jeus.servlet.engine.config.VirtualHostTypeListHandler;
import jeus.servlet.engine.config.VirtualHostTypeModifyObserver;
import jeus.servlet.engine.config.WebConnectionsTypeListHandler;
import jeus.servlet.engine.config.WebEngineAccessLogTypeModifyHandler;
import jeus.servlet.engine.config.WebEngineTypeModifyHandler;
import jeus.servlet.engine.config.WebtobConnectorTypeModifyObserver;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.descriptor.ContainerMonitorDescriptor;
import jeus.servlet.engine.descriptor.ResponseHeaderDescriptor;
import jeus.servlet.engine.descriptor.VirtualHostDescriptor;
import jeus.servlet.engine.descriptor.WebContainerDescriptor;
import jeus.servlet.executor.ExecutorManager;
import jeus.servlet.executor.Rule;
import jeus.servlet.jsp.JarScannerImpl;
import jeus.servlet.jsp.JspServletWrapper;
import jeus.servlet.loader.ClassLoaderManager;
import jeus.servlet.logger.AccessLogger;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.management.WebEngineMoInternal;
import jeus.servlet.property.ContainerProperties;
import jeus.servlet.servlets.SuspendServlet;
import jeus.servlet.servlets.UnavailableServlet;
import jeus.servlet.session.stickyrouter.JKStickyRouter;
import jeus.servlet.threadpool.ThreadPoolFactory;
import jeus.servlet.valve.Pipeline;
import jeus.sessionmanager.servlet.spi.factory.WebSessionManagerFactory;
import jeus.sessionmanager.servlet.spi.monitoring.SessionManagerMonitoring;
import jeus.sessionmanager.stickyrouter.StickyRouter;
import jeus.util.HostInfo;
import jeus.util.LeftTime;
import jeus.util.StringUtil;
import jeus.util.collections.CopyOnWriteHashMap;
import jeus.util.io.IOUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_Session4;
import jeus.util.server.DomainContext;
import jeus.util.server.JeusEnvironment;
import jeus.util.server.ServerContext;
import jeus.xml.binding.j2ee.WebAppType;
import jeus.xml.binding.jeusDD.SessionConfigType;

import org.apache.jasper.runtime.JspFactoryImpl;

public final class WebContainerManager {
  private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine");
  protected static final JeusLogger shutdownLogger = (JeusLogger) JeusLogger
      .getLogger("jeus.servlet.engine.shutdown");
  private static final String ADMIN_CONTEXT_PATHS_PROPERTY_FILE = "META-INF/admincontextpaths.properties";

  public static final String UNDEPLOY_CANDIDATE = "jeus.deploy.graceful-redeploy.undeploy-candidate";

  private static final String NULL_CHARACTER = String.valueOf('\u0000');

  private static final String FORWARDED_HEADER_NAME = "Forwarded";
  private static final String X_FORWARDED_FOR_HEADER_NAME = "X-Forwarded-For";

  private final WebContainerDescriptor webContainerDescriptor;
  private WebContainerMonitor containerMonitor;
  private WebAppDescriptor commonWebAppDesc;
  private AccessLogger accessLogger;
  private GenericServlet suspendServlet;
  private GenericServlet unavailableServlet;

  protected ClassLoaderManager classLoaderManager;

  private final String domainName;
  private final String serverName;
  private final String sessionRoutingName;
  private final String defaultHttpVersion;

  private final byte[] _100ContinueByteArray;

  private final boolean isAdminServer;
  private final AtomicBoolean adminHttpListenerStarted = new AtomicBoolean();
  private final String baseServerListenerName;
  public static String ENGINE_NAME;

  private final String localHostName;
  private final String servletConfigDir;

  private final String domainWebCommonPath;

  private final String serverWebCommonPath;

  private WebEngineMoInternal webEngineMo;

  // before start(), should not be null
  private VirtualHost defaultVirtualHost;
  private VirtualHost systemVirtualHost;

  private final Map<String, VirtualHost> managedVirtualHosts =
      new CopyOnWriteHashMap<>();

  private final Map<String, VirtualHost> hostNameToVirtualHostMap = new CopyOnWriteHashMap<>();

  private final Object contextPathManagementLock = new Object();

  private final Map<String, Set<String>> virtualHostNameToContextPathsMap = new HashMap<>();

  private final Map<String, String> contextNameToPathMap = new HashMap<>();

  private final Map<String, List<String>> contextNameToVirtualHostNamesMap = new HashMap<>();

  private final Map<String, ExecutorManager> executorManagerMap = new HashMap<>();

  private final Map<String, ThreadPoolManager[]> threadPoolManagerMap =
      new ConcurrentHashMap<>();

  private static final int MAKE_THREADDUMP_BOUNDARY_SIZE =
      Integer.getInteger("jeus.servlet.makeThreadDumpBoundarySize", 0);

  private static final int MAKE_THREADDUMP_MONITORING_INTERVAL =
      Integer.getInteger("jeus.servlet.makeThreadDumpMonitoringInterval", 0);

  private boolean checkJspWrapper;
  private volatile int currentUsedFlag = 1;
  private final int maxJspLoaderCount;
  private Hashtable<String, J2EEManagedObject> sessionManagedObjectMap =
      new Hashtable<>();

  private Map<String, Connector> connectors;
  private Map<String, WebAdaptor> listeners;
  private Map<String, String> jspConfig;

  private final String serializedCustomHeaders;
  private final Map<String, List<String>> customHeaderList;
  private final Map<String, List<String>> customHeaderListWithLowerCaseKey;

  // for unregister observers
  private final Collection<Observer> observers = new ArrayList<>();

  private final Set<String> adminContextPaths = new CopyOnWriteArraySet<>();

  private final Object sessionMBeanLock = new Object();

  private StickyRouter stickyRouter;

  public WebContainerManager(WebContainerDescriptor descriptor) {
    // for test
    ENGINE_NAME = "test";
    maxJspLoaderCount = 0;
    isAdminServer = false;
    localHostName = "testhost";
    domainName = "testdomain";
    serverName = "testserver";
    sessionRoutingName = domainName + "/" + serverName;
    stickyRouter = new JKStickyRouter(sessionRoutingName, descriptor.getSessionRoutingRule());
    baseServerListenerName ="base";
    serverWebCommonPath = null;
    domainWebCommonPath = null;
    servletConfigDir = null;
    _100ContinueByteArray = null;
    serializedCustomHeaders = null;
    customHeaderList = Collections.emptyMap();
    customHeaderListWithLowerCaseKey = null;
    defaultHttpVersion = "HTTP/1.1";
    webContainerDescriptor = descriptor;// for test, do not call start()
    defaultVirtualHost = new VirtualHost(this, webContainerDescriptor.getDefaultVirtualHostDescriptor());
    systemVirtualHost = new VirtualHost(this, webContainerDescriptor.getSystemVirtualHostDescriptor());
  }

  public WebContainerManager(List<String> args, WebContainerDescriptor descriptor) throws IOException {
    ENGINE_NAME = args.get(0);
    baseServerListenerName = args.get(1);

    webContainerDescriptor = descriptor;

    DomainContext domainContext = JeusEnvironment.currentDomain();
    domainName = domainContext.getName();
    ServerContext serverContext = JeusEnvironment.currentServerContext();

    isAdminServer = serverContext.isAdminServer();
    serverName = serverContext.getServerName();
    localHostName = serverContext.getLocalHostName();
    sessionRoutingName = domainName + "/" + serverName;
    stickyRouter = new JKStickyRouter(sessionRoutingName, descriptor.getSessionRoutingRule());

    servletConfigDir = domainContext.getServletDirPath();
    domainWebCommonPath = servletConfigDir + File.separator + "webcommon.xml";
    serverWebCommonPath = servletConfigDir + File.separator + serverName + File.separator + "webcommon.xml";

    ResponseHeaderDescriptor rhDesc = webContainerDescriptor.getResponseHeaderDescriptor();

    Map<String, List<String>> customHeaders = rhDesc.getCustomHeaders();
    if (customHeaders.isEmpty()) {
      serializedCustomHeaders = null;
    } else {
      StringBuilder sb = new StringBuilder();
      for (Map.Entry<String, List<String>> entry : customHeaders.entrySet()) {
        for (String value : entry.getValue()) {
          sb.append(entry.getKey()).append(": ").append(value).append("\r\n");
        }
      }

      String hdrs = sb.toString();
      if (hdrs.length() > 0) {
        serializedCustomHeaders = hdrs;
      } else {
        serializedCustomHeaders = null;
      }
    }
    customHeaderList = customHeaders;
    customHeaderListWithLowerCaseKey = new HashMap<>();
    for (Map.Entry<String, List<String>> entry : customHeaders.entrySet())
      customHeaderListWithLowerCaseKey.put(StringUtil.toLowerCase(entry.getKey()), entry.getValue());

    ContainerProperties containerProperties = descriptor.getContainerProperties();
    maxJspLoaderCount = containerProperties.MAX_JSPCOUNT.value;

    InputStream resource = getClass().getClassLoader().getResourceAsStream(ADMIN_CONTEXT_PATHS_PROPERTY_FILE);
    try {
      Properties properties = new Properties();
      properties.load(resource);

      String contextPaths;
      if (isAdminServer) {
        contextPaths = (String)properties.get("domain-admin-server-reserved-context-paths");
      } else {
        contextPaths = (String)properties.get("managed-server-reserved-context-paths");
      }

      StringTokenizer tokenizer = new StringTokenizer(contextPaths, ",");
      while (tokenizer.hasMoreTokens()) {
        String contextPath = tokenizer.nextToken().trim();
        if (!contextPath.equals("/") && contextPath.endsWith("/")) {
          contextPath = contextPath.substring(0, contextPath.length() - 1);
        }
        adminContextPaths.add(contextPath);
      }
    } finally {
      IOUtil.closeSilently(resource);
    }

    WebContainer instance = WebContainer.getInstance();
    instance.setPipeline(webContainerDescriptor.getPipeline());
    instance.initPipeline();
    defaultHttpVersion = instance.getDefaultHttpVersion();

    _100ContinueByteArray = instance.get_100ContinueByteArray();
  }

  protected void initJSP() throws ContainerException {
    Map<String, String> jspconf = webContainerDescriptor.getJspConfig();
    if (jspconf == null) {
      jspconf = new HashMap<>();
    } else
      jspconf = new HashMap<>(jspconf);
    String jspwork = jspconf.get("jeus.servlet.jsp.JspWorkDir");
    if (jspwork != null) {
      if (!jspwork.endsWith(File.separator))
        jspwork += File.separator;
      jspconf.put("jeus.servlet.jsp.JspWorkDir", jspwork);
    }

    String outputdir = jspconf.get("jeus.servlet.jsp.CompileOutputDir");
    if (outputdir != null) {
      if (!outputdir.endsWith(File.separator))
        outputdir += File.separator;
      jspconf.put("jeus.servlet.jsp.CompileOutputDir", outputdir);
    }

    String encoding = webContainerDescriptor.getDefaultResponseEncoding();
    if (encoding != null) {
      jspconf.put("jeus.servlet.jsp.DefaultResponseEncoding", encoding);
    }

    encoding = webContainerDescriptor.getForcedResponseEncoding();
    if (encoding != null) {
      jspconf.put("jeus.servlet.jsp.ForcedResponseEncoding", encoding);
    }

    jspConfig = jspconf;

    String s = "This is modified jasper.";
    JspFactory.setDefaultFactory(new JspFactoryImpl());
    String jspPackageName = getJspPackageName();

    if (System.getSecurityManager() != null) {
      PrivilegedAction dp = new SetPropertyAction(jspPackageName);
      AccessController.doPrivileged(dp);
    } else {
      JarScannerImpl.setJasperSystemProperties(jspPackageName);
    }
  }

  public String getConfigDir() {
    return servletConfigDir;
  }

  /**
   *
   * @return jsp package name
   */
  public String getJspPackageName() {
    String jspPackageName;
    if (getContainerProperties().JSP_NO_PACKAGE_PREFIX.value.booleanValue()) {
      jspPackageName = "";
    } else {
      jspPackageName = "jeus_jspwork";
    }
    return jspPackageName;
  }

  /**
   * @return domain name
   */
  public String getDomainName() {
    return domainName;
  }

  /**
   * @return engine name
   */
  public String getEngineName() {
    return ENGINE_NAME;
  }

  /**
   * @param hostName String
   * @param managedVirtualHost VirtualHost
   */
  public void addVirtualHostToHostNameMap(String hostName,
      VirtualHost managedVirtualHost) {
    if (!this.hostNameToVirtualHostMap.containsKey(hostName)) {
      this.hostNameToVirtualHostMap.put(hostName, managedVirtualHost);
    }
  }

  /**
   * @param hostName String
   */
  public void removeVirtualHostFromHostNameMap(String hostName) {
    this.hostNameToVirtualHostMap.remove(hostName);
  }

  /**
   * @return local host name
   */
  public String getLocalHostName() {
    return localHostName;
  }

  /**
   * @return Pipeline
   */
  public Pipeline getPipeline() {
    return WebContainer.getInstance().getPipeline();
  }


  /**
   * Sets the jasper system properties in a privileged block.
   */
  class SetPropertyAction implements PrivilegedAction {
    private final String jspPackageName;

    public SetPropertyAction(String jspPackageName) {
      this.jspPackageName = jspPackageName;
    }

    /**
     * @return null
     */
    public Object run() {
      JarScannerImpl.setJasperSystemProperties(jspPackageName);
      return null;
    }
  }

  /**
   * @param period long
   * @param monId int
   */
  public void setMonitoringPeriod(long period, int monId) {
    ContainerMonitorDescriptor monitorDescriptor = webContainerDescriptor.getContainerMonitorDescriptor();
    switch (monId) {
      case 0:
        monitorDescriptor.setThreadPoolCheckPeriod(period);
        break;
      case 2:
        monitorDescriptor.setSessionCheckPeriod(period);
        break;
      case 3:
        monitorDescriptor.setContextReloadCheckPeriod(period);
        break;
      default:
        return;
    }

    if (containerMonitor != null)
      containerMonitor.startMonitor();
  }

  /**
   * @param monId int
   * @return long
   */
  public long getMonitoringPeriod(int monId) {
    ContainerMonitorDescriptor monitorDescriptor = webContainerDescriptor.getContainerMonitorDescriptor();
    switch (monId) {
      case 0:
        return monitorDescriptor.getThreadPoolCheckPeriod();
      case 2:
        return monitorDescriptor.getSessionCheckPeriod();
      case 3:
        return monitorDescriptor.getServletReloadCheckPeriod();
      default:
        return -1;
    }
  }

  /**
   * @param managerType WebSessionManagerFactory.SessionManagerType
   * @param manager SessionManagerMonitoring
   * @param scope String
   * @param context Context
   */
  public void registerSessionManagerMBean(WebSessionManagerFactory.SessionManagerType managerType,
      SessionManagerMonitoring manager, String scope, Context context) {
    if (manager == null || webEngineMo == null)
      return;

    if (scope == null) {
      scope = ENGINE_NAME;
    }
    SessionManagerAdaptor adaptor = new SessionManagerAdaptor(manager, scope, context);

    synchronized (sessionMBeanLock) {
      if (sessionManagedObjectMap.get(scope) == null) {
        try {
          J2EEManagedObject sessionManagedObject;
          if (managerType == WebSessionManagerFactory.SessionManagerType.STAND_ALONE) {
            sessionManagedObject = SessionContainerMo.createMBean(scope, webEngineMo.getObjectName(), adaptor);
          } else {
            sessionManagedObject = SessionRouterMo.createMBean(scope, webEngineMo.getObjectName(), adaptor);
          }
          sessionManagedObjectMap.put(scope, sessionManagedObject);
        } catch (InstanceAlreadyExistsException e) {
          if (logger.isLoggable(JeusMessage_Session4._47804_LEVEL)) {
            logger.log(JeusMessage_Session4._47804_LEVEL, JeusMessage_Session4._47804,
                new String[]{manager.toString(), scope}, e);
          }
        }
      }
    }
  }

  /**
   * @param manager SessionManagerMonitoring
   * @param scope String
   */
  public void unRegisterSessionManagerMBean(SessionManagerMonitoring manager, String scope) {

    if (manager == null || webEngineMo == null) {
      return;
    }

    if (scope == null) {
      scope = ENGINE_NAME;
    }

    synchronized (sessionMBeanLock) {
      J2EEManagedObject sessionManagedObject = sessionManagedObjectMap.remove(scope);
      if (sessionManagedObject != null) {
        sessionManagedObject.destroyMBean();
      }
    }
  }

  public ClassLoaderManager getClassLoaderManager() {
    return classLoaderManager;
  }

  public Servlet getSuspendServlet() {
    return suspendServlet;
  }

  public Servlet getUnavailableServlet() {
    return unavailableServlet;
  }

  public Map<String, Connector> getConnectors() {
    return connectors;
  }

  public Map<String, WebAdaptor> getListeners() {
    return listeners;
  }

  public StickyRouter getStickyRouter() {
    return stickyRouter;
  }

  public WebContainerDescriptor getWebContainerDescriptor() {
    return webContainerDescriptor;
  }

  public void startContainer() throws ContainerException {
    classLoaderManager = new ClassLoaderManager(RootClassLoaderHelper.loader);
    try {
      suspendServlet = new SuspendServlet();
      suspendServlet.init();
    } catch (ServletException e) {
      //not throw exception
    }

    try {
      unavailableServlet = new UnavailableServlet();
      unavailableServlet.init();
    } catch (ServletException e) {
      //not throw exception
    }

    registerMBean();

    try {
      accessLogger = ConfigUtil.configureAccessLog(webContainerDescriptor.getAccessLogType(), null);
    } catch (Throwable t) {
      if (logger.isLoggable(JeusMessage_WebContainer0._1000_LEVEL)) {
        logger.log(JeusMessage_WebContainer0._1000_LEVEL, JeusMessage_WebContainer0._1000, t);
      }
    }

    initJSP();
    readWebCommonByXML();

    defaultVirtualHost = new VirtualHost(this, webContainerDescriptor.getDefaultVirtualHostDescriptor());
    defaultVirtualHost.initPipeline();

    systemVirtualHost = new VirtualHost(this, webContainerDescriptor.getSystemVirtualHostDescriptor());
    systemVirtualHost.initPipeline();

    for (VirtualHostDescriptor vhDesc : webContainerDescriptor.getVirtualHostDescriptors().values()) {
      addVirtualHost(vhDesc);
    }

    createConnectors();
    createListeners();

    if (MAKE_THREADDUMP_BOUNDARY_SIZE > 0 && MAKE_THREADDUMP_MONITORING_INTERVAL != 0) {
      // Overwrite threadPoolCheckPeriod with MAKE_THREADDUMP_MONITORING_INTERVAL
      ContainerMonitorDescriptor newDescriptor = webContainerDescriptor.getContainerMonitorDescriptor();
      newDescriptor.setThreadPoolCheckPeriod(MAKE_THREADDUMP_MONITORING_INTERVAL);
      containerMonitor = new WebContainerMonitor(this, newDescriptor, classLoaderManager);
    } else {
      containerMonitor = new WebContainerMonitor(this, webContainerDescriptor.getContainerMonitorDescriptor(), classLoaderManager);
    }
    containerMonitor.startMonitor();

    createConfigurationObservers();

    if (logger.isLoggable(JeusMessage_WebContainer0._1030_LEVEL)) {
      logger.log(JeusMessage_WebContainer0._1030_LEVEL, JeusMessage_WebContainer0._1030);
    }
  }

  private void createConfigurationObservers() {
    observers.add(ObserverFactory.getObserver(new WebEngineTypeModifyHandler()));
    observers.add(ObserverFactory.getObserver(new WebEngineAccessLogTypeModifyHandler()));
    observers.add(ObserverFactory.getObserver(new WebConnectionsTypeListHandler()));
    observers.add(ObserverFactory.getObserver(new VirtualHostTypeListHandler()));

    for (String virtualHostName : webContainerDescriptor.getVirtualHostDescriptors().keySet()) {
      observers.add(new VirtualHostTypeModifyObserver(virtualHostName));
    }

    for (Map.Entry<String, ConnectionDescriptor> entry : webContainerDescriptor.getConnectionDescriptor().entrySet()) {
      String name = entry.getKey();
      String type = entry.getValue().getListenerType();
      if ("HttpListener".equals(type)) {
        observers.add(new HttpListenerTypeModifyObserver(name));
      } else if ("WebtobConnector".equals(type)) {
        observers.add(new WebtobConnectorTypeModifyObserver(name));
      } else if ("Ajp13Listener".equals(type)) {
        observers.add(new Ajp13ListenerTypeModifyObserver(name));
      } else if ("TcpListener".equals(type)) {
        observers.add(new TcpListenerTypeModifyObserver(name));
      } else if ("TmaxConnector".equals(type)) {
        observers.add(new TmaxConnectorTypeModifyObserver(name));
      }
    }

    for (Observer observer : observers) {
      ConfigurationManagerAgentService.addDomainListener(observer);
    }
  }

  /**
   * @param descriptor VirtualHostDescriptor
   * @throws jeus.servlet.engine.ContainerException wrapper exception for any exception
   */
  public void addVirtualHost(VirtualHostDescriptor descriptor) throws ContainerException {
    VirtualHost newVirtualHost = new VirtualHost(this, descriptor);
    newVirtualHost.initPipeline();

    if (managedVirtualHosts.containsKey(newVirtualHost.getName())) {
      throw new ContainerException(JeusMessage_WebContainer0._1344, newVirtualHost.getName());
    }

    for (String hostNameAndPort : descriptor.getHostNameAndPortList()) {
      if (hostNameToVirtualHostMap.containsKey(hostNameAndPort))
        throw new ContainerException(JeusMessage_WebContainer0._1342, hostNameAndPort);
    }

    managedVirtualHosts.put(newVirtualHost.getName(), newVirtualHost);
    for (String hostNameAndPort : descriptor.getHostNameAndPortList()) {
      hostNameToVirtualHostMap.put(hostNameAndPort, newVirtualHost);
    }
  }

  public void removeVirtualHost(String name, List<String> hostNameList) {
    for (String hostName : hostNameList) {
      hostNameToVirtualHostMap.remove(hostName);
    }

    VirtualHost virtualHost = managedVirtualHosts.remove(name);
    virtualHost.destroy();
  }

  public void shutdown() {
    destroyConfigurationObservers();

    if (connectors != null) {
      for (Connector connector : connectors.values()) {
        connector.unregisterMBean();
      }
    }

    if (webEngineMo != null) {
      try {
        webEngineMo.destroyMBean();
      } catch (Exception e) {
        // ignore
      }
    }

    try {
      if (containerMonitor != null) {
        containerMonitor.stopMonitor();
      }
      if (accessLogger != null) {
        accessLogger.close();
      }

      for (VirtualHost virtualHost : managedVirtualHosts.values()) {
        virtualHost.destroy();
      }

      if (defaultVirtualHost != null) {
        defaultVirtualHost.destroy();
      }

      if (systemVirtualHost != null) {
        systemVirtualHost.destroy();
      }
    } catch (Throwable t) {
      if (logger.isLoggable(JeusMessage_WebContainer0._1038_LEVEL)) {
        logger.log(JeusMessage_WebContainer0._1038_LEVEL, JeusMessage_WebContainer0._1038, t);
      }
    }

    if (logger.isLoggable(JeusMessage_WebContainer0._1031_LEVEL)) {
      logger.log(JeusMessage_WebContainer0._1031_LEVEL, JeusMessage_WebContainer0._1031);
    }
  }

  private void destroyConfigurationObservers() {
    synchronized (observers) {
      for (Observer observer : observers) {
        ConfigurationManagerAgentService.removeDomainListener(observer);
      }
    }
  }


  /**
   * @param targetString String
   * @return List
   * @throws jeus.servlet.deployment.StartingException wrapper exception for any exception
   */
  public List<VirtualHostDescriptor> getTargetVirtualHostDescritors(String targetString)
      throws StartingException {
    List<VirtualHostDescriptor> virtualHostDescriptors = new ArrayList<>();
    if (targetString == null || targetString.isEmpty()) {
      virtualHostDescriptors.add(defaultVirtualHost.getDescriptor());
      return virtualHostDescriptors;
    }

    if ("SYSTEM_HOST".equals(targetString)) {
      virtualHostDescriptors.add(systemVirtualHost.getDescriptor());
      return virtualHostDescriptors;
    }

    StringTokenizer stk = new StringTokenizer(targetString, ",");
    while (stk.hasMoreTokens()) {
      String virtualHostName = stk.nextToken();
      VirtualHost virtualHost = managedVirtualHosts.get(virtualHostName);
      if (virtualHost == null) {
        throw new StartingException(JeusMessage_WebContainer0._1341, virtualHostName);
      }
      virtualHostDescriptors.add(virtualHost.getDescriptor());
    }

    return virtualHostDescriptors;
  }

  /**
   * deploy context.<br>
   * registers the context path on the target virtual hosts and then creates the context.
   *
   * @param ctxDesc
   *            context descriptor object
   * @param appPolicy policy
   * @param classloader
   *            engine class loader
   * @param webModuleDeployer
   *            deployer for deploy
   * @exception StartingException
   *                starting container error
   */
  public void deployContext(ContextDescriptor ctxDesc, Policy appPolicy, ClassLoader classloader,
      WebModuleDeployer webModuleDeployer) throws StartingException {
    List<VirtualHost> deployCandidates = new ArrayList<>();
    List<String> deployCandidateNames = new ArrayList<>();

    boolean isSystemApp = webModuleDeployer.getApplicationDeploymentDescription().isSystemApp();
    boolean wantToDeploySystemHost =
        webModuleDeployer.getApplicationDeploymentDescription().wantToDeploySystemHost();
    if (isSystemApp || wantToDeploySystemHost) {
      deployCandidates.add(systemVirtualHost);
      deployCandidateNames.add(systemVirtualHost.getName());
    } else {
      String targetString = webModuleDeployer.getApplicationDeploymentDescription().getVirtualHostName();
      if (targetString == null || targetString.isEmpty()) {
        deployCandidates.add(defaultVirtualHost);
        deployCandidateNames.add(defaultVirtualHost.getName());
      } else {
        List<String> targetVirtualHostNameList = new ArrayList<>();
        StringTokenizer stk = new StringTokenizer(targetString, ",");
        while (stk.hasMoreTokens()) {
          String virtualHost = stk.nextToken();
          targetVirtualHostNameList.add(virtualHost);
        }

        for (String virtualHostName : targetVirtualHostNameList) {
          if (!managedVirtualHosts.containsKey(virtualHostName)) {
            // virtual host name is not registered
            throw new StartingException(JeusMessage_WebContainer0._1341, virtualHostName);
          } else {
            deployCandidates.add(managedVirtualHosts.get(virtualHostName));
            deployCandidateNames.add(virtualHostName);
          }
        }
      }
    }

    String targetContextPath = ctxDesc.getContextPath();
    synchronized (contextPathManagementLock) {
      for (VirtualHost virtualHost : deployCandidates) {
        if (virtualHostNameToContextPathsMap.containsKey(virtualHost.getName())) {
          Set<String> contextPaths = virtualHostNameToContextPathsMap.get(virtualHost.getName());
          if (contextPaths.contains(targetContextPath)) {
            throw new StartingException(JeusMessageBundles.getMessage(
                JeusMessage_WebContainer0._1343, new Object[]{virtualHost.getName(), targetContextPath}));
          }
        }
      }

      for (VirtualHost virtualHost : deployCandidates) {
        Set<String> contextPaths;
        if (virtualHostNameToContextPathsMap.containsKey(virtualHost.getName())) {
          contextPaths = virtualHostNameToContextPathsMap.get(virtualHost.getName());
        } else {
          contextPaths = new HashSet<>();
          virtualHostNameToContextPathsMap.put(virtualHost.getName(), contextPaths);
        }
        contextPaths.add(targetContextPath);
      }

      contextNameToPathMap.put(ctxDesc.getContextName(), ctxDesc.getContextPath());
      contextNameToVirtualHostNamesMap.put(ctxDesc.getContextName(), deployCandidateNames);
    }

    try {
      createAndAddContext(deployCandidates, ctxDesc, appPolicy, classloader, webModuleDeployer);
    } catch (Throwable th) {
      synchronized (contextPathManagementLock) {
        for (VirtualHost virtualHost : deployCandidates) {
          removeContextPathInfoFromMap(ctxDesc.getContextPath(), virtualHost.getName());
        }
        contextNameToVirtualHostNamesMap.remove(ctxDesc.getContextName());
        contextNameToPathMap.remove(ctxDesc.getContextName());
      }

      if (th instanceof StartingException) {
        throw (StartingException)th;
      } else {
        throw new StartingException(th);
      }
    }
  }

  /**
   * create and add context
   * @param deployCandidates List
   * @param ctxDesc ContextDescriptor
   * @param appPolicy Policy
   * @param classloader ClassLoader
   * @param webModuleDeployer WebModuleDeployer
   * @return the deployed context
   * @throws jeus.servlet.deployment.StartingException wrapper exception for any exception
   */
  private Context createAndAddContext(List<VirtualHost> deployCandidates,
      ContextDescriptor ctxDesc, Policy appPolicy, ClassLoader classloader,
      WebModuleDeployer webModuleDeployer) throws StartingException {
    String targetContextPath = ctxDesc.getContextPath();
    VirtualHost virtualHost = deployCandidates.get(0);
    Context context = null;
    SecurityCommonService.loginCodeSubjectWithRuntimeException();
    try {
      context = virtualHost.deployContext(webEngineMo, ctxDesc, appPolicy, classloader, webModuleDeployer);
      if (deployCandidates.size() > 1) {
        for (int i = 1; i < deployCandidates.size(); i++) {
          virtualHost = deployCandidates.get(i);
          GracefulRedeploymentInformation gracefulRedeploymentInformation =
              webModuleDeployer.getGracefulRedeploymentInformation();
          boolean gracefulRedeploymentSupported = gracefulRedeploymentInformation != null
              && gracefulRedeploymentInformation.isGracefulRedeploymentSupported();
          virtualHost.addContext(targetContextPath, context);
        }
      }
      /* Start [none-specification] Node.js support */
      String path = context.getContextPath();
      Rule rule = new Rule(path);

      boolean isSystemApp = virtualHost.isSystem();
      if (ctxDesc.isNodeJavaContext()) {
        /*
         * use caller thread as executor.
         */
        addExecutorRule(rule, ExecutorManager.CALLER_EXECUTOR, isSystemApp);
      } else {
        addExecutorRule(rule, null /* default executor */, isSystemApp);
      }
      /* End [none-specification] Node.js support */

    } catch (Throwable th) {
      if (context != null) {
        virtualHost.undeployContext(targetContextPath, context.getMappedApplicationIndex(), 0);
      }

      if (th instanceof StartingException) {
        throw (StartingException)th;
      } else {
        throw new StartingException(th);
      }
    } finally {
      SecurityCommonService.logoutWithRuntimeException();
    }

    DeploymentContext deploymentContext = DeploymentContext.currentContext();
    if (!deploymentContext.isGracefulRedeploymentProgressing()) {
      if (logger.isLoggable(JeusMessage_WebContainer0._1032_LEVEL)) {
        logger.log(JeusMessage_WebContainer0._1032_LEVEL, JeusMessage_WebContainer0._1032, ctxDesc.getContextName(),
            ctxDesc.printDescriptor(virtualHost.getName(), context.getWebAppDesc(),
                context.getWebModuleDeployer()));
      }
    }

    return context;
  }

  /**
   * A method invoked to redeploy a context gracefully.
   *
   * @param ctxDesc the new context descriptor.
   * @param appPolicy the new application policy.
   * @param classloader the new engine class loader.
   * @param webModuleDeployer the new web module deployer.
   * @throws StartingException wrapper exception for any exception.
   */
  public void redeployContextGracefully(ContextDescriptor ctxDesc, Policy appPolicy,
      ClassLoader classloader, WebModuleDeployer webModuleDeployer) throws StartingException {
    List<String> targetVirtualHostNameList;
    synchronized (contextPathManagementLock) {
      targetVirtualHostNameList = contextNameToVirtualHostNamesMap.get(ctxDesc.getContextName());
    }

    List<VirtualHost> deployCandidates = new ArrayList<>();
    for (String targetVirtualHostName : targetVirtualHostNameList) {
      if (managedVirtualHosts.containsKey(targetVirtualHostName)) {
        deployCandidates.add(managedVirtualHosts.get(targetVirtualHostName));
      } else if (targetVirtualHostName.equals(defaultVirtualHost.getName())) {
        deployCandidates.add(defaultVirtualHost);
      } else if (targetVirtualHostName.equals(systemVirtualHost.getName())) {
        deployCandidates.add(systemVirtualHost);
      }
    }

    Context newContext = createAndAddContext(deployCandidates, ctxDesc, appPolicy, classloader, webModuleDeployer);

    Context oldContext = (Context) DeploymentContext.currentContext().removeContextData(UNDEPLOY_CANDIDATE);
    if (oldContext != null && oldContext.getDeployer().getEARDeployer() == null) {
      newContext.getWebModuleDeployer().prepareGracefulUndeployer(oldContext);
    }

    if (logger.isLoggable(JeusMessage_WebContainer0._1037_LEVEL)) {
      VirtualHost virtualHost = deployCandidates.get(0);
      logger.log(JeusMessage_WebContainer0._1037_LEVEL, JeusMessage_WebContainer0._1037, ctxDesc.getContextName(),
          ctxDesc.getContextName(),
          ctxDesc.printDescriptor(virtualHost.getName(), newContext.getWebAppDesc(), newContext.getWebModuleDeployer()));
    }
  }

  /**
   * undeploys the context with the given name from its virtual hosts.
   *
   * @param contextName
   *            context name
   * @param mappedApplicationIndex
   *            mappedApplicationIndex
   * @param gracefullTimeout
   * 			  gracefull undeploy timeout
   */
  public void undeployContext(String contextName, String mappedApplicationIndex, long gracefullTimeout) {
    List<String> targetVirtualHostNameList;
    String contextPath;
    synchronized (contextPathManagementLock) {
      targetVirtualHostNameList = contextNameToVirtualHostNamesMap.get(contextName);
      contextPath = contextNameToPathMap.get(contextName);
    }

    if (targetVirtualHostNameList == null) {
      return;
    }

    boolean removeMap = false;
    String targetVirtualHostName = targetVirtualHostNameList.get(0);
    boolean isSystemApp = false;
    // Undeploy context on the VirtualHost specified in targetVirtualHostList
    try {
      VirtualHost virtualHost = managedVirtualHosts.get(targetVirtualHostName);
      if (virtualHost == null) {
        if (defaultVirtualHost.getName().equals(targetVirtualHostName)) {
          virtualHost = defaultVirtualHost;
        }
        if (systemVirtualHost.getName().equals(targetVirtualHostName)) {
          virtualHost = systemVirtualHost;
          isSystemApp = true;
        }
      }

      Rule rule = new Rule(contextPath);
      removeExecutorRule(rule, isSystemApp);

      if (virtualHost != null) {
        removeMap = virtualHost.undeployContext(contextPath, mappedApplicationIndex, gracefullTimeout);
      }
    } catch (Throwable th) {
      if (logger.isLoggable(JeusMessage_WebContainer0._1503_LEVEL)) {
        logger.log(JeusMessage_WebContainer0._1503_LEVEL, JeusMessage_WebContainer0._1503, contextName, th);
      }
    } finally {
      if (removeMap) {
        synchronized (contextPathManagementLock) {
          removeContextPathInfoFromMap(contextPath, targetVirtualHostName);
          contextNameToVirtualHostNamesMap.remove(contextName);
          contextNameToPathMap.remove(contextName);
        }
      }
    }

    // Undeploy context on VirtualHosts where context is alias.
    for (int i = 1; i < targetVirtualHostNameList.size(); i++) {
      targetVirtualHostName = targetVirtualHostNameList.get(i);
      VirtualHost virtualHost = managedVirtualHosts.get(targetVirtualHostName);
      if (virtualHost == null) {
        if (defaultVirtualHost.getName().equals(targetVirtualHostName)) {
          virtualHost = defaultVirtualHost;
        }
        if (systemVirtualHost.getName().equals(targetVirtualHostName)) {
          virtualHost = systemVirtualHost;
        }
      }
      if (virtualHost != null) {
        virtualHost.removeContext(contextPath);
      }

      if (removeMap) {
        synchronized (contextPathManagementLock) {
          removeContextPathInfoFromMap(contextPath, targetVirtualHostName);
        }
      }
    }

    DeploymentContext deploymentContext = DeploymentContext.currentContext();
    if (deploymentContext.isNormalUndeployment()) {
      webEngineMo.removeWebModuleObjectName(contextName);
    }
  }

  /**
   * @param contextPath String
   * @param targetVirtualHostName String
   */
  private void removeContextPathInfoFromMap(String contextPath, String targetVirtualHostName) {
    Set<String> contextPaths = virtualHostNameToContextPathsMap.get(targetVirtualHostName);
    if (contextPaths != null) {
      contextPaths.remove(contextPath);
      if (contextPaths.isEmpty()) {
        virtualHostNameToContextPathsMap.remove(targetVirtualHostName);
      }
    }
  }

  private void registerMBean() {
    try {
      webEngineMo = (WebEngineMoInternal) WebEngineMoInternal.createMBean(ENGINE_NAME, Server.getObjectName(), this);
      webEngineMo.start();
    } catch (InstanceAlreadyExistsException e) {
      // ignore
    } catch (Exception e) {
      // ignore
    }
  }

  public ContainerProperties getContainerProperties() {
    return webContainerDescriptor.getContainerProperties();
  }

  private void createConnectors() throws ContainerException {
    connectors = ConnectorFactory.getConnectors(this, webContainerDescriptor);

    for (Connector connector : connectors.values()) {
      ConnectorFactory.initConnector(this, connector);
    }
  }

  private void createListeners() throws ContainerException {
    this.listeners = ListenerFactory.getListeners(this, webContainerDescriptor);
    createWebListenerThreadPools(listeners);
    if (isAdminServer && adminHttpListenerStarted.compareAndSet(false, true)) {
      WebAdaptor adminHttpListener = listeners.get("ADMIN-HTTP");
      assert adminHttpListener != null;
      try {
        adminHttpListener.start();
      } catch (ContainerException e) {
        adminHttpListenerStarted.set(false);
      }
    }
  }

  private void createWebListenerThreadPools(Map<String, WebAdaptor> webAdaptors) throws ContainerException {
    for (WebAdaptor webAdaptor : webAdaptors.values()) {
      ConnectionDescriptor connectionDescriptor = webAdaptor.getConnectionDescriptor();

      ThreadPoolManager threadPoolManager = ThreadPoolFactory.getListenerThreadPoolManager(this, connectionDescriptor);
      if (threadPoolManager != null) {
        threadPoolManager.createPool();
        threadPoolManager.registerMBean(webAdaptor.getWebListenerMoInternal());
        threadPoolManagerMap.put(webAdaptor.getId(), new ThreadPoolManager[]{threadPoolManager});

        //create executor manager for each web listener.
        executorManagerMap.put(webAdaptor.getId(), new ExecutorManager(threadPoolManager.getWebThreadPoolExecutor()));
      }
    }
  }

  public boolean isAdminHttpListenerStarted() {
    return adminHttpListenerStarted.get();
  }

  public void addAdminPurposeWebContext(String contextPath) {
    if (!contextPath.equals("/") && contextPath.endsWith("/")) {
      contextPath = contextPath.substring(0, contextPath.length() - 1);
    }

    if (isAdminServer && isAdminHttpListenerStarted() && !adminContextPaths.contains(contextPath)) {
      adminContextPaths.add(contextPath);
    }
  }

  public void removeAdminPurposeWebContext(String contextPath) {
    if (!contextPath.equals("/") && contextPath.endsWith("/")) {
      contextPath = contextPath.substring(0, contextPath.length() - 1);
    }

    if (isAdminServer && isAdminHttpListenerStarted() && adminContextPaths.contains(contextPath)) {
      adminContextPaths.remove(contextPath);
    }
  }

  public void startWebListeners() throws ContainerException {
    assert connectors != null;
    Iterator<Connector> connectorIterator = connectors.values().iterator();
    List<Connector> sortedConnectors = new ArrayList<>();
    List<TmaxConnector> tmaxConnectors = new ArrayList<>();
    while (connectorIterator.hasNext()) {
      Connector connector = connectorIterator.next();
      if (connector instanceof TmaxConnector) {
        tmaxConnectors.add((TmaxConnector) connector);
      } else {
        sortedConnectors.add(connector);
      }
    }
    Collections.sort(sortedConnectors);
    Collections.sort(tmaxConnectors);

    for (Connector connector : sortedConnectors) {
      connector.startConnector();
    }

    for (TmaxConnector tmaxConnector : tmaxConnectors) {
      tmaxConnector.startConnector();
    }

// sorted listeners
    Iterator<WebAdaptor> listenerIterator = listeners.values().iterator();
    List<WebAdaptor> sortedListeners = new ArrayList<>();
    while (listenerIterator.hasNext()) {
      WebAdaptor listener = listenerIterator.next();
      sortedListeners.add(listener);
    }
    Collections.sort(sortedListeners);

    for (WebAdaptor listener : sortedListeners) {
      if (isAdminServer && "ADMIN-HTTP".equals(listener.getId()))
        continue;
      listener.start();
    }

    if (logger.isLoggable(JeusMessage_WebContainer2._3413_LEVEL)) {
      logger.log(JeusMessage_WebContainer2._3413_LEVEL, JeusMessage_WebContainer2._3413);
    }
  }

  public void blockNewRequests() {
    for (Connector connector : connectors.values()) {
      if (shutdownLogger.isLoggable(JeusMessage_WebContainer2._3980_LEVEL)) {
        shutdownLogger.log(JeusMessage_WebContainer2._3980_LEVEL, JeusMessage_WebContainer2._3980, connector);
      }
      connector.destroy();
    }
  }

  public long stopWebListeners(long shutdownTimeout) {
    boolean forcible;
    boolean infiniteWait = false;
    forcible = shutdownTimeout == -2L;
    LeftTime shutdownLeftTime = null;
    if (shutdownTimeout == 0L) {
      infiniteWait = true;
    } else if (shutdownTimeout > 0) {
      shutdownLeftTime = new LeftTime(shutdownTimeout);
    }

    if (infiniteWait || shutdownLeftTime != null) {
      for (Connector connector : connectors.values()) {
        if (infiniteWait) {
          if (shutdownLogger.isLoggable(JeusMessage_WebContainer2._3979_LEVEL)) {
            shutdownLogger.log(JeusMessage_WebContainer2._3979_LEVEL, JeusMessage_WebContainer2._3979,
                connector, "waiting infintely");
          }
          connector.waitUntilWorkersDone(null);
        } else {
          if (shutdownLogger.isLoggable(JeusMessage_WebContainer2._3979_LEVEL)) {
            shutdownLogger.log(JeusMessage_WebContainer2._3979_LEVEL,
                JeusMessage_WebContainer2._3979, connector, "remained time=" + shutdownLeftTime.leftTime() + "msec");
          }
          try {
            connector.waitUntilWorkersDone(shutdownLeftTime);
          } finally {
            shutdownLeftTime.check();
          }
          if (shutdownLeftTime.leftTime() <= 0) {
            if (shutdownLogger.isLoggable(JeusMessage_WebContainer2._3982_LEVEL)) {
              shutdownLogger.log(JeusMessage_WebContainer2._3982_LEVEL, JeusMessage_WebContainer2._3982,
                  connector, "remained time=" + shutdownLeftTime.leftTime() + "msec");
            }
            break;
          }
        }
      }
    }

    long leftTime = -2L;
    if (shutdownLeftTime != null) {
      leftTime = shutdownLeftTime.leftTime();
      if (shutdownLogger.isLoggable(JeusMessage_WebContainer2._3981_LEVEL)) {
        shutdownLogger.log(JeusMessage_WebContainer2._3981_LEVEL, JeusMessage_WebContainer2._3981, leftTime);
      }
    }

    if (infiniteWait) {
      return 0L;
    }
    if (forcible) {
      return -2L;
    }
    return leftTime;
  }

  public ExecutorManager getExecutorManager(String id) {
    return executorManagerMap.get(id);
  }

  public void removeThreadPoolManager(String id) {
    threadPoolManagerMap.remove(id);
  }

  public Map<String, ThreadPoolManager[]> getThreadPoolManagersMap() {
    return threadPoolManagerMap;
  }

  public void addThreadPoolManager(String id, ThreadPoolManager[] pool) {
    threadPoolManagerMap.put(id, pool);
  }

  public String getForcedRequestUrlEncoding() {
    return webContainerDescriptor.getForcedRequestUrlEncoding();
  }

  public String getDefaultRequestUrlEncoding() {
    return webContainerDescriptor.getDefaultRequestUrlEncoding();
  }

  public String getForcedResponseEncoding() {
    return webContainerDescriptor.getForcedResponseEncoding();
  }

  public String getDefaultResponseEncoding() {
    return webContainerDescriptor.getDefaultResponseEncoding();
  }

  public final String getSerializedCustomHeaders() {
    return serializedCustomHeaders;
  }

  public final Map<String, List<String>> getCustomHeaderList() {
    return customHeaderList;
  }

  public Map<String, List<String>> getCustomHeaderListWithLowerCaseKey() {
    return customHeaderListWithLowerCaseKey;
  }

  /**
   * return AccessLogger for web context.
   *
   * @return AccessLogger
   */
  public AccessLogger getAccessLogger() {
    return accessLogger;
  }

  public WebCommonDescriptor getWebCommonDescriptor() {
    return commonWebAppDesc.getWebCommonDescriptor();
  }

  public WebAppDescriptor getCommonWebAppDescriptor() {
    return commonWebAppDesc;
  }

  public Map<String, String> getJspConfig() {
    return this.jspConfig;
  }

  protected void readWebCommonByXML() throws ContainerException {
    String targetWebCommonPath;
    if (new File(serverWebCommonPath).exists()) {
      targetWebCommonPath = serverWebCommonPath;
    } else if (new File(domainWebCommonPath).exists()) {
      targetWebCommonPath = domainWebCommonPath;
    } else {
      if (logger.isLoggable(JeusMessage_WebContainer0._1024_LEVEL)) {
        logger.log(JeusMessage_WebContainer0._1024_LEVEL, JeusMessage_WebContainer0._1024, domainWebCommonPath);
      }
      commonWebAppDesc = new WebAppDescriptor();
      return;
    }

    WebDeploymentDescriptorFile file = new WebDeploymentDescriptorFile();
    WebAppType webApp;
    FileInputStream fileInputStream = null;
    try {
      fileInputStream = new FileInputStream(targetWebCommonPath);
      webApp = (WebAppType) file.getDeploymentDescriptor(fileInputStream);
    } catch (Exception e) {
      throw new ContainerException(JeusMessage_WebContainer0._1025, targetWebCommonPath, e);
    } finally {
      IOUtil.closeSilently(fileInputStream);
    }

    try {
      commonWebAppDesc = WebXmlJaxbHelper.configureWeb(webApp);
    } catch (DescriptorException e) {
      throw new ContainerException(JeusMessage_WebContainer0._1026, e);
    }
  }

  /**
   * find virtual host matched with virtual host string.
   *
   * @param hostInfo virtual host info to find matched virtual host
   * @return virtual host
   */
  public final VirtualHost getVirtualHost(HostInfo hostInfo) {
    if (hostInfo == null) {
      return defaultVirtualHost;
    }
    VirtualHost virtualHost = null;
    if (webContainerDescriptor.hasVirtualHostHostNameAndPortMapping()) {
      virtualHost = hostNameToVirtualHostMap.get(hostInfo.composeServerAddress());
      if (virtualHost != null) {
        return virtualHost;
      }
    }

    virtualHost = hostNameToVirtualHostMap.get(hostInfo.getQualifiedHostName());
    if (virtualHost != null) {
      return virtualHost;
    }

    return defaultVirtualHost;
  }

  public final VirtualHost getSystemVirtualHost() {
    return systemVirtualHost;
  }

  /**
   * find context matched with context path from virtual host matched with virtual host string.
   *
   * @param hostHeaderInfo virtual host info to find matched virtual host
   * @param path context path to find matched context
   * @param httpServletRequest request to be processed
   * @return context
   */
  public final Context getContextByPath(HostInfo hostHeaderInfo, String path,
      HttpServletRequestImpl httpServletRequest) {
    boolean requestFromAdmin = httpServletRequest == null ? false : httpServletRequest.isRequestedFromBaseListener();

    VirtualHost virtualHost = findVirtualHostInfo(hostHeaderInfo,
        webContainerDescriptor.hasVirtualHostHostNameAndPortMapping(), requestFromAdmin);

    return virtualHost.getContextByPath(path, httpServletRequest, null, null);
  }

  /**
   * @param hostHeaderInfo http host header information
   * @param virtualHostMappingEnabled configuration option whether HostName should allow with port number
   * @param requestFromAdmin expect request coming from admin listener or console servlet
   * @return the matched virtual host, or the default virtual host
   */
  private VirtualHost findVirtualHostInfo(HostInfo hostHeaderInfo, boolean virtualHostMappingEnabled, boolean requestFromAdmin) {
    if (hostHeaderInfo != null) {
      String virtualHostSearchInfo = virtualHostMappingEnabled ?
          hostHeaderInfo.composeServerAddress() : hostHeaderInfo.getQualifiedHostName();
      VirtualHost targetVirtualHost = hostNameToVirtualHostMap.get(virtualHostSearchInfo);

      if (requestFromAdmin) {
        return systemVirtualHost;
      }

      if (targetVirtualHost == null && virtualHostMappingEnabled) {
        targetVirtualHost = hostNameToVirtualHostMap.get(hostHeaderInfo.getQualifiedHostName());
      }

      if (targetVirtualHost != null) {
        return targetVirtualHost;
      }
    }
    return defaultVirtualHost;
  }

  /**
   * find context matched with context path from default virtual host.
   *
   * @param path context path to find matched context
   * @param httpServletRequest request to be processed
   * @param earName current ear name
   * @param applicationIndex ear application index
   * @return context
   */
  public final Context getContextByPathFromDefaultHost(String path, HttpServletRequestImpl httpServletRequest,
      String earName, String applicationIndex) {
    return defaultVirtualHost.getContextByPath(path, httpServletRequest, earName, applicationIndex);
  }

  /**
   * getContextByName
   *
   *
   * @param name
   *            context name
   *
   * @return if not found, return null;
   *
   */
  public Context getContextByName(String name) {
    Collection<Context> snapshotContextList = getSnapshotContextList();
    for (Context context : snapshotContextList) {
      if (context.getContextName().equals(name)) {
        return context;
      }
    }
    return null;
  }

  /**
   * getContextByApplication ID
   *
   * @param appID application ID
   * @throws java.lang.IllegalArgumentException if more than one context is found
   * @return if no such Context is found, return null
   */
  public Context getContextByApplicationID(String appID) throws IllegalArgumentException {
    Collection<Context> snapshotContextList = getSnapshotContextList();
    Context context = null;
    for (Context ctxt : snapshotContextList) {
      if (ctxt.getContextDescriptor().getApplicationID().equals(appID)) {
        if (context == null) {
          context = ctxt;
        } else
          throw new IllegalArgumentException();
      }
    }
    return context;
  }

  /**
   * getCurrentUsedFlag.<p>
   * Return currentUsedFlag
   *
   * @return currentUsedFlag
   * @see #checkJspWrapperCount
   * @see jeus.servlet.engine.ServletWrapper
   * @see jeus.servlet.jsp.JspServletWrapper
   */
  public int getCurrentUsedFlag() {
    return currentUsedFlag;
  }

  public boolean getCheckJspWrapper() {
    return checkJspWrapper;
  }

  public void checkJspWrapperCount() {
    int totalCount = 0;
    Collection<Context> snapshotContextList = getSnapshotContextList();

    // not yet used.
    if (!checkJspWrapper) {
      for (Context context : snapshotContextList) {
        Collection<ServletWrapper> servlets = context.getServletManager().getServletWrappersSnapshot();
        for (ServletWrapper wrapper : servlets) {
          if (wrapper instanceof JspServletWrapper) {
            totalCount++;
          }
        }
      }

      // if totalCount is larger than maxJspLoaderCount, checkJspWrapper is
      // set true.
      if (totalCount > maxJspLoaderCount) {
        checkJspWrapper = true;
      }

      if (logger.isLoggable(JeusMessage_WebContainer2._3418_LEVEL)) {
        logger.log(JeusMessage_WebContainer2._3418_LEVEL, JeusMessage_WebContainer2._3418, totalCount);
      }
    } else {
      for (Context context : snapshotContextList) {
        List<String> removeList = new ArrayList<>();
        Collection<ServletWrapper> servlets = context.getServletManager().getServletWrappersSnapshot();
        for (ServletWrapper wrapper : servlets) {
          String servletName = wrapper.getName();
          if (wrapper instanceof JspServletWrapper) {
            JspServletWrapper jspWrapper = (JspServletWrapper) wrapper;
            if (jspWrapper.getUsedFlag() != currentUsedFlag) {
              if (logger.isLoggable(JeusMessage_WebContainer2._3417_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3417_LEVEL, JeusMessage_WebContainer2._3417, servletName);
              }
              removeList.add(servletName);
            }
          }
        }
        if (!removeList.isEmpty()) {
          context.getServletManager().removeThoseServlets(removeList);
        }
        if (logger.isLoggable(JeusMessage_WebContainer2._3419_LEVEL)) {
          logger.log(JeusMessage_WebContainer2._3419_LEVEL, JeusMessage_WebContainer2._3419, removeList.size());
        }
      }

      // currentUsedFlag is toggeled.
      if (currentUsedFlag == 0)
        currentUsedFlag = 1;
      else
        currentUsedFlag = 0;

      checkJspWrapper = false;
    }
  }

  public void start() throws Exception {
    webEngineMo.startRecursive();
  }

  public boolean isAttachStacktraceOnError() {
    return webContainerDescriptor.isAttachStacktraceOnError();
  }

  /**
   * @return String domain/server
   */
  public String getSessionRoutingName() {
    return sessionRoutingName;
  }

  /**
   * @return String[]
   */
  public String[] getEncodedSessionRoutingName() {
    String[] result = {sessionRoutingName, stickyRouter.encodeSticky(sessionRoutingName)};
    return result;
  }

  /**
   * @param timeout String
   */
  public void setSessionTimeout(String timeout) {
    SessionConfigType sessionDescType = webContainerDescriptor.getSessionDescType();
    if (sessionDescType != null) {
      sessionDescType.setTimeout(Integer.parseInt(timeout));
    }
  }

  public Collection<Context> getSnapshotContextList() {
    Collection<Context> contextList = new HashSet<>();
    contextList.addAll(defaultVirtualHost.getSnapshotContextList());
    for (VirtualHost virtualHost : managedVirtualHosts.values()) {
      contextList.addAll(virtualHost.getSnapshotContextList());
    }
    return contextList;
  }

  /**
   * @return total all session size
   */
  public int getAllWebSessionSize() {
    Collection<Context> contextList = getSnapshotContextList();
    int total = 0;
    for (Context context : contextList) {
      SessionManagerMonitoring manager = context.getWebSessionManager();
      if (context.isSessionShared()) {
        total = manager.getAllSessionCount();
        break;
      } else {
        total += manager.getAllSessionCount();
      }
    }
    return total;
  }

  /**
   * @param ctx Context
   * @return total all session size
   */
  public int getAllSessionsSize(Context ctx) {
    SessionManagerMonitoring manager = ctx.getWebSessionManager();
    if (manager != null) {
      return manager.getAllSessionCount();
    }
    return 0;
  }

  /**
   * @param ctx Context
   * @return total active session size
   */
  public int getActiveSessionsSize(Context ctx) {
    SessionManagerMonitoring manager = ctx.getWebSessionManager();
    if (manager != null) {
      return manager.getActiveSessionCount();
    }
    return 0;
  }

  /**
   * @param ctx Context
   * @return total passivate session size
   */
  public int getPassivateSessionsSize(Context ctx) {
    SessionManagerMonitoring manager = ctx.getWebSessionManager();
    if (manager != null) {
      return manager.getPassivatedSessionCount();
    }
    return 0;
  }

  /**
   * @param ctx Context
   * @return total local session size
   */
  public int getLocalSessionsSize(Context ctx) {
    SessionManagerMonitoring manager = ctx.getWebSessionManager();
    if (manager != null) {
      return manager.getActiveSessionCount();
    }
    return 0;
  }

  /**
   * @return WebEngineMo instance
   */
  public WebEngineMoInternal getWebEngineMBeanInstance() {
    return webEngineMo;
  }

  public void addWebAdaptor(WebAdaptor webAdaptor) {
    listeners.put(webAdaptor.getId(), webAdaptor);
  }

  public void addConnector(Connector connector) {
    connectors.put(connector.getListenerId(), connector);
  }

  @Deprecated
  public void addListener(WebAdaptor listener) {
    listeners.put(listener.getId(), listener);
  }

  public VirtualHost getManagedVirtualHost(String name) {
    return managedVirtualHosts.get(name);
  }

  public String getBaseServerListenerName() {
    return baseServerListenerName;
  }

  /**
   * @param name of web connection object
   */
  public void addWebListenerTypeModifyObserver(String name, String type) {
    Observer observer;
    if ("HttpListener".equals(type)) {
      observer = new HttpListenerTypeModifyObserver(name);
    } else if ("WebtobConnector".equals(type)) {
      observer = new WebtobConnectorTypeModifyObserver(name);
    } else if ("Ajp13Listener".equals(type)) {
      observer = new Ajp13ListenerTypeModifyObserver(name);
    } else if ("TcpListener".equals(type)) {
      observer = new TcpListenerTypeModifyObserver(name);
    } else if ("TmaxConnector".equals(type)) {
      observer = new TmaxConnectorTypeModifyObserver(name);
    } else {
      return;
    }

    synchronized (observers) {
        observers.add(observer);
    }

    ConfigurationManagerAgentService.addDomainListener(observer);
  }

  /**
   * @param name of virtual host
   */
  public void addVirtualHostTypeModifyObserver(String name) {
    VirtualHostTypeModifyObserver observer = new VirtualHostTypeModifyObserver(name);
    synchronized (observers) {
      observers.add(observer);
    }
    ConfigurationManagerAgentService.addDomainListener(observer);
  }

  /**
   * @param name of web connection object
   */
  public void removeCommonWebListenerTypeModifyObserver(String name) {
    Observer toBeRemoved = null;
    synchronized (observers) {
      for (Iterator<Observer> iterator = observers.iterator(); iterator.hasNext(); ) {
        Observer observer = iterator.next();
        if (observer instanceof CommonWebListenerTypeModifyObserver) {
          CommonWebListenerTypeModifyObserver modifyObserver = (CommonWebListenerTypeModifyObserver) observer;
          if (name.equals(modifyObserver.getName())) {
            toBeRemoved = observer;
            iterator.remove();
            break;
          }
        }
      }
    }

    if (toBeRemoved != null) {
      ConfigurationManagerAgentService.removeDomainListener(toBeRemoved);
    }
  }

  /**
   * @param virtualHostName name of virtual host
   */
  public void removeVirtualHostTypeModifyObserver(String virtualHostName) {
    Observer toBeRemoved = null;
    synchronized (observers) {
      for (Iterator<Observer> iterator = observers.iterator(); iterator.hasNext(); ) {
        Observer observer = iterator.next();
        if (observer instanceof VirtualHostTypeModifyObserver) {
          VirtualHostTypeModifyObserver modifyObserver = (VirtualHostTypeModifyObserver) observer;
          if (virtualHostName.equals(modifyObserver.getVirtualHostName())) {
            toBeRemoved = observer;
            iterator.remove();
            break;
          }
        }
      }
    }

    if (toBeRemoved != null) {
      ConfigurationManagerAgentService.removeDomainListener(toBeRemoved);
    }
  }

  public boolean isAdminServer() {
    return isAdminServer;
  }

  public Set<String> getAdminContextPaths() {
    return adminContextPaths;
  }

  @Deprecated
  public String checkAndGetAdminContextPath(String path) {
    for (String adminContextPath : adminContextPaths) {
      if ("/".equals(adminContextPath)) {
        return adminContextPath;
      }
      String modified = adminContextPath;
      if (adminContextPath.endsWith("/")) {
        modified = adminContextPath.substring(0, adminContextPath.length() - 1);
      }
      if (path.startsWith(modified)) {
        char c = path.length() <= modified.length() ? '/' : path.charAt(modified.length());
        if (c == '/' || c == '?' || c == ';') {
          return adminContextPath;
        }
      }
    }
    return null;
  }

  /**
   * @param encodedRequestUri
   *            request URI which is not decoded
   * @return true if the request URI is vulnerable
   */
  public boolean isEncodedUriVulnerable(String encodedRequestUri) {
    WebContainerDescriptor webContainerDescriptor = this.webContainerDescriptor;
    Collection<String> blockedEncodedUrlPatternsForUrlEncoding = webContainerDescriptor
        .getBlockedEncodedUrlPatternsForUrlEncoding();
    Collection<String> blockedEncodedUrlPatternsForOthers = webContainerDescriptor
        .getBlockedEncodedUrlPatternsForOthers();
    if (blockedEncodedUrlPatternsForUrlEncoding.isEmpty() && blockedEncodedUrlPatternsForOthers.isEmpty()) {
      return false;
    }

    boolean needToCheckPercentPattern = !blockedEncodedUrlPatternsForUrlEncoding.isEmpty()
        && encodedRequestUri.lastIndexOf('%') >= 0;
    if (needToCheckPercentPattern || !blockedEncodedUrlPatternsForOthers.isEmpty()) {
      encodedRequestUri = StringUtil.toLowerCase(encodedRequestUri);
    }

    if (needToCheckPercentPattern) {
      for (String pattern : blockedEncodedUrlPatternsForUrlEncoding) {
        if (encodedRequestUri.contains(pattern)) {
          return true;
        }
      }
    }
    for (String pattern : blockedEncodedUrlPatternsForOthers) {
      if (encodedRequestUri.contains(pattern)) {
        return true;
      }
    }
    return false;
  }

  /**
   * @param decodedRequestUri
   *            request URI which is decoded
   * @return true if the request URI is vulnerable
   */
  public boolean isDecodedUriVulnerable(String decodedRequestUri) {
    WebContainerDescriptor webContainerDescriptor = this.webContainerDescriptor;
    if (webContainerDescriptor.isDenyLastSpaceCharacterInUrlPattern() &&
        Character.isWhitespace(decodedRequestUri.charAt(decodedRequestUri.length() - 1))) {
      return true;
    }

    if (webContainerDescriptor.isDenyNullCharacterInUrlPattern() &&
        decodedRequestUri.contains(NULL_CHARACTER)) {
      return true;
    }

    for (String pattern : webContainerDescriptor.getBlockedDecodedUrlPatterns()) {
      if (decodedRequestUri.contains(pattern)) {
        return true;
      }
    }
    return false;
  }

  /**
   * @return the default HTTP version
   */
  public String getDefaultHttpVersion() {
    return defaultHttpVersion;
  }

  /**
   * @return the bytes of the 100-continue response
   */
  public byte[] get100ContinueByteArray() {
    return _100ContinueByteArray;
  }

  /**
   * for add executor rule
   * @param rule Rule
   * @param executor Executor
   */
  public void addExecutorRule(Rule rule, Executor executor, boolean isSystemApp) {
    ExecutorManager adminListenerExecutorManager = executorManagerMap.get("ADMIN-HTTP");
    for (ExecutorManager em : executorManagerMap.values()) {
      //add rule except a case when admin listener and is not system application.
      if (em != adminListenerExecutorManager || isSystemApp) {
        em.addRule(rule, executor);
      }
    }
  }

  /**
   * for remove executor rule
   * @param rule Rule
   */
  private void removeExecutorRule(Rule rule, boolean isSystemApp) {
    ExecutorManager adminListenerExecutorManager = executorManagerMap.get("ADMIN-HTTP");
    for (ExecutorManager em : executorManagerMap.values()) {
      //remove rule except a case when admin listener and is not system application.
      if (em != adminListenerExecutorManager || isSystemApp) {
        em.removeRule(rule);
      }
    }
  }
}
