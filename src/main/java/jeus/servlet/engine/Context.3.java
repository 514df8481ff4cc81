package jeus.servlet.engine;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.ServletContext;
import javax.servlet.ServletSecurityElement;
import javax.xml.bind.JAXBException;
import jeus.container.managedbean.ManagedBeanManager;
import jeus.container.namingenv.ApplicationNamingEnvManager;
import jeus.container.namingenv.EnvironmentAnnotationProcessor;
import jeus.container.namingenv.NamingEnvManager;
import jeus.container.namingenv.NamingEnvironment;
import jeus.container.security.WebSecurityAnnotationInfo;
import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.deployer.EJBModuleDeployer;
import jeus.deploy.io.DescriptorConstants;
import jeus.deploy.io.WebDeploymentDescriptorFile;
import jeus.management.j2ee.DeploymentContext;
import jeus.security.base.Policy;
import jeus.security.base.SecurityCommonService;
import jeus.security.container.web.ServletSecurity;
import jeus.servlet.ServletLoggers;
import jeus.servlet.deployment.ConfigUtil;
import jeus.servlet.deployment.StartingException;
import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.deployment.descriptor.AbsoluteOrderingDescriptor;
import jeus.servlet.deployment.descriptor.WebAppDescriptor;
import jeus.servlet.deployment.descriptor.WebXmlJaxbHelper;
import jeus.servlet.loader.ContextLoader;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.util.ContextAccessSynchronizer;
import jeus.util.ExecutionContext;
import jeus.util.LeftTime;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.server.JeusEnvironment;
import jeus.xml.binding.j2ee.WebAppType;
import jeus.xml.binding.jeusDD.ContextType;

/**
 * ServletContext for one web module. It holds the merged descriptors, the naming environment and
 * the security state of the module. Termination takes the write side of contextAccessSynchronizer
 * so that it does not overlap with other access.
 */
public class Context implements ServletContext {
    /** jeus.servlet.engine */
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine");

    /** provide concurrency control among accessing thread */
    private final ContextAccessSynchronizer contextAccessSynchronizer = new ContextAccessSynchronizer();

    // *************** Attributes Section ***************
    private final VirtualHost virtualHost;
    private final WebModuleDeployer webModuleDeployer;

    private final Set<String> declaredRoleNames = new HashSet<>();
    private final Map<String, ServletSecurityElement> servletSecurityElementMap = new HashMap<>();
    private final Map<String, WebSecurityAnnotationInfo> securityAnnotationInfos = new HashMap<>();
    private final Map<String, Object> execContextParamMap = new HashMap<>();
    /**
     * My Context name.
     */
    private final String contextName;

    /**
     * The document base directory.
     */
    private final String documentBase;

    /**
     * web fragment descriptors keyed by relative jar path
     */
    private final Map<String, WebAppDescriptor> webFragmentLists = new HashMap<>();
    private final Set<String> excludedJars = new HashSet<>();
    private final Set<String> excludedServletContainerInitializers = new HashSet<>();

    /**
     * ServletManger for this context.
     */
    private ServletManager servletManager;

    /**
     * NamingEnvManager for this context.
     */
    private NamingEnvManager namingEnvManager;

    /**
     * Parsed JEUSWebDD instance.
     */
    private ContextType jeusWebDD;

    /**
     * Derived WebApp descriptor.
     */
    private WebAppDescriptor webAppDesc;

    /**
     * My naming environment containing self variables.
     */
    private NamingEnvironment namingEnvironment;

    /**
     * flag indicating whether this container object is shutdown
     */
    private volatile boolean shutdown;

    /**
     * my context loader
     */
    private ContextLoader contextLoader;

    private Policy applicationPolicy;

    private JeusLogger userLogger;

    private EJBModuleDeployer embeddedEjbModuleDeployer;

    private EnvironmentAnnotationProcessor envProcessor;

    private boolean noSecurityLogin;

    /**
     * Reads web.xml and jeus_jspmap.xml.
     *
     * @return assembled web.xml information
     * @throws Exception if an error occurs while reading XMLs
     */
    private WebAppDescriptor readWebXml() throws Exception {
        WebAppDescriptor webAppDescriptor = new WebAppDescriptor();

        // If the deployment plan supplies a standard DD, it is used and jeus_jspmap.xml is layered
        // beneath it. Otherwise web.xml is looked up on disk.
        WebAppType webAppType = (WebAppType) webModuleDeployer.getDeploymentPlanApplier().getStandardDDJAXB();

        if (webAppType != null) {
            try {
                WebDeploymentDescriptorFile mapFile =
                        new WebDeploymentDescriptorFile("WEB-INF", "jeus_jspmap.xml");
                // A missing or unreadable jeus_jspmap.xml is ignored. In that case
                // webAppDescriptor stays the empty one created above, and web.xml is applied onto
                // an empty base.
                WebAppType jspMap = (WebAppType) mapFile.getDeploymentDescriptor(new FileArchive(documentBase));
                webAppDescriptor = WebXmlJaxbHelper.configureWeb(jspMap);
            } catch (Exception e) { // ignore if jeus_jspmap.xml cannot be read
            } // end of try-catch

            return WebXmlJaxbHelper.configureWeb(webAppType, webAppDescriptor);
        } else {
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
                // Strips the 5-character "file:" prefix so java.io.File can use the path. For
                // example, "file:/apps/ctx/" becomes "/apps/ctx/".
                myConfigPath = myConfigPath.substring(5);
            } // end of if

            if (systemConfigPath.startsWith("file:")) {
                systemConfigPath = systemConfigPath.substring(5);
            } // end of if

            File myConfigFile = new File(myConfigPath + "WEB-INF" + File.separator + "web.xml");

            String configPath;
            boolean isSystemConfig;

            // Lookup order is the document base WEB-INF/web.xml, then the config dir's per-server
            // web.xml, then the config dir's web.xml. If none is found, an empty descriptor is
            // returned instead of failing.
            if (myConfigFile.exists()) {
                // It is not system config, because web.xml exists in the document base
                configPath = myConfigPath;
                isSystemConfig = false;
            } else {
                File systemConfigFile;
                String serverName = JeusEnvironment.getCurrentServerName();

                systemConfigFile = new File(systemConfigPath + File.separator + serverName + File.separator + "web.xml");
                if (systemConfigFile.exists()) {
                    systemConfigPath = systemConfigPath + File.separator + serverName;
                } else {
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

            // isSystemConfig tells the reader the file came from the container config directory,
            // not from WEB-INF.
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
        // With absolute ordering, webFragments holds fragments named in the ordering and
        // otherWebFragments holds those that fall under others. Without it, every fragment goes to
        // webFragments.
        List<WebAppDescriptor> webFragments = new ArrayList<>();
        List<WebAppDescriptor> otherWebFragments = new ArrayList<>();
        boolean isOrderingUsed = false;

        // Prepared before scanning, because every annotation scan below needs it.
        ManagedBeanManager managedBeanManager = webModuleDeployer.prepareManagedBeanManager(contextLoader);

        FileArchive rootArchive = webModuleDeployer.getDeploymentRootArchive();
        // No WEB-INF/lib gives an empty list and leaves excludedJars untouched.
        if (!rootArchive.contains(DescriptorConstants.WEB_INF_LIB_DIR)) {
            return webFragments;
        }
        FileArchive libArchive = null;
        try {
            libArchive = (FileArchive) rootArchive.getEmbeddedArchive(DescriptorConstants.WEB_INF_LIB_DIR);
            File libDirectory = libArchive.getFile();


            // Only .jar entries are considered. File.list() has no defined order, so the order of
            // the result comes from the ordering rules applied after the loop.
            for (String jarEntry : libDirectory.list()) {
                if (!jarEntry.endsWith(".jar")) {
                    // skip if file extension does not end with .jar
                    continue;
                }

                AbstractArchive jarArchive = libArchive.getEmbeddedArchive(jarEntry);

                try {
                    String relativeJarPath = makeRelativeWebLibJarPath(jarEntry);
                    WebAppDescriptor webAppDesc = ConfigUtil.readWebFragmentDescriptor(jarArchive);
                    // A jar without web-fragment.xml becomes a fragment only if its annotations
                    // produce at least one descriptor.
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
                            List<WebAppDescriptor> annotationDescriptors =
                                    scanAnnotationsInArchives(Arrays.asList(jarArchive),
                                            managedBeanManager);
                            if (!annotationDescriptors.isEmpty()) {
                                webAppDesc.validateWith(annotationDescriptors);
                                webAppDesc.mergeWith(annotationDescriptors);
                            }
                        }
                        // Covers descriptors read from web-fragment.xml. The annotation-only
                        // descriptor already had the path set above.
                        webAppDesc.setRelativeJarPath(relativeJarPath);

                        if (absoluteOrdering != null) {
                            // Names are compared case-insensitively across both lists. A later jar
                            // with a duplicate name is logged and left out of the result, but is
                            // still recorded in webFragmentLists below.
                            if (!checkIfExist(webAppDesc, webFragments) &&
                                    !checkIfExist(webAppDesc, otherWebFragments)) {
                                if (absoluteOrdering.exist(webAppDesc.getName())) {
                                    webFragments.add(webAppDesc);
                                } else if (absoluteOrdering.hasOthers()) {
                                    otherWebFragments.add(webAppDesc);
                                } else {
                                    // A named jar that is neither listed in the ordering nor
                                    // covered by others is excluded. Its initializers are later
                                    // collected by fillExcludedServletContainerInitializer.
                                    excludedJars.add(relativeJarPath);
                                }
                            } else if (logger.isLoggable(JeusMessage_WebContainer2._3701_LEVEL)) {
                                logger.log(JeusMessage_WebContainer2._3701_LEVEL, JeusMessage_WebContainer2._3701,
                                        webAppDesc.getRelativeJarPath(), relativeJarPath);
                            }
                        } else {
                            // Without absolute ordering, a single fragment with relative ordering
                            // is enough to turn on the duplicate-name check and the orderedLibs
                            // attribute.
                            if (webAppDesc.getOrderingDescriptor() != null) {
                                isOrderingUsed = true;
                            }

                            webFragments.add(webAppDesc);
                        }

                        // Keyed by relative jar path. This holds every fragment read, whether it
                        // was ordered, put under others, excluded or a duplicate.
                        webFragmentLists.put(relativeJarPath, webAppDesc);
                    }else if (absoluteOrdering != null && !absoluteOrdering.hasOthers()) {
                        excludedJars.add(relativeJarPath);
                    }
                } finally {
                    // Each jar is closed per iteration, and close failures are ignored so one jar
                    // cannot abort the scan.
                    try {
                        if (jarArchive != null) {
                            jarArchive.close();
                        }
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        } catch (IOException ex) {
            // I/O failures while opening the lib directory or the jars abort startup as a
            // StartingException.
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
                    // Duplicate names are fatal only under relative ordering. Unnamed fragments
                    // are skipped by this check.
                    Set<String> webFragmentNames = new HashSet<>();
                    for (WebAppDescriptor webFragment : webFragments) {
                        // ignore error if name element is not defined at the declared fragment.
                        if (webFragment.getName() != null && !webFragmentNames.add(webFragment.getName())) {

                            throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3002,
                                    new Object[]{webFragment.getName()}));
                        }
                    }
                }
                // Sorting runs even when no fragment declares an ordering. orderedLibs, however,
                // is set only when ordering is used.
                webFragments = ConfigUtil.sortWebFragments(webFragments);
                if (isOrderingUsed) {
                    setOrderLibsAttribute(webFragments);
                }
            } else {
                // orders mixes fragment names (String) with the othersMarker sentinel, which is
                // compared by identity. The marker expands to all others fragments in scan order.
                // Each name picks the first case-insensitive match, and names with no matching jar
                // contribute nothing.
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
     * Relies on excludedJars filled by readWebFragments, so it must run after that. Every line of
     * the services file is added as read, without trimming.
     */
    private void fillExcludedServletContainerInitializer() throws IOException {
        FileArchive rootArchive = webModuleDeployer.getDeploymentRootArchive();
        for (String relativeJarPath : excludedJars) {
            // Paths in excludedJars are resolved from the deployment root, not from WEB-INF/lib.
            AbstractArchive jarArchive = rootArchive.getEmbeddedArchive(relativeJarPath);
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
        }
    }

    /**
     * Sets the Servlet ORDERED_LIBS attribute to the fragment names in final order. Unnamed
     * fragments are omitted.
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
     * Case-insensitive match. A null name on either side never matches, so unnamed fragments are
     * never counted as duplicates.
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
     * The module environment is rooted at the deployer's internal unique name.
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
            // The application-level manager goes both into execContextParamMap and into the
            // current thread's ExecutionContext, together with the module name.
            execContextParamMap.put("jeus.jndi.app.naming.environment",
                    appNamingEnvManager);

            ExecutionContext context = ExecutionContext.getExecutionContext();
            context.put("jeus.jndi.app.naming.environment", appNamingEnvManager);
            context.put("jeus.jndi.module.name", webModuleDeployer.getModuleName());
        }

        // Handed to the deployer whether or not an application-level manager exists.
        webModuleDeployer.setModuleNamingEnvironment(namingEnvironment);
    }

    private void initSecurityEnvironment() throws StartingException {
        try {
            Map<String, WebSecurityAnnotationInfo> securityAnnotationInfoMap = getUrlToSecurityAnnotationInfoMap();
            // Needs webAppDesc, jeusWebDD and servletManager to be set already. The servlet
            // manager is used to resolve annotation URL patterns.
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
     * Returns null, not an empty map, when no annotations were recorded. Otherwise it returns a
     * map that may still be empty.
     */
    private Map<String, WebSecurityAnnotationInfo> getUrlToSecurityAnnotationInfoMap() {
        if (securityAnnotationInfos.isEmpty()) {
            return null;
        }

        Map<String, WebSecurityAnnotationInfo> urlToSecurityAnnotationInfos = new HashMap<>();
        for (Map.Entry<String, WebSecurityAnnotationInfo> entry : securityAnnotationInfos.entrySet()) {
            WebSecurityAnnotationInfo securityAnnotationInfo = entry.getValue();
            // Entries with no security annotation, no run-as and no declared roles add no URL
            // constraints.
            if (securityAnnotationInfo.getSecurityAnnotation() == null && securityAnnotationInfo.getRunAsRole() == null
                    && securityAnnotationInfo.getDeclaredRoles() == null) {
                continue;
            }

            // The flag is true when the servlet has a security annotation or declared roles. The
            // run-as role is passed so the servlet manager can update it.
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
     * Returns null when the class has no recorded annotation info.
     */
    private String getRunAsInAnnotation(String className) {
        WebSecurityAnnotationInfo info = securityAnnotationInfos.get(className);
        if (info != null) {
            return info.getRunAsRole();
        }
        return null;
    }

    /**
     * The embedded EJB module is distributed before the web part. Any failure is logged, and it is
     * rethrown unchanged if it is already a StartingException; otherwise it is wrapped.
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
        // Login happens first and the deployment context is pushed second. The finally block
        // undoes both in reverse order, even when the reload fails.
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
        // Fast exit without taking the lock. The flag is checked again after locking, because
        // another thread may finish terminating while this one waits.
        if (shutdown) {
            return;
        }
        LeftTime leftTime = new LeftTime(gracefullTimeoutInMillis);
        boolean islocked = false;

        // Get WriteLock.

        try {
            // If the lock is not acquired before the timeout, termination still proceeds without
            // it. The islocked flag makes sure only a lock actually held is released.
            islocked = contextAccessSynchronizer.tryWriteLock(leftTime.leftTime());

            // wait until no EJB call while ejb container is terminated
            if (embeddedEjbModuleDeployer != null) {
                // The EJB wait draws on the same time budget as the lock wait, so the whole
                // graceful phase stays within gracefullTimeoutInMillis.
                embeddedEjbModuleDeployer.waitUntilCompleteCall(leftTime.check());
            }
        } catch (InterruptedException e) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3716_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3716_LEVEL, JeusMessage_WebContainer2._3716, contextName, e);
            }
        }

        try {
            // Re-checked under the lock. Only the first terminating thread sets the flag and runs
            // the stop sequence.
            if (shutdown) {
                return;
            }
            shutdown = true;

            // Milliseconds are truncated to seconds. For example, 1500 ms left gives 1 and 800 ms
            // gives 0. The 0 is raised to 1 only when a positive timeout was requested, so a zero
            // or negative timeout stops immediately.
            int remainedTime = (int) (leftTime.check() / 1000);
            if (gracefullTimeoutInMillis > 0 && remainedTime == 0) {
                // at least 1 sec
                remainedTime = 1;
            }

            // stop context
            doStop(false, remainedTime);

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

}
