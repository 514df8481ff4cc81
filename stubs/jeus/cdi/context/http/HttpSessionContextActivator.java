// Stand-in for the host CDI container's control of a request's session context, on Weld.
package jeus.cdi.context.http;

import javax.enterprise.inject.spi.BeanManager;
import javax.servlet.http.HttpServletRequest;

import org.jboss.weld.context.http.HttpSessionContext;

import jeus.cdi.context.ContextUtil;

/** The session's beans outlive the request: the context is deactivated, not invalidated. */
public class HttpSessionContextActivator {
    private final HttpSessionContext context;
    private final HttpServletRequest request;
    private boolean associated = true;

    public HttpSessionContextActivator(BeanManager beanManager, HttpServletRequest request) {
        this.context = ContextUtil.getContext(beanManager, HttpSessionContext.class);
        this.request = request;
    }

    public void deactivateContext() {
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
