/*
 * Rejects every request it is given with status 503, without reading the request.
 */
package jeus.servlet.servlets;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers the requests for a suspended servlet: 503 Service Unavailable.
 */
public class SuspendServlet extends GenericServlet {
    /**
     * The response is cast to HttpServletResponse, so a non-HTTP response throws
     * ClassCastException instead of getting the 503.
     */
    @Override
    public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        ((HttpServletResponse) response).sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
    }
}
