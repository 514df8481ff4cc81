/*
 * Instance pool that keeps nothing. Each getFreeInstance call creates a new servlet from the
 * stored class and initializes it with the stored config. putActiveInstance destroys the servlet
 * handed back, so each borrow makes exactly one new instance, and release has nothing to free.
 */
package jeus.servlet.engine;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.logging.message.ErrorMsgManager;

/**
 * This class doesn't pool any instances.
 */
@Deprecated
public class DummyInstancePool implements InstancePool {
    private Class servletClass;

    private ServletConfig servletConfig;

    public DummyInstancePool(Class servletClass, ServletConfig servletConfig) {
        this.servletClass = servletClass;
        this.servletConfig = servletConfig;
    }

    @Override
    public Servlet getFreeInstance() throws ServletException {
        try {
            Servlet servlet = (Servlet) servletClass.newInstance();
            servlet.init(servletConfig);
            return servlet;
        } catch (Throwable t) {
            // Any Throwable from construction or init is wrapped in a ServletException whose
            // localized message carries the class name.
            throw new ServletException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer2._3233, servletClass.getName()), t);
        }
    }

    @Override
    public void putActiveInstance(Servlet servlet) {
        servlet.destroy();
    }

    @Override
    public void release() {
    }
}
