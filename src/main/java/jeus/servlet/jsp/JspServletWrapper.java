/*
 * Runs a JSP servlet checked out from a JspReloader for each request. Around the call it handles
 * precompile requests, run-as identity, JACC dispatch, the standardized-method check and
 * service-time statistics. Failures are turned into container errors: a missing JSP file removes
 * this wrapper and becomes a 404 or 500. Other ServletExceptions let the reloader rename a
 * corrupted class file before being rethrown. usedFlag starts opposite to the container manager's
 * current flag and is copied from it on each use while the manager's wrapper check is on, so a
 * wrapper not used since the flag changed keeps a differing value.
 */
package jeus.servlet.jsp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import jeus.security.container.web.ServletSecurity;
import jeus.security.util.JACCUtil;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.ServletConfigImpl;
import jeus.servlet.engine.ServletWrapper;
import jeus.servlet.exception.InternalServerError;
import jeus.servlet.exception.NotFoundException;
import jeus.servlet.loader.JspReloader;
import jeus.servlet.logger.message.JeusMessage_WebContainer5;
import jeus.servlet.property.ContextProperties;
import jeus.servlet.util.RequestUtil;
import jeus.util.message.JeusMessageBundles;

public class JspServletWrapper extends ServletWrapper {
    /**
     * Volatile so that a write by one request thread is visible to threads calling getUsedFlag.
     */
    private volatile int usedFlag;

    /**
     * the standardized HTTP methods: DELETE, HEAD, GET, OPTIONS, POST, PUT, TRACE, CONNECT
     */
    private static final List<String> STANDARDIZED_MEHOTDS = new ArrayList<String>(Arrays.asList("DELETE", "HEAD", "GET", "OPTIONS", "POST", "PUT", "TRACE", "CONNECT"));

    public JspServletWrapper(Context context, ServletConfigImpl jspServletConfig, JspReloader reloader) {
        super(context, jspServletConfig, reloader);
        // Any current flag other than 0 gives 0 and 0 gives 1, e.g. 2 becomes 0, so a new wrapper
        // never starts equal to the current flag.
        int currentUsedFlag = context.getVirtualHost().getContainerManager().getCurrentUsedFlag();
        if (currentUsedFlag == 0) {
            usedFlag = 1;
        } else {
            usedFlag = 0;
        }
    }

    public void setUsedFlag(){
        if(context.getVirtualHost().getContainerManager().getCheckJspWrapper()){
            usedFlag = context.getVirtualHost().getContainerManager().getCurrentUsedFlag();
        }
    }

    @Override
    public void execute(ServletRequest request, ServletResponse response)
            throws ServletException, IOException {
        // Refreshed before delegating, so the wrapper counts as used even when execution then
        // fails.
        if(context.getVirtualHost().getContainerManager().getCheckJspWrapper()){
            usedFlag = context.getVirtualHost().getContainerManager().getCurrentUsedFlag();
        }
        super.execute(request, response);

    }


    @Override
    public void executeServlet(ServletRequest request, ServletResponse response) throws ServletException, IOException {

        prepareExecutionContext();

        Servlet servlet = null;
        try {
            if (servlet == null) {
                // The servlet is returned to the reloader in the finally block, also on the
                // precompile return and on every exception.
                servlet = reloader.getServlet();
            }

            // A precompile request ends here without calling the servlet, and only when the
            // context enables precompilation.
            if (context.getContextProperties().JSP_ENABLE_PRECOMPILE.value) {
                if (RequestUtil.isJspPreCompile(request)) {
                    return;
                }
            }

            long serviceStartTime = 0;
            if (serviceTimeStat != null) {
                serviceStartTime = System.currentTimeMillis();
            }

            boolean needLogout = loginRunAsIdentityIfNeeded();
            try {
                Boolean authorized = (Boolean) request.getAttribute("jeus.servlet.request.authorized");
                // The JACC path is taken only when the request attribute is Boolean true, and that
                // path skips the standardized-method check.
                if (JACCUtil.isJACCUsed() && authorized != null && authorized) {
                    ServletSecurity.runServletBusinessCode(servlet, SERVLET_SERVICE_METHOD,
                            new Object[]{request, response});
                } else {
                    // When this returns false a 501 has already been sent and the servlet is not
                    // called.
                    if(isStandardizedMethod(request, response))
                        servlet.service(request, response);
                }
            } finally {
                // Clearing happens only when this call logged in a run-as identity and
                // userPrincipal is set.
                if (needLogout) {
                	if(this.userPrincipal != null)
                		ServletSecurity.clearServletRunAsIdentity();
                }
            }

            if (serviceTimeStat != null) {
                // get response time
                serviceTimeStat.addData(System.currentTimeMillis() - serviceStartTime);
            }
        } catch (Throwable th) {

            if (logger
                    .isLoggable(JeusMessage_WebContainer5._5456_LEVEL)) {
                logger.log(JeusMessage_WebContainer5._5456_LEVEL,
                        JeusMessage_WebContainer5._5456,
                        getName(), th);
            }

            if (th instanceof ServletException) {
                if (th instanceof JspFileNotFoundException) {
                    servletManager.removeServlet(this);
                    // A direct request gets 404; includes, forwards and any other dispatch type
                    // get 500.
                    if (request.getDispatcherType() == DispatcherType.REQUEST) {
                        // When the JSP file for a request is not found, handle it as a 404 error.
                        throw new NotFoundException(th.getMessage());
                    } else {
                        // When the JSP file for an included or forwarded request is not found, deal with it as a
                        // 500 error.
                        throw new InternalServerError(th.getMessage());
                    }
                }

                ((JspReloader) reloader).renameCorruptedClassFile(th.getCause());

                // The reloader has already been asked to rename a corrupted class file for this
                // cause; the original exception is rethrown unchanged.
                throw (ServletException) th;
            } else if (th instanceof IOException) {
                throw (IOException) th;
            } else {
                // Any other Throwable, including Errors, is wrapped in a ServletException carrying
                // the wrapper name.
                throw new ServletException(
                        JeusMessageBundles.getMessage(
                                JeusMessage_WebContainer5._5456,
                                new Object[]{getName()}), th);
            }
        } finally {
            // Runs with a null servlet if getServlet itself threw.
            reloader.putServlet(servlet);
        }

    }

    public int getUsedFlag(){
        return usedFlag;
    }

    /**
     * Checks whether the request uses a standardized HTTP method. If only standardized methods
     * are allowed and the method is not one of them, a 501 error is sent.
     *
     * @param req Either an HttpServletRequest or HttpServletRequestWrapper instance
     * @return true if the request should be handled
     */
    public static boolean isStandardizedMethod(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
        HttpServletRequest httpServletReq;
        HttpServletResponse httpServletResp;
        ContextProperties contextProperties;
        try {
            httpServletReq = (HttpServletRequest) req;
            httpServletResp = (HttpServletResponse) resp;
            
            HttpServletRequestImpl httpServletRequest;
            // Only one wrapper level is unwrapped. A deeper wrapper or a request that is not the
            // container's own type raises ClassCastException, which lets the request through.
            if (req instanceof HttpServletRequestWrapper) {
                HttpServletRequestWrapper httpServletRequestWrapper = (HttpServletRequestWrapper) req;
                httpServletRequest = (HttpServletRequestImpl) httpServletRequestWrapper.getRequest();
            } else {
                httpServletRequest = (HttpServletRequestImpl) req;
            }
            contextProperties = httpServletRequest.getContext().getContextProperties();
        } catch (ClassCastException t) {
            // not the container's own request type, so the method is not checked here
            return true;
        }

        if (contextProperties.ALLOW_ONLY_STANDARDIZED_METHOD.value) {
            String method = httpServletReq.getMethod();
            // The match is case-sensitive, e.g. "GET" passes but "get" is rejected with 501.
            if (STANDARDIZED_MEHOTDS.contains(method)) {
                return true;
            } else {
                String errMsg = "Method " + method + " is not Standardized method in RFC7231 4.1";
                httpServletResp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, errMsg);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Precompile mode is switched on before compiling and stays on afterwards.
     */
    public void batchCompile() throws ServletException {
        ((JspReloader) reloader).setIsPrecompile(true);
        ((JspReloader) reloader).batchCompile();
    }
    
    @Override
	public String toString() {
		return "JspServletWrapper{" + getServletConfig() + '}';
	}
}
