package jeus.servlet.servlets;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import jeus.servlet.engine.Context;
import jeus.servlet.engine.ExecutionWrapper;
import jeus.servlet.engine.ServletManager;
import jeus.servlet.jsp.JspServletWrapper;

/**
 * The target of the JSP URL patterns of a context. It hands each request to the servlet of the
 * requested page (the servlet path plus path info, or the included path), which the servlet
 * manager creates on the page's first request and the JSP engine compiles.
 */
public class JspServlet extends ExecutionWrapper {
    public static final String NAME = "jsp";

    public JspServlet(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getClassName() {
        return JspServlet.class.getName();
    }

    @Override
    public void executeServlet(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        String jspUri;
        String pathInfo;
        String includedPath = (String) request.getAttribute(RequestDispatcher.INCLUDE_SERVLET_PATH);
        if (includedPath != null) {
            jspUri = includedPath;
            pathInfo = (String) request.getAttribute(RequestDispatcher.INCLUDE_PATH_INFO);
        } else {
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            jspUri = httpRequest.getServletPath();
            pathInfo = httpRequest.getPathInfo();
        }
        if (pathInfo != null) {
            jspUri += pathInfo;
        }

        ServletManager servletManager = context.getServletManager();
        if (servletManager.getJspEngine().getJspConfig().isFilenameCaseIgnored()) {
            jspUri = jspUri.toLowerCase();
        }
        JspServletWrapper wrapper = servletManager.addJsp(
                servletManager.createJspServletConfig(jspUri, jspUri, null, null, false), false);
        wrapper.setUsedFlag();
        wrapper.executeServlet(request, response);
    }
}
