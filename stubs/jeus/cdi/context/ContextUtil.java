// Stand-in for the host CDI container's context helpers, on Weld.
package jeus.cdi.context;

import java.lang.annotation.Annotation;

import javax.enterprise.context.ContextNotActiveException;
import javax.enterprise.context.ConversationScoped;
import javax.enterprise.context.RequestScoped;
import javax.enterprise.context.SessionScoped;
import javax.enterprise.inject.spi.BeanManager;

import org.jboss.weld.manager.api.WeldManager;

public final class ContextUtil {
    private ContextUtil() {
    }

    public static boolean isRequestScopeActive(BeanManager beanManager) {
        return isActive(beanManager, RequestScoped.class);
    }

    public static boolean isSessionScopeActive(BeanManager beanManager) {
        return isActive(beanManager, SessionScoped.class);
    }

    public static boolean isConversationScopeActive(BeanManager beanManager) {
        return isActive(beanManager, ConversationScoped.class);
    }

    private static boolean isActive(BeanManager beanManager, Class<? extends Annotation> scope) {
        if (beanManager == null) {
            return false;
        }
        try {
            return beanManager.getContext(scope).isActive();
        } catch (ContextNotActiveException e) {
            return false;
        }
    }

    /** Weld's built-in context object of the type (for example HttpRequestContext). */
    public static <T> T getContext(BeanManager beanManager, Class<T> type) {
        return ((WeldManager) beanManager).instance().select(type).get();
    }
}
