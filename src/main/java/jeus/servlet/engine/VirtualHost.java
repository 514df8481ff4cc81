/*
 * Represents one named virtual host that owns the web contexts deployed under it. Contexts are
 * kept by context path through a ContextManager, and one path can hold several contexts at once.
 * The constructor binds a pipeline to the host, and initPipeline later installs its basic valve.
 * An access logger is set up only for hosts other than DEFAULT_HOST and SYSTEM_HOST. deployContext
 * builds and initializes a Context and registers its object name for monitoring; during graceful
 * redeployment it parks the new context until startGracefullyDistributedContext makes it routable.
 * Request lookup picks among a path's contexts by session cookie, and undeployContext removes one
 * context by application index or the whole path.
 */
package jeus.servlet.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;
import javax.servlet.http.Cookie;

import jeus.deploy.deployer.description.GracefulRedeploymentInformation;
import jeus.deploy.deployer.state.ApplicationState;
import jeus.management.j2ee.DeploymentContext;
import jeus.management.j2ee.J2EEManagedObjectSupport;
import jeus.security.base.Policy;
import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.cookie.CookieHeader;
import jeus.servlet.deployment.ConfigUtil;
import jeus.servlet.deployment.StartingException;
import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.deployment.descriptor.ContextDescriptor;
import jeus.servlet.engine.descriptor.VirtualHostDescriptor;
import jeus.servlet.logger.AccessLogger;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.management.WebEngineMoInternal;
import jeus.servlet.management.WebModuleInternal;
import jeus.servlet.property.VirtualHostProperties;
import jeus.servlet.valve.Pipeline;
import jeus.servlet.valve.ValveBase;
import jeus.servlet.valve.VirtualHostBasicValve;
import jeus.util.collections.CopyOnWriteHashMap;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

/**
 * It has Context inside, and has unique name.
 * Besides user defined virtual hosts, there are
 * DEFAULT_HOST (default virtual host) and SYSTEM_HOST (system virtual host).
 */
public final class VirtualHost {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.virtualhost");

    private final WebContainerManager webContainerMngr;

    /**
     * Descriptor of this virtual host
     */
    private final VirtualHostDescriptor virtualHostDescriptor;

    /**
     * Properties of this virtual host
     */
    private final VirtualHostProperties virtualHostProperties;

    /**
     * Contexts created during a graceful redeployment, keyed by context path, that are initialized
     * but not yet reachable through contextManager; startGracefullyDistributedContext or
     * undeployContext takes them out again.
     */
    private final Map<String, Context> distributedServletContextMap = new CopyOnWriteHashMap<String, Context>();

    /**
     * Maps each context path to a ContextHolder that may hold more than one Context for that path;
     * request routing, undeployment and snapshots all read from it.
     */
    private final ContextManager contextManager = new ContextManager();

    /**
     * Stays null for DEFAULT_HOST and SYSTEM_HOST, and when configuration throws; getAccessLogger
     * then falls back to the container's logger.
     */
    private AccessLogger accessLogger;

    /**
     * Taken from the descriptor and linked back to this host in the constructor; it has no basic
     * valve until initPipeline runs.
     */
    private Pipeline pipeline;

    /**
     * Creates virtual host
     */
    public VirtualHost(WebContainerManager webContainerMngr, VirtualHostDescriptor virtualHostDescriptor) {
        this.webContainerMngr = webContainerMngr;
        this.virtualHostDescriptor = virtualHostDescriptor;

        // isDefault and isSystem read the name through the descriptor, so virtualHostDescriptor
        // must already be assigned when this check runs.
        if (!isDefault() && !isSystem()) {
            try {
                accessLogger = ConfigUtil.configureAccessLog(virtualHostDescriptor.getAccessLogType(), virtualHostDescriptor.getVirtualHostName());
            } catch (Throwable t) {
                // A failure here is only logged, so the host is still created, just without its
                // own access logger.
                if (logger.isLoggable(JeusMessage_WebContainer0._1000_LEVEL)) {
                    logger.log(JeusMessage_WebContainer0._1000_LEVEL, JeusMessage_WebContainer0._1000, t);
                }
            }
        }

        // Seeded with the container's previous and current changed properties, after which init
        // applies the host descriptor's own properties on top.
        this.virtualHostProperties = new VirtualHostProperties(webContainerMngr.getContainerProperties().previousChangedProperties, webContainerMngr.getContainerProperties().currentChangedProperties);
        this.virtualHostProperties.init(virtualHostDescriptor.getProperties());

        // getDescriptor returns the field assigned above, so this must come after that assignment.
        pipeline = getDescriptor().getPipeline();
        pipeline.setVirtualHost(this);
    }

    /**
     * Must run after construction, because the constructor only binds the pipeline to this host
     * and does not give it a basic valve.
     */
    public void initPipeline() {
        ValveBase basic = new VirtualHostBasicValve();
        basic.setPipeline(pipeline);
        pipeline.setBasic(basic);
    }

    /**
     * Creates web context and registers into this virtual host.
     */
    public Context
    deployContext(final WebEngineMoInternal webEngineMo,
                  final ContextDescriptor ctxDesc,
                  Policy appPolicy,
                  ClassLoader classloader,
                  final WebModuleDeployer webModuleDeployer) throws StartingException {
        /*
         * Creates Context
         */
        Context context = null;
        // The context name is checked against the existing context during graceful redeployment,
        // while the path selects the holder.
        String contextName = ctxDesc.getContextName();
        String contextPath = ctxDesc.getContextPath();

        // Set only once the object name is actually registered, so the catch block undoes only a
        // registration that happened.
        boolean isCtxNameRegisteredInMornitoring = false;
        final DeploymentContext deploymentContext = DeploymentContext.currentContext();
        try {
            context = new Context(this, webModuleDeployer, ctxDesc);

            // Monitoring registration is made only on a normal deployment; during graceful
            // redeployment no name is added here.
            if (!deploymentContext.isGracefulRedeploymentProgressing()) {
                ObjectName objectName;
                // The representative MBean supplies the object name when there is one; otherwise
                // the deployed object's own name is used.
                final J2EEManagedObjectSupport representativeMBean = webModuleDeployer.getRepresentativeMBean();
                if (representativeMBean != null) {
                    objectName = representativeMBean.getObjectName();
                } else {
                    objectName = webModuleDeployer.getJ2EEDeployedObject().getObjectName();
                }
                webEngineMo.addWebModuleObjectName(contextName, objectName);
                isCtxNameRegisteredInMornitoring = true;
            }

            ((WebModuleInternal) webModuleDeployer.getJ2EEDeployedObject()).setWebContainerManagerObjectName(webEngineMo.getobjectName());

            // The context is fully initialized before it becomes reachable, either through
            // addContext or later from the parking map.
            context.init(appPolicy, classloader);

            // Graceful redeployment requires an existing holder for the same path whose first
            // context has the same context name. That context is recorded as the undeploy
            // candidate, and the new one is parked in distributedServletContextMap rather than
            // added to the holder.
            if (deploymentContext.isGracefulRedeploymentProgressing()) {
                ContextHolder contextHolder = contextManager.getContextHolder(contextPath);
                if (contextHolder == null) {
                    throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3167, new Object[]{contextName}));
                }

                // The selector takes the first context in the holder's list as the one being
                // replaced.
                Context undeployCandidate = contextHolder.getContext(new ContextHolder.Selector() {
                    @Override
                    public Context select(List<Context> contextList) {
                        return contextList.get(0);
                    }
                });
                if (!(undeployCandidate.getContextName().equals(contextName))) {
                    throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3167, new Object[]{contextName}));
                }

                deploymentContext.setContextData("jeus.deploy.graceful-redeploy.undeploy-candidate", undeployCandidate);
                distributedServletContextMap.put(contextPath, context);
            } else {
                GracefulRedeploymentInformation gracefulRedeploymentInformation = webModuleDeployer.getGracefulRedeploymentInformation();
                boolean gracefulRedeploymentSupported = gracefulRedeploymentInformation != null ?
                        gracefulRedeploymentInformation.isGracefulRedeploymentSupported() : false;
                // On a normal deployment the context becomes routable for its path straight away.
                addContext(contextPath, context);
            }
        } catch (Throwable th) {
            if (isCtxNameRegisteredInMornitoring) {
                webEngineMo.removeWebModuleObjectName(contextName);
            }
            if (context != null) {
                context.execTerminate(0L);
            }
            if (th instanceof StartingException) {
                throw (StartingException) th;
            } else {
                throw new StartingException(th);
            }
        }

        return context;
    }

    public void addContext(String contextPath, Context context) {
        contextManager.addContext(contextPath, context);
    }

    /**
     * Moves a parked context into the routable holder for its path; does nothing if none is
     * parked, for example after undeployContext already removed it.
     */
    public void startGracefullyDistributedContext(String contextPath) {
        Context distributedServletContext = distributedServletContextMap.remove(contextPath);

        if (distributedServletContext != null) {
            addContext(contextPath, distributedServletContext);
        }
    }

    /**
     * Returns context holder by contextPath.
     */
    public ContextHolder getContextHolder(String contextPath) {
        return contextManager.getContextHolder(contextPath);
    }

    /**
     * Returns context by contextPath.
     */
    public Context getContextByPath(String path, HttpServletRequestImpl request, String reqSessionIdAppIndex, String appIndexFromRequestURI) {
        // Returns null when no holder exists for the path.
        ContextHolder ctxHolder = contextManager.getContextHolder(path);
        if(ctxHolder != null) {
            return getContextFromHolder(ctxHolder, request, reqSessionIdAppIndex, appIndexFromRequestURI);
        }

        return null;
    }

    private Context getContextFromHolder(ContextHolder ctxHolder, final HttpServletRequestImpl httpServletRequest, String reqSessionIdAppIndex, String appIndexFromRequestURI) {
        Context targetContext = null;

        // With no request and no URI index, or with a single context, the holder chooses without a
        // selector. In that case a request is counted only while the deployer can still serve;
        // otherwise null is returned. With no request but a URI index and several contexts,
        // neither branch runs and null is returned.
        if ((httpServletRequest == null && appIndexFromRequestURI == null) || ctxHolder.getContextList().size() == 1) {
            // Non-request call,
            // Non-request,Non-request-URI call,
            // The only one context holder,
            // Select the only one and return
            targetContext = ctxHolder.getContext(null);

            if (httpServletRequest != null) {
                WebModuleDeployer webModuleDeployer = targetContext.getWebModuleDeployer();
                ApplicationState deployerState = webModuleDeployer.getState();
                if (ApplicationState.isServiceProvidable(deployerState)) {
                    // Access count is increased only when the module can provide service.
                    targetContext.incrementAccessCount();
                } else {
                    // Undeploy occurs during this method being performed,
                    // In this case, targetContext is in destroy state
                    targetContext = null;
                }
            }
        } else if (httpServletRequest != null) {
            /*
             * Return context for given cookie from request
             */
            // listed once: every context the selector tries parses the same headers
            final List<String> cookieStrings = Collections.list(httpServletRequest.getHeaders("cookie"));

            targetContext = ctxHolder.getContext(new ContextHolder.Selector() {
                @Override
                public Context select(List<Context> contextList) {
                    // The list passed to the selector may hold a single context, which needs no
                    // cookie check.
                    if (contextList.size() == 1) {
                        return contextList.get(0);
                    }

                    // Walks from the last context down to index 1, testing only contexts whose
                    // deployer can serve this request, each with cookies parsed by its own
                    // CookieHeader. Index 0 is never tested and is the fallback. For example, with
                    // [A, B, C], C is tried, then B, and A is returned if neither matches.
                    List<Cookie> cookies = new ArrayList<Cookie>();
                    // skip first context
                    final int last = contextList.size() - 1;
                    for (int i = last; i > 0; i--) {
                        Context context = contextList.get(i);

                        CookieHeader cookieHeader = context.getCookieHeader();
                        for (String cookieString : cookieStrings) {
                            cookies.addAll(cookieHeader.parse(cookieString));
                        }

                        WebModuleDeployer webModuleDeployer = context.getWebModuleDeployer();
                        if (webModuleDeployer.isRetiringModuleServicable(httpServletRequest)) {
                            if (!cookies.isEmpty() && isContextMatched(cookies, context)) {
                                return context;
                            } else {
                                // After a failed match the parsed cookies are dropped, so the next
                                // context parses the headers again with its own CookieHeader.
                                cookies.clear();
                            }
                        }
                    }

                    return contextList.get(0);
                }
            });

            // Only a context that was actually selected has its access count increased.
            if(targetContext != null) {
                targetContext.incrementAccessCount();
            }
        }

        return targetContext;
    }

    /**
     * Returns true only if a cookie has this context's session cookie name and its value holds the
     * mapped application index at the context's index offset. The session manager must also find a
     * session for that value. For example, with index "02" at offset 4, "ABCD02EF" passes the
     * index check, while a value too short to reach offset 4 fails it.
     */
    private boolean isContextMatched(List<Cookie> cookies, Context context) {
        assert (!cookies.isEmpty());

        String sessionCookieName = context.getCachedSessionCookieName();
        for (Cookie c : cookies) {
            // check name of session cookie
            if (sessionCookieName.equals(c.getName())) {
                String sessionId = c.getValue();
                // If sessionId has application index,
                // Check it with appIndex of applying context
                if (sessionId != null && sessionId.regionMatches(context.getIndexOfSessionId(), context.getMappedApplicationIndex(), 0, context.getMappedApplicationIndex().length())) {
                    // Check for session of context
                    if (context.getWebSessionManager().getSession(sessionId) != null) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Removes context from this virtual host.
     */
    public void removeContext(String contextPath) {
        // Drops the whole holder for the path without terminating its contexts, unlike
        // undeployContext.
        contextManager.removeContextHolder(contextPath);
    }

    /**
     * Destroys and removes context by contextPath
     * but if targetApplicationIndex is not null, it must remove context corresponding targetApplicationIndex
     * @return if returns true, contextHolder is removed from contextHolders of this virtual host
     */
    public boolean undeployContext(String contextPath, String targetApplicationIndex, long gracefulUndeploymentTimeout) {
        // A parked context with the matching index is terminated and removed from the parking map
        // even if termination throws. The method returns false in that case because the routable
        // holder is left as it was.
        if (targetApplicationIndex != null) {
            Context distributedContext = distributedServletContextMap.get(contextPath);
            if (distributedContext != null && targetApplicationIndex.equals(distributedContext.getMappedApplicationIndex())) {
                try {
                    distributedContext.execTerminate(gracefulUndeploymentTimeout);
                } catch (Throwable th) {
                    // do nothing
                    return false;
                } finally {
                    distributedServletContextMap.remove(contextPath);
                }

                return false;
            }
        }

        boolean removeFromMap = false;
        ContextHolder contextHolder = contextManager.getContextHolder(contextPath);
        if (contextHolder != null) {
            List<Context> toBeUndeployed = new ArrayList<Context>();

            // With an index, only the first context whose mapped index equals it is removed, and
            // the holder is dropped only when that leaves it empty; without an index, every
            // context is taken and the holder is dropped.
            if (targetApplicationIndex != null) {
                Iterator<Context> itr = contextHolder.getContextList().iterator();

                while (itr.hasNext()) {
                    Context context = itr.next();
                    String mappedIndex = context.getMappedApplicationIndex();
                    if (targetApplicationIndex.equals(mappedIndex)) {
                        toBeUndeployed.add(context);
                        contextHolder.removeContext(context);
                        break;
                    }
                }

                removeFromMap = (contextHolder.getContextList().size() == 0);
            } else {
                toBeUndeployed.addAll(contextHolder.getContextList());
                removeFromMap = true;
            }

            // The holder is removed before its contexts are terminated, so new lookups stop
            // finding it while termination runs.
            if (removeFromMap) {
                contextManager.removeContextHolder(contextPath);
            }

            // Each context is terminated in its own try, so a failure on one does not stop the
            // rest.
            for (Context context : toBeUndeployed) {
                try {
                    context.execTerminate(gracefulUndeploymentTimeout);
                } catch (Throwable th) {
                    // do nothing
                }
            }
        }
        // if application index is null, removeFromMap always returns true
        return removeFromMap;
    }


    public Map<String, String> getJSPConfig() {
        return null;
    }

    public VirtualHostDescriptor getDescriptor() {
        return virtualHostDescriptor;
    }

    public String getName() {
        return virtualHostDescriptor.getVirtualHostName();
    }

    @Override
    public String toString() {
        return "VirtualHost[" + virtualHostDescriptor.getVirtualHostName() + "]";
    }

    public VirtualHostProperties getVirtualHostProperties() {
        return virtualHostProperties;
    }

    public WebContainerManager getContainerManager() {
        return webContainerMngr;
    }

    /**
     * Clears the context manager, then closes this host's own access logger if one was configured.
     */
    public void destroy() {
        contextManager.clear();
        if (accessLogger != null) {
            accessLogger.close();
        }
    }

    /**
     * The name comparison is exact and case-sensitive.
     */
    public boolean isDefault() {
        return "DEFAULT_HOST".equals(getName());
    }

    public boolean isSystem() {
        return "SYSTEM_HOST".equals(getName());
    }

    /**
     * For user requests the host's logger is returned only while it is enabled; for other callers
     * it is returned even when disabled. Otherwise, or when the host has no logger, the
     * container's logger is returned.
     */
    public AccessLogger getAccessLogger(boolean isUser) {
        if (accessLogger != null) {
            if (isUser && accessLogger.getEnabled()) {
                return accessLogger;
            } else if (!isUser) {
                return accessLogger;
            }
        }
        return webContainerMngr.getAccessLogger();
    }

    /**
     * Builds a new list across all holders of contexts that can provide service or are
     * DISTRIBUTED. Contexts parked in distributedServletContextMap are not in any holder and so
     * are left out.
     */
    public Collection<Context> getSnapshotContextList() {
        Collection<Context> c = new ArrayList<Context>();
        for (ContextHolder holder : contextManager.getContextHolders()) {
            for (Context context : holder.getContextList()) {
                ApplicationState deployerState = context.getState();
                if (ApplicationState.isServiceProvidable(deployerState) || deployerState == ApplicationState.DISTRIBUTED) {
                    c.add(context);
                }
            }
        }
        return c;
    }


    public void addHostName(String hostName) {
        virtualHostDescriptor.addHostNameAndPort(hostName);
    }

    public void removeHostName(String hostName) {
        virtualHostDescriptor.removeHostNameAndPort(hostName);
    }

    public Pipeline getPipeline() {
        return pipeline;
    }

    public ContextManager getContextManager() {
        return contextManager;
    }
}
