package jeus.servlet.engine;
import static jeus.servlet.logger.message.JeusMessage_WebContainer2.*;

import java.util.Date;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.ServletRequestAttributeListener;
import javax.servlet.ServletRequestListener;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionIdListener;
import javax.servlet.http.HttpSessionListener;
import jeus.container.managedbean.ManagedBeanAnnotationProcessor;
import jeus.container.managedbean.ManagedBeanInfo;
import jeus.container.managedbean.ManagedBeanManager;
import jeus.container.namingenv.EnvironmentContext;
import jeus.container.namingenv.NamingEnvManager;
import jeus.container.namingenv.NamingEnvironment;
import jeus.container.security.WebSecurityAnnotationProcessor;
import jeus.deploy.ValidationException;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.descriptor.sessioncluster.SessionClusterDescriptor;
import jeus.security.base.Policy;
import jeus.servlet.ServletLoggers;
import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.deployment.descriptor.ContextDescriptor;
import jeus.servlet.deployment.descriptor.SessionCookieDescriptor;
import jeus.servlet.deployment.descriptor.SessionDescriptor;
import jeus.servlet.deployment.descriptor.WebAppDescriptor;
import jeus.servlet.engine.mapper.MapperResult;
import jeus.servlet.listener.ListenerManager;
import jeus.servlet.loader.ContainerManagedInstanceReloader;
import jeus.servlet.loader.ContextLoader;
import jeus.servlet.property.ContextProperties;
import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.xml.XMLUtils;
import jeus.xml.binding.jeusDD.SessionConfigType;

import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;

/**
 * Servlet context of one web module. Most programmatic registration methods run the same guards in
 * the same order: argument check, not yet initialized, excluded-jar TLD marker,
 * unsupported-operation marker.
 */
public class Context implements ServletContext {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine");

    private final WebRequestStatistic webRequestStatistic = new WebRequestStatistic();
    private final WebModuleDeployer webModuleDeployer;
    private final ContextProperties contextProperties;

    private final Map<String, Object> execContextParamMap = new HashMap<>();

    private final String contextName;
    private final String contextPath;

    /**
     * Built during field initialization with a reference to this context, before the constructor
     * body has run.
     */
    private final SessionCookieConfigImpl sessionCookieConfig = new SessionCookieConfigImpl(this);

    private final Set<String> excludedJars = new HashSet<>();
    private final String mappedApplicationIndex;
    private final Set<ManagedBeanInfo> programmaticallyAddedManagedBeans = new LinkedHashSet<>();
    private Date creationTime;

    private ServletManager servletManager;
    private ListenerManager listenerManager;
    private WebSessionManager webSessionManager;
    private NamingEnvManager namingEnvManager;
    private ContextDescriptor contextDesc;
    private WebAppDescriptor webAppDesc;
    private SessionDescriptor thisSessionConfig;
    private SessionCookieDescriptor mergedSessionCookieDescriptor;
    private NamingEnvironment namingEnvironment;
    private EnvironmentContext envContext;
    private ContextLoader contextLoader;
    private Policy applicationPolicy;
    private String sessionClusterName;
    private boolean isJsfApplication;

    private BeanDeploymentArchive beanDeploymentArchive;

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

    /**
     * Returns null whenever there is no application policy, even though the deployer may know a
     * security domain name.
     */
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

    /**
     * Returns the live map, not a copy. The guard methods below read their marker keys from it, so
     * entries written here change which operations are allowed.
     */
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
     * The time stamp is passed through unchanged to the session manager, which decides which
     * sessions to drop.
     */
    public void scavengeSessions(long timeStamp) {
        webSessionManager.scavenge(timeStamp);
    }

    /**
     * Sessions count as distributable if any of these holds: the application is clustered, a
     * session cluster name is set, or the domain has a domain-wide session cluster.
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
     * With no session descriptor, the schema default of SessionConfigType for this element is
     * used. The three getters below follow the same fallback.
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
     * descriptor must be set by then. After that, the manager's max inactive interval is returned.
     */
    public int getSessionTimeout() {
        if (webSessionManager == null) {
            return thisSessionConfig.getTimeout();
        } else {
            return webSessionManager.getMaxInactiveInterval();
        }
    }

    /**
     * Writes only the session descriptor, in minutes. Because of the status guard, it can run only
     * before the context is initialized.
     */
    public void setSessionTimeout(int minute) {
        checkContextStatus();
        checkUnsupportedOperation();
        thisSessionConfig.setTimeout(minute);
    }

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

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(32);
        builder.append("ServletContext[name=").append(contextName)
                .append(", path=").append(contextPath)
                .append(", ctime=").append(creationTime);
        // Application time and index are appended only when a mapped application index exists.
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

    /**
     * Returns the live set, so callers can add or remove entries directly.
     */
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

    private void checkStringArgument(String s) {
        if (s == null || s.isEmpty()) {
            throw new IllegalArgumentException(
                    JeusMessageBundles.getMessage(_3141));
        }
    }

    /**
     * Programmatic registration is allowed only before the context is initialized. After that it
     * throws IllegalStateException.
     */
    private void checkContextStatus() {
        if (isContextInitialized()) {
            throw new IllegalStateException(
                    JeusMessageBundles.getMessage(_3004, new Object[]{contextName}));
        }
    }

    /**
     * A non-null marker under this key rejects adding servlets, filters and JSP files. The
     * addListener methods do not check it.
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
     * Any non-null value under this key in the execution context map blocks the call. Unlike the
     * status check, this guard also covers lookups, the create methods and the session cookie
     * config, so it applies after initialization too.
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
     * Runs annotation processing for a class registered through the programmatic API. A class the
     * naming environment has already checked is skipped entirely, so repeated registrations of one
     * class process its annotations only once. Security annotations are processed only when the
     * flag is true.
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
                // Kept in a LinkedHashSet, so beans stay in the order they were added. A bean
                // equal to one already held is not added twice.
                programmaticallyAddedManagedBeans.add(managedBeanInfo);
            }
        }
    }

    public ServletRegistration.Dynamic addServlet(String servletName, String className) {
        checkStringArgument(servletName);
        checkContextStatus();
        checkExcludedJarTld();
        checkUnsupportedOperation();

        String runAs = null;
        // A null or empty class name skips annotation processing. The servlet is still registered
        // under its name, with no run-as role.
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

    public ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet) {
        checkStringArgument(servletName);
        // SingleThreadModel instances are rejected before any context state is checked. A null
        // servlet is not allowed, because its class name is read below.
        if (servlet instanceof SingleThreadModel) {
            throw new IllegalArgumentException(
                    JeusMessageBundles.getMessage(_3130, new Object[]{SingleThreadModel.class.getName()}));
        }
        checkContextStatus();
        checkExcludedJarTld();
        checkUnsupportedOperation();

        // The instance is registered as given. No annotation processing is run and no run-as role
        // is set.
        return servletManager
                .initServletProgrammatically(servletName, servlet.getClass().getName(), servlet, null, webModuleDeployer);
    }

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

    public ServletRegistration.Dynamic addJspFile(String jspName, String jspFile) {
        checkStringArgument(jspName);
        checkContextStatus();
        checkExcludedJarTld();
        checkUnsupportedOperation();

        return servletManager.initJspProgrammatically(jspName, jspFile);
    }

    /**
     * Has no initialization-status guard, so it can be called after the context is initialized.
     * Any Throwable, including an Error, comes back wrapped in a ServletException.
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

    public ServletRegistration getServletRegistration(String servletName) {
        // A null name returns null before the unsupported-operation guard, so a null lookup never
        // throws here.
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

    public FilterRegistration.Dynamic addFilter(String filterName, String className) {
        checkStringArgument(filterName);
        checkContextStatus();
        checkExcludedJarTld();
        checkUnsupportedOperation();

        if (className != null && !className.isEmpty()) {
            try {
                final Class<?> clazz = contextLoader.loadClass(className);
                // For filters added by name or class, security annotations are not processed.
                // createFilter below passes true.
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
     * The instance is registered without annotation processing.
     */
    public <T extends EventListener> void addListener(T t) {
        checkContextStatus();
        checkUnsupportedOperation();

        listenerManager.addListenerProgrammatically(t.getClass().getName(), t);
    }

    public <T extends EventListener> T createListener(Class<T> clazz) throws ServletException {
        checkUnsupportedOperation();

        // A null class returns null, but only after the unsupported-operation guard has passed.
        if (clazz == null) {
            return null;
        }

        // Only the seven servlet and session listener types listed here are accepted. Any other
        // class is rejected before any annotation processing or instantiation.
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

}
