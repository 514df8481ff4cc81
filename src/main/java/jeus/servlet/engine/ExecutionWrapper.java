package jeus.servlet.engine;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import jeus.servlet.deployment.descriptor.LoginConfig;
import jeus.servlet.filter.FilterChainImpl;
import jeus.servlet.filter.FilterFactory;
import jeus.servlet.security.WebModuleSecurityUtil;
import jeus.util.ExecutionContext;

/**
 * What a request path of a context is mapped to: a servlet, the resource servlet, the JSP
 * servlet or a redirect. execute runs the filters of the dispatch and then the target;
 * executeServlet runs the target alone.
 */
public abstract class ExecutionWrapper {
    /** Execution-context key whose values on all dispatches must be true for async to be allowed. */
    public static final String ASYNC_SUPPORTED_CONTEXT_NAME = "jeus.servlet.async.supported";

    protected final Context context;
    private final WebRequestStatistic requestStatistic = new WebRequestStatistic();

    protected ExecutionWrapper(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** The servlet name of the target. */
    public abstract String getName();

    /** The class of the target, for logs and management. */
    public abstract String getClassName();

    public void execute(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        FilterChainImpl filterChain = FilterFactory.getInstance().createFilterChain(this, request);
        if (filterChain != null) {
            filterChain.doFilter(request, response);
        } else {
            executeServlet(request, response);
        }
    }

    public abstract void executeServlet(ServletRequest request, ServletResponse response) throws ServletException, IOException;

    /**
     * Records in the dispatch's execution context what the target requires of it; here whether
     * the target allows async processing. Called before the filters of the dispatch run.
     */
    public void prepareExecutionContext() {
        ExecutionContext executionContext = ExecutionContext.getExecutionContext();
        if (!isAsyncSupported()) {
            executionContext.put(ASYNC_SUPPORTED_CONTEXT_NAME, Boolean.FALSE);
        } else if (!executionContext.containsKey(ASYNC_SUPPORTED_CONTEXT_NAME)) {
            executionContext.put(ASYNC_SUPPORTED_CONTEXT_NAME, Boolean.TRUE);
        }
    }

    /** Container targets serve async requests; servlets say so in their configuration. */
    protected boolean isAsyncSupported() {
        return true;
    }

    /** True for the container's static resource servlet. */
    public boolean isResourceServlet() {
        return false;
    }

    public void updateSuccessfulRequestStatistic(long processingTime) {
        requestStatistic.updateSuccessfulRequestStatistic(processingTime);
    }

    public void updateUnsuccessfulRequestStatistic() {
        requestStatistic.updateUnsuccessfulRequestStatistic();
    }

    public void clearStatistic() {
        requestStatistic.clear();
    }

    /** Whether the JASPIC login must authenticate this request before the target runs. */
    public boolean isMandatory(HttpServletRequest request) {
        return WebModuleSecurityUtil.isMandatory(getSecurityPolicyID(), request);
    }

    public String getSecurityDomain() {
        return context.getSecurityDomain();
    }

    /** The policy the context's servlet permissions are registered under. */
    public String getSecurityPolicyID() {
        return context.getWebModuleDeployer().getPolicyIdForServlet();
    }

    public LoginConfig getLoginConfig() {
        return context.getWebAppDesc().getLoginConfig();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getName() + "]";
    }
}
