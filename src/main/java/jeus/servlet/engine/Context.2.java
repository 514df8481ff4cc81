package jeus.servlet.engine;
import java.io.File;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.servlet.ServletContext;
import jeus.container.managedbean.ManagedBeanManager;
import jeus.container.namingenv.NamingEnvManager;
import jeus.container.namingenv.NamingEnvironment;
import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.deployer.EJBModuleDeployer;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.ModuleDeploymentDescription;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.descriptor.sessioncluster.SessionClusterDescriptor;
import jeus.management.j2ee.EJBModule;
import jeus.management.j2ee.J2EEServer;
import jeus.osgi.application.OSGiApplicationSupport;
import jeus.server.identity.JeusEngineType;
import jeus.servlet.ServletLoggers;
import jeus.servlet.deployment.StartingException;
import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.deployment.descriptor.ContextDescriptor;
import jeus.servlet.deployment.descriptor.ServletDescriptor;
import jeus.servlet.deployment.descriptor.WebAppDescriptor;
import jeus.servlet.deployment.descriptor.WebContainerManagedThreadPoolDescriptor;
import jeus.servlet.listener.ListenerManager;
import jeus.servlet.loader.ClassLoaderManager;
import jeus.servlet.loader.ContextLoader;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.property.ContextProperties;
import jeus.servlet.security.RedirectStrategy;
import jeus.util.file.ExtensionMatcher;
import jeus.util.file.FileUtils;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.xml.binding.jeusDD.ContextType;

public class Context implements ServletContext {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine");

    private final VirtualHost virtualHost;

    private final WebModuleDeployer webModuleDeployer;

    private final ContextProperties contextProperties;

    private final Map<String, String> jspConfigParams = new HashMap<>();

    private final ConcurrentHashMap<String, Object> attributes = new ConcurrentHashMap<>();

    private final Map<String, Object> execContextParamMap = new HashMap<>();

    private final String contextName;

    private final String documentBase;

    private final List<AbstractArchive> webModuleStandardArchiveList = new ArrayList<>();

    private final Set<String> excludedServletContainerInitializers = new HashSet<>();

    private final String mappedApplicationIndex;

    private Date creationTime;

    private ServletManager servletManager;

    private ListenerManager listenerManager;

    private NamingEnvManager namingEnvManager;

    private ContextDescriptor contextDesc;

    private ContextType jeusWebDD;

    private WebAppDescriptor webAppDesc;

    private NamingEnvironment namingEnvironment;

    private ClassLoader parentClassLoader;

    private ContextLoader contextLoader;

    private Aliasing aliasing;

    private String sessionClusterName;

    private boolean isJsfApplication;

    private EJBModuleDeployer embeddedEjbModuleDeployer;

    private WebThreadPoolExecutor asyncBackgroundProcessorPool;

    private WebThreadPoolExecutor asyncDispatcherPool;

    private RedirectStrategy redirectStrategy;

    private PermissionCollection webPermissions;

    private boolean hasEjb;

    private OSGiApplicationSupport oSGiApplicationSupport;

    private void init0() throws StartingException {
        creationTime = new Date();

        String applicationName = null;

        if (webModuleDeployer.isBelongToEAR()) {
            applicationName = webModuleDeployer.getEARDeployer().getApplicationName();
            execContextParamMap.put("jeus.jndi.ear", true);
        }

        // Configure NamingContext ExecContext
        execContextParamMap.put("jeus.jndi.app.name", applicationName);
        execContextParamMap.put("jeus.jndi.module.name", webModuleDeployer.getModuleName());
        execContextParamMap.put("jeus.jndi.component.name", null);
        execContextParamMap.put("jeus.compnamespace.refer.modulenamespace", true);
        execContextParamMap.put("jeus.jndi.app.index", mappedApplicationIndex);
        execContextParamMap.put("jeus.container.execution-module", webModuleDeployer);

        // Configure tempdir directory.
        String tempDir = contextProperties.TEMP_DIR.value;
        File tempDirFile = null;

        // Temp dir resolution: an absolute TEMP_DIR is used as is, a relative one is resolved
        // under the workspace archive, and a null or empty value means "tempdir" under the
        // workspace. For example, TEMP_DIR "tmp" gives <workspace>/tmp.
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

        // First fallback: when the directory cannot be created, log it and switch to
        // java.io.tmpdir/<internal unique name>, which keeps modules apart.
        if ( !tempDirFile.exists() ) {
            if ( !tempDirFile.mkdirs() ) {
                if ( logger.isLoggable(JeusMessage_WebContainer2._3700_LEVEL) ) {
                    logger.log(JeusMessage_WebContainer2._3700_LEVEL, JeusMessage_WebContainer2._3700, tempDirFile);
                }

                tempDirFile = new File(System.getProperty("java.io.tmpdir"), webModuleDeployer.getInternalUniqueName());
            }
        }

        // Second fallback: mkdir rather than mkdirs, since the parent here is java.io.tmpdir. If
        // that also fails, java.io.tmpdir itself is used unchecked, so the tempdir attribute is
        // always set to some directory path.
        if ( !tempDirFile.exists() ) {
            if ( !tempDirFile.mkdir() ) {
                if ( logger.isLoggable(JeusMessage_WebContainer2._3700_LEVEL) ) {
                    logger.log(JeusMessage_WebContainer2._3700_LEVEL, JeusMessage_WebContainer2._3700, tempDirFile);
                }

                tempDirFile = new File(System.getProperty("java.io.tmpdir"));
            }
        }
        // Standard servlet attribute; the value is a File.
        attributes.put("javax.servlet.context.tempdir", tempDirFile);

        // Precompile
        File warjspworkDir = new File(documentBase, "WEB-INF" + File.separator + ".warjspwork");
        File checkFile = new File(warjspworkDir, ".precompiled_result_file");
        // The marker file inside WEB-INF/.warjspwork means the WAR ships precompiled JSPs. Only
        // .java files go to the JSP work dir and only .class files go to the compile output dir.
        if ( checkFile.exists() ) {
            // Only .java & .class is copied to work directory
            File workDir = new File(jspConfigParams.get("jeus.servlet.jsp.JspWorkDir"));
            File outputDir = new File(jspConfigParams.get("jeus.servlet.jsp.CompileOutputDir"));
            boolean needCopy = true;
            File prevCheckFile = new File(workDir, ".precompiled_result_file");
            if ( workDir.exists() ) {
                boolean prevCheckFileExist = prevCheckFile.exists();
                // The copy is skipped only when the work dir marker's timestamp equals the WAR
                // marker's. Any other timestamp, or a missing marker, causes a full copy.
                if ( prevCheckFileExist && checkFile.lastModified() == prevCheckFile.lastModified() ) {
                    // Same WAR
                    needCopy = false;
                }
                // An empty marker is created so that setLastModified below has a file to stamp
                // with the WAR marker's time.
                if ( !prevCheckFileExist ) {
                    try {
                        prevCheckFile.createNewFile();
                    } catch (IOException e) {
                        // nothing to do
                    }
                }
            } else {
                workDir.mkdirs();

                try {
                    prevCheckFile.createNewFile();
                } catch (IOException e) {
                    // nothing to do
                }
            }

            if ( needCopy ) {
                try {
                    FileUtils.copy(warjspworkDir.toPath(), workDir.toPath(), new ExtensionMatcher(".java"),
                            new CopyOption[0]);
                } catch (IOException e) {
                    // nothing to do
                }
                try {
                    FileUtils.copy(warjspworkDir.toPath(), outputDir.toPath(), new ExtensionMatcher(".class"),
                            new CopyOption[0]);
                } catch (IOException e) {
                    // nothing to do
                }
                prevCheckFile.setLastModified(checkFile.lastModified());
            }
        } else {
            // A .warjspwork directory without its marker is only logged; its contents are not
            // used.
            if ( warjspworkDir.exists() ) {
                if ( logger.isLoggable(JeusMessage_WebContainer2._3255_LEVEL) ) {
                    logger.log(JeusMessage_WebContainer2._3255_LEVEL, JeusMessage_WebContainer2._3255, contextName,
                            warjspworkDir);
                }
            }
        }
        jeusWebDD = contextDesc.getJeusWebDDJaxb();

        ClassLoaderManager loadManager = virtualHost.getContainerManager().getClassLoaderManager();
        // With no parent loader given, the manager chooses the parent.
        if (parentClassLoader == null) {
            contextLoader = loadManager.createContextLoader(this, webPermissions);
        } else {
            contextLoader = loadManager.createContextLoader(this, parentClassLoader, webPermissions);
        }

        // A pool already assigned is kept. Otherwise the default name is the prefix plus the
        // context name, e.g. "AsyncServletBackgroundProcessor-shop". Core threads are started now,
        // not on the first task.
        if ( asyncBackgroundProcessorPool == null ) {
            WebContainerManagedThreadPoolDescriptor backgroundThreadPoolDescriptor = contextDesc.getAsyncBackgroundThreadPoolDescriptor();
            String poolName = backgroundThreadPoolDescriptor.getName();

            if ( poolName == null ) {
                poolName = "AsyncServletBackgroundProcessor-" + contextDesc.getContextName();
            }
            asyncBackgroundProcessorPool = makeAsyncWorkThreadPool(poolName, backgroundThreadPoolDescriptor);
            asyncBackgroundProcessorPool.prestartAllCoreThreads();
        }

        // Same rule as the background pool, with the "AsyncServletDispatcher-" prefix.
        if ( asyncDispatcherPool == null ) {
            WebContainerManagedThreadPoolDescriptor asyncDispatchThreadPoolDescriptor = contextDesc.getAsyncDispatchThreadPoolDescriptor();
            String poolName = asyncDispatchThreadPoolDescriptor.getName();

            if ( poolName == null ) {
                poolName = "AsyncServletDispatcher-" + contextDesc.getContextName();
            }

            asyncDispatcherPool = makeAsyncWorkThreadPool(poolName, asyncDispatchThreadPoolDescriptor);
            asyncDispatcherPool.prestartAllCoreThreads();
        }

        // Library dependencies are attached to the loader before descriptor and annotation
        // processing below.
        getWebModuleDeployer().addLibraryDependencies(contextLoader);

        // init naming env manager
        initNamingEnvManager();

        try {
            webAppDesc = readWebXml();

            // meta-data-complete check
            if (contextProperties.USE_METADATA_COMPLETE_DEPLOY.value) {
                webAppDesc.setMetadataComplete(true);
            }
            // validate deployment descriptor
            if (!webAppDesc.isMetadataComplete()) {
                // Annotations are validated and merged before web fragments. Fragments are read in
                // the order given by the absolute-ordering descriptor.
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
            // A StartingException passes through unchanged; any other exception is wrapped with a
            // generic descriptor-processing message.
            if (e instanceof StartingException) {
                throw (StartingException) e;
            }

            throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3117), e);
        }

        Map<String, ServletDescriptor> servletDescriptors = webAppDesc.getServletDescriptors();
        for (ServletDescriptor servletDesc : servletDescriptors.values()) {
            String servletClass = servletDesc.getServletClass();
            // The first FacesServlet mapping found marks the app as JSF; the rest are not checked.
            if ("javax.faces.webapp.FacesServlet".equals(servletClass)) {
                isJsfApplication = true;
                break;
            }
        }

        aliasing = new Aliasing(contextDesc.getAliasing());

        initPipeline();

        try {
            // Any Throwable, Errors included, becomes a StartingException.
            prepareOSGiSupport(jeusWebDD);
            if (oSGiApplicationSupport != null) {
                contextLoader.setBundleClassLoadingDelegate(oSGiApplicationSupport.getBundleClassLoadingDelegate());
            }
        } catch (Throwable t) {
            throw new StartingException(t);
        }

        java.lang.String redirectStrategyRefClass = contextDesc.getRedirectStrategyRefClass();
        if (redirectStrategyRefClass != null) {
            try {
                // The class is loaded through the context loader and needs an accessible no-arg
                // constructor. Any failure aborts startup.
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

        // Everything up to the finally block runs with the context loader switched in.
        // postContextSwitch sits in finally so the switch is undone even when startup fails.
        WebAppContextSwitch.preContextSwitch(contextLoader);

        try {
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
            // Defaults are applied after the session descriptor has been read.
            setSessionTrackingModesInternal(getDefaultSessionTrackingModes());

            // set up context start configuration

            configureWebApp(webModuleDeployer);

            Set<Class> handlesTypesClasses;
            // The exclusion set is filled before initializers are prepared. When scanning is off,
            // an empty set is still passed on so the handles-types search runs with nothing to
            // match.
            fillExcludedServletContainerInitializer();
            if ( contextProperties.SCAN_SERVLET_CONTAINER_INITIALIZERS.value ) {
                handlesTypesClasses = listenerManager.prepareServletContainerInitializer(excludedServletContainerInitializers);
            } else {
                handlesTypesClasses = Collections.emptySet();
            }

            searchAnnotationsForHandlesTypes(handlesTypesClasses);

            if (!webAppDesc.isMetadataComplete()) {
                searchAnnotationsForListener();

                searchAnnotationsForCDIArchive();

                ManagedBeanManager managedBeanManager = webModuleDeployer.prepareManagedBeanManager(contextLoader);
                managedBeanManager.initAllManagedBeans();
            }
        } catch (Exception e) {
            if (e instanceof StartingException) throw (StartingException) e;

            throw new StartingException(e);
        } finally {
            WebAppContextSwitch.postContextSwitch();
        }

        // context specific scope configuration check
        checkSpecificScopeClusterConfig();
    }

    /**
     * The target-session-cluster setting in the JEUS web descriptor overrides sessionClusterName,
     * and a null name means no check. A named cluster is rejected when the domain-wide cluster is
     * on or sessions are shared, and it must exist as a specific-scope config.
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
     * Needs the EJB engine to be in use, otherwise startup fails. The engine is started here only
     * when it is not running and is not set to init on startup. Returns null when the module holds
     * no beans; in that case the MBean is never registered.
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
                // The MBean and its deployer refer to each other, so the MBean is set up before
                // initialize runs.
                mbean.setDeployer(ejbModuleDeployer);

                // 3. initialize EJBModuleDeployer
                ApplicationDeploymentDescription applicationDeploymentDescription = webModuleDeployer.getApplicationDeploymentDescription();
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

                // Extra standard archives become additional roots of the EJB module.
                for (AbstractArchive archive : this.webModuleStandardArchiveList) {
                    ejbModuleDeployer.addAnotherRootArchive(archive);
                }

                ejbModuleDeployer.setModuleUri(webModuleDeployer.getModuleUri());
                // The EJB module shares this web context's class loader and naming environments.
                ejbModuleDeployer.setClassLoader(contextLoader);
                ejbModuleDeployer.setWebMetadataComplete(webAppDesc.isMetadataComplete());
                ejbModuleDeployer.setServletContext(this);
                ejbModuleDeployer.setOwnerDeployer(webModuleDeployer);
                ejbModuleDeployer.setPersistenceUnits(webModuleDeployer.getPersistenceUnits());
                ejbModuleDeployer.setNamingEnvironment(namingEnvManager.getNamingEnvironment());
                ejbModuleDeployer.setModuleNamingEnvironment(namingEnvironment);
                ejbModuleDeployer.setAppNamingEnvManager(webModuleDeployer.getAppNamingEnvManager());
                // Role mapping is optional in the JEUS web descriptor.
                if (jeusWebDD.getRoleMapping() != null)
                    ejbModuleDeployer.setRoleMappingFromWebDD(jeusWebDD.getRoleMapping().getRolePermission());

                // 4. distribute EJBModule
                ejbModuleDeployer.distribute1();

                // 5. register EJBModule MBean
                if (ejbModuleDeployer.containsBeans()) {
                    ((EJBModule) ejbModuleDeployer.getJ2EEDeployedObject()).registerMBean();
                } else {
                    ejbModuleDeployer = null;
                }

                return ejbModuleDeployer;
            } catch (Exception e) {
                // A partly distributed module is undistributed. Errors from that cleanup are
                // dropped so the original cause is what gets thrown.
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

}
