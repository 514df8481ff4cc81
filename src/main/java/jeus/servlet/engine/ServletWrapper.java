/*
 * Wraps one servlet for the engine, which calls executeServlet per request. Each request first
 * gets the servlet's multipart settings, then passes through the suspended, disabled and
 * unavailable checks in that order. Only then is an instance borrowed from the reloader, run under
 * the run-as identity and handed back. The unavailable state is a single timestamp, written by
 * markUnavailable and read and reset by executeServlet, while the suspended flag is changed only
 * through the management operations. Service times go to the management bean's statistic when the
 * bean was created.
 */
package jeus.servlet.engine;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.Collection;
import java.util.logging.Level;

import javax.servlet.MultipartConfigElement;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;

import jeus.management.j2ee.J2EEDeployedObject;
import jeus.management.j2ee.servlet.ServletInfo;
import jeus.management.j2ee.statistics.TimeStatisticHolder;
import jeus.security.container.web.ServletSecurity;
import jeus.security.resource.PrincipalImpl;
import jeus.security.util.JACCUtil;
import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.loader.ServletReloader;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.management.ServletInternal;
import jeus.util.ExecutionContext;
import jeus.util.logging.JeusLogger;

/**
 * One servlet of a context: it loads, initializes, runs and destroys the servlet through its
 * reloader, answers 503 while the servlet is suspended or temporarily unavailable, takes a
 * servlet that declared itself permanently unavailable out of service, runs it under its run-as
 * identity, and records its service times in its management bean.
 */
public class ServletWrapper extends ExecutionWrapper {
    protected static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine");

    protected static final Method SERVLET_SERVICE_METHOD;

    static {
        try {
            // Reflective handle to Servlet.service, needed because runThroughSecurity hands the
            // servlet to the security layer as a method plus arguments rather than calling it
            // directly; if the lookup failed, the class would fail to initialize.
            SERVLET_SERVICE_METHOD = Servlet.class.getMethod("service", ServletRequest.class, ServletResponse.class);
        } catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Unavailable time used when a servlet names none: 60 seconds, as the specification allows. */
    private static final long DEFAULT_UNAVAILABLE_MILLIS = 60000L;

    protected final ServletConfigImpl servletConfig;
    protected final ServletReloader reloader;
    protected final ServletManager servletManager;
    /**
     * Stays null when no management bean was registered, so every use checks for null first.
     */
    protected TimeStatisticHolder serviceTimeStat;
    /** The run-as identity of the servlet, or null. */
    protected Principal userPrincipal;

    private ServletInternal servletMBean;
    /**
     * Volatile so a flag changed by the management operations is seen by request threads without
     * locking.
     */
    private volatile boolean suspended;
    /** 0: available; Long.MAX_VALUE: permanently unavailable; else unavailable until that time. */
    private volatile long unavailableUntil;

    public ServletWrapper(Context context, ServletConfigImpl servletConfig, ServletReloader reloader) {
        super(context);
        this.servletConfig = servletConfig;
        this.reloader = reloader;
        this.servletManager = servletConfig.getServletManager();
        updateRunAsIdentity();
        registerMBean();
    }

    private void registerMBean() {
        // A context without a deployer, or a module without an object name, gets no bean and so no
        // service-time statistic.
        J2EEDeployedObject module = context.getWebModuleDeployer() == null ? null
                : context.getWebModuleDeployer().getJ2EEDeployedObject();
        if (module == null || module.getObjectName() == null) {
            return;
        }
        try {
            // Only a RuntimeException from bean creation is absorbed, and it is logged at FINE
            // only.
            servletMBean = (ServletInternal) ServletInternal.createMBean(getName(), module.getObjectName(), this);
            serviceTimeStat = servletMBean.getALL_THREAD_COUNT();
        } catch (RuntimeException e) {
            // a servlet without its management bean still serves
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, JeusMessage_WebContainer2._3233, getName(), e);
            }
        }
    }

    ServletInternal getServletMBean() {
        return servletMBean;
    }

    void updateRunAsIdentity() {
        String runAs = servletConfig.getRunAsRole();
        userPrincipal = (runAs == null) ? null : new PrincipalImpl(runAs);
    }

    @Override
    public String getName() {
        return servletConfig.getServletName();
    }

    @Override
    public String getClassName() {
        String className = servletConfig.getClassName();
        // A servlet declared by a JSP file has no class name, so its JSP path is reported instead.
        return (className != null) ? className : servletConfig.getJspFile();
    }

    public ServletConfig getServletConfig() {
        return servletConfig;
    }

    public String getRunAsRole() {
        return servletConfig.getRunAsRole();
    }

    /**
     * Loads and initializes the servlet now.
     */
    public void load() throws ServletException {
        try {
            // Borrowing an instance and handing it straight back is what makes the reloader create
            // it now rather than on the first request.
            reloader.putServlet(reloader.getServlet());
        } catch (UnavailableException e) {
            markUnavailable(e);
            throw e;
        }
    }

    /**
     * Also records the multipart configuration the servlet's request parts are read with.
     */
    @Override
    public void prepareExecutionContext() {
        super.prepareExecutionContext();
        ExecutionContext executionContext = ExecutionContext.getExecutionContext();
        MultipartConfigElement multipartConfig = servletConfig.getMultipartConfig();
        if (multipartConfig != null) {
            executionContext.put(HttpServletRequestImpl.MULTIPART_CONFIG_CONTEXT_NAME, multipartConfig);
        } else {
            // Removing the entry when this servlet has none keeps an entry already in the context
            // from applying to this servlet's parts.
            executionContext.remove(HttpServletRequestImpl.MULTIPART_CONFIG_CONTEXT_NAME);
        }
    }

    @Override
    protected boolean isAsyncSupported() {
        return servletConfig.isAsyncSupported();
    }

    /**
     * Makes the run-as identity the caller identity of the thread when the servlet has a run-as
     * role. Returns true when the caller must clear it after the service call.
     */
    protected boolean loginRunAsIdentityIfNeeded() {
        if (servletConfig.getRunAsRole() == null) {
            return false;
        }
        // The principal is built from the role only in updateRunAsIdentity, so it can be null
        // while a role is set; the method still returns true then, and the caller checks both
        // values before clearing.
        if (userPrincipal != null) {
            ServletSecurity.loginServletRunAsIdentity(context.getSecurityDomain(), servletConfig.getRunAsRole());
        }
        return true;
    }

    @Override
    public void executeServlet(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        prepareExecutionContext();

        WebContainerManager containerManager = context.getVirtualHost().getContainerManager();
        // Suspension wins over the disabled and unavailable states, so a suspended servlet always
        // gets the suspend answer.
        if (suspended) {
            containerManager.getSuspendServlet().service(request, response);
            return;
        }
        if (!servletConfig.isEnabled()) {
            containerManager.getUnavailableServlet().service(request, response);
            return;
        }
        // Read once so both comparisons see the same value even if markUnavailable writes it
        // meanwhile.
        long until = unavailableUntil;
        if (until != 0) {
            if (until == Long.MAX_VALUE) {
                // A permanently unavailable servlet gets an exception, not the 503 page, and never
                // comes back on its own.
                throw new UnavailableException(getName());
            }
            if (System.currentTimeMillis() < until) {
                containerManager.getUnavailableServlet().service(request, response);
                return;
            }
            // Example: marked at time T for 30 seconds, requests before T+30000 get the
            // unavailable page and the first one after resets the field and reaches the servlet.
            unavailableUntil = 0;
        }

        Servlet servlet = null;
        try {
            servlet = reloader.getServlet();
            // The clock is read only when there is a statistic to record into.
            long serviceStartTime = (serviceTimeStat != null) ? System.currentTimeMillis() : 0;
            boolean needLogout = loginRunAsIdentityIfNeeded();
            try {
                Boolean authorized = (Boolean) request.getAttribute("jeus.servlet.request.authorized");
                // The security layer is used only when JACC is on and the request carries the
                // attribute TRUE; a missing attribute means a plain call, and the null check keeps
                // the unboxing from failing.
                if (JACCUtil.isJACCUsed() && authorized != null && authorized) {
                    runThroughSecurity(servlet, request, response);
                } else {
                    servlet.service(request, response);
                }
            } finally {
                // Runs even when service throws, so the run-as identity never outlives the call on
                // this thread.
                if (needLogout && userPrincipal != null) {
                    ServletSecurity.clearServletRunAsIdentity();
                }
            }
            // Only calls that return normally are timed; a thrown exception skips the recording.
            if (serviceTimeStat != null) {
                serviceTimeStat.addData(System.currentTimeMillis() - serviceStartTime);
            }
        } catch (UnavailableException e) {
            markUnavailable(e);
            throw e;
        } finally {
            if (servlet != null) {
                // The borrowed instance goes back to the reloader whether service succeeded or
                // threw.
                reloader.putServlet(servlet);
            }
        }
    }

    private static void runThroughSecurity(Servlet servlet, ServletRequest request, ServletResponse response)
            throws ServletException, IOException {
        try {
            ServletSecurity.runServletBusinessCode(servlet, SERVLET_SERVICE_METHOD, new Object[]{request, response});
        } catch (Exception e) {
            // Unwraps the exception types service may declare, plus runtime ones, so callers see
            // them as if service had been called directly; any other checked exception is wrapped
            // in a ServletException.
            if (e instanceof ServletException) {
                throw (ServletException) e;
            } else if (e instanceof IOException) {
                throw (IOException) e;
            } else if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new ServletException(e);
        }
    }

    /**
     * A permanently unavailable servlet is destroyed and stays out of service; a temporarily
     * unavailable one gets 503 answers for the time it named.
     */
    private void markUnavailable(UnavailableException e) {
        if (e.isPermanent()) {
            unavailableUntil = Long.MAX_VALUE;
            reloader.destroy();
        } else {
            int seconds = e.getUnavailableSeconds();
            // Example: 30 seconds gives now + 30000 ms, and 0 or a negative value gives the 60000
            // ms default; multiplying by 1000L keeps large second counts from overflowing int.
            unavailableUntil = System.currentTimeMillis() + (seconds > 0 ? seconds * 1000L : DEFAULT_UNAVAILABLE_MILLIS);
        }
    }

    /**
     * Always succeeds; requests already inside the servlet are not interrupted, only later ones
     * see the flag.
     */
    public boolean execSuspend() {
        suspended = true;
        return true;
    }

    public boolean execResume() {
        suspended = false;
        return true;
    }

    @Override
    public void clearStatistic() {
        // Resets the base class statistics and then this servlet's service-time statistic, if it
        // has one.
        super.clearStatistic();
        if (serviceTimeStat != null) {
            serviceTimeStat.reset();
        }
    }

    public ServletInfo getServletInfo() {
        ServletInfo info = new ServletInfo();
        info.setServletName(getName());
        info.setServletClass(getClassName());
        Collection<String> mappings = servletManager.getMappings(getName());
        // The array holds every URL pattern the servlet manager maps to this servlet's name.
        info.setUrlPatterns(mappings.toArray(new String[0]));
        info.setLoadOnStartup(servletConfig.getLoadOnStartup());
        info.setRegistrationType(servletConfig.getRegistrationType());
        info.setSuspended(suspended);
        return info;
    }

    /**
     * Takes the servlet out of service: destroys its instance and its management bean.
     */
    public void destroy() {
        // Any Throwable from destroying the instance is only logged, so the management bean is
        // still removed afterwards.
        try {
            reloader.destroy();
        } catch (Throwable t) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3233_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3233_LEVEL, JeusMessage_WebContainer2._3233, getName(), t);
            }
        }
        if (servletMBean != null) {
            servletMBean.destroyMBean();
        }
    }

    @Override
    public String toString() {
        return "ServletWrapper{" + servletConfig + '}';
    }
}
