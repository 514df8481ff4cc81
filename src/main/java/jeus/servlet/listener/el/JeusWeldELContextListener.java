package jeus.servlet.listener.el;

import javax.enterprise.inject.spi.BeanManager;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.jsp.JspApplicationContext;
import javax.servlet.jsp.JspFactory;

import org.jboss.weld.module.web.el.WeldELContextListener;

import jeus.servlet.engine.Context;

/**
 * Added to a CDI web module: makes its beans reachable by name from JSP EL, with the EL resolver
 * of the module's bean manager and Weld's EL context listener on the JSP application context.
 */
public class JeusWeldELContextListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent event) {
        ServletContext servletContext = event.getServletContext();
        JspFactory jspFactory = JspFactory.getDefaultFactory();
        if (jspFactory == null || !(servletContext instanceof Context)) {
            return;
        }
        BeanManager beanManager = ((Context) servletContext).getWebModuleDeployer().getCDIBeanManager();
        if (beanManager == null) {
            return;
        }
        JspApplicationContext jspContext = jspFactory.getJspApplicationContext(servletContext);
        jspContext.addELResolver(beanManager.getELResolver());
        jspContext.addELContextListener(new WeldELContextListener());
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
    }
}
