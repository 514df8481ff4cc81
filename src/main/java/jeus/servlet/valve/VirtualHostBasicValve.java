package jeus.servlet.valve;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jeus.servlet.engine.HttpServletRequestImpl;

/**
 * The basic ValveBase of VirtualHost.
 * <p/>
 * Implements:
 * <ul>
 * <li>Delegates the request processing to the Context of the request.</li>
 * </ul>
 */
public class VirtualHostBasicValve extends ValveBase {

    @Override
    public void invoke(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        HttpServletRequestImpl httpRequest = (HttpServletRequestImpl) request;

        // Delegate request processing to the first valve of the
        // pipeline of the request's context.
        httpRequest.getContext().getPipeline().getFirst().invoke(request, response);
    }

    @Override
    public void init() throws ValveException {
    }

}
