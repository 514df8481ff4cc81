// Stand-in for the host CDI container's activation of a request's request and session contexts on the threads that carry on its asynchronous processing, on Weld.
package jeus.cdi.context.servlet.async;

import javax.enterprise.inject.spi.BeanManager;
import javax.servlet.http.HttpServletRequest;

import org.jboss.weld.context.http.HttpRequestContext;
import org.jboss.weld.context.http.HttpSessionContext;

import jeus.cdi.context.ContextUtil;

/**
 * Activates the contexts only on a thread where they are not active yet, and undoes only that.
 * The beans stay: deactivating leaves them to the end of the request and session.
 */
public class AsyncServletContextActivator {
    private final BeanManager beanManager;
    private final HttpServletRequest request;
    private final ThreadLocal<Boolean> activatedHere = new ThreadLocal<>();

    public AsyncServletContextActivator(BeanManager beanManager, HttpServletRequest request) {
        this.beanManager = beanManager;
        this.request = request;
    }

    public void activateContexts() {
        if (beanManager == null) {
            return;
        }
        HttpRequestContext requestContext = ContextUtil.getContext(beanManager, HttpRequestContext.class);
        if (requestContext.isActive()) {
            return;
        }
        requestContext.associate(request);
        requestContext.activate();
        HttpSessionContext sessionContext = ContextUtil.getContext(beanManager, HttpSessionContext.class);
        sessionContext.associate(request);
        sessionContext.activate();
        activatedHere.set(Boolean.TRUE);
    }

    public void deactivateContexts() {
        if (activatedHere.get() == null) {
            return;
        }
        activatedHere.remove();
        HttpSessionContext sessionContext = ContextUtil.getContext(beanManager, HttpSessionContext.class);
        sessionContext.deactivate();
        sessionContext.dissociate(request);
        HttpRequestContext requestContext = ContextUtil.getContext(beanManager, HttpRequestContext.class);
        requestContext.deactivate();
        requestContext.dissociate(request);
    }
}
