// Stand-in for the host CDI container's control of a request's request context, on Weld.
package jeus.cdi.context.http;

import javax.enterprise.inject.spi.BeanManager;
import javax.servlet.http.HttpServletRequest;

import org.jboss.weld.context.http.HttpRequestContext;

import jeus.cdi.context.ContextUtil;

public class HttpRequestContextActivator {
    private final HttpRequestContext context;
    private final HttpServletRequest request;
    private boolean associated = true;

    public HttpRequestContextActivator(BeanManager beanManager, HttpServletRequest request) {
        this.context = ContextUtil.getContext(beanManager, HttpRequestContext.class);
        this.request = request;
    }

    /** Ends the request's beans and deactivates the context on this thread. */
    public void deactivateContext() {
        context.invalidate();
        context.deactivate();
    }

    public void dissociateContext() {
        associated = false;
        context.dissociate(request);
    }

    /** Dissociates the request if that did not happen yet. */
    public void cleanup() {
        if (associated) {
            dissociateContext();
        }
    }
}
