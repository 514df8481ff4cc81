/*
 * An error page that overrides service, so any method reaches it. It prints the status code, the
 * exception's class name or null, and the failing request URI, all taken from the error attributes
 * the engine sets.
 */
package httpreq;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The error page: tells the status code, exception and request URI the engine passed on. */
public class ErrorServlet extends HttpServlet {
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain");
        // This attribute is absent for a plain error status, and then null is printed.
        Throwable exception = (Throwable) request.getAttribute(RequestDispatcher.ERROR_EXCEPTION);
        response.getWriter().println("error page " + request.getAttribute(RequestDispatcher.ERROR_STATUS_CODE) + " "
                + (exception == null ? null : exception.getClass().getName()) + " "
                + request.getAttribute(RequestDispatcher.ERROR_REQUEST_URI));
    }
}
