// Stand-in for the host CDI container's control of a request's conversation context, on Weld.
package jeus.cdi.context.http;

import javax.enterprise.inject.spi.BeanManager;
import javax.servlet.http.HttpServletRequest;

import org.jboss.weld.context.http.HttpConversationContext;

import jeus.cdi.context.ContextUtil;

public class HttpConversationContextActivator {
    private final HttpConversationContext context;
    private final HttpServletRequest request;
    private boolean associated = true;

    public HttpConversationContextActivator(BeanManager beanManager, HttpServletRequest request) {
        this.context = ContextUtil.getContext(beanManager, HttpConversationContext.class);
        this.request = request;
    }

    /** Ends a transient conversation's beans; a long-running one is kept in the session. */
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
