/*
 * Records the request and response beneath at most one outer wrapper layer for a dispatch, plus
 * that layer itself. If the object given is an engine dispatch wrapper or not a wrapper at all, it
 * is kept as the original and the last wrapper stays null. Otherwise the outer wrapper is
 * remembered and its direct inner object becomes the original.
 */
package jeus.servlet.engine.dispatch;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;

public class DispatchContext {
    private ServletRequest originalRequest;
    private ServletResponse originalResponse;
    private ServletRequestWrapper lastRequestWrapper;
    private ServletResponseWrapper lastResponseWrapper;

    public DispatchContext(ServletRequest request, ServletResponse response) {
        unwrapRequest(request);
        unwrapResponse(response);
    }

    public ServletRequest originalRequest() {
        return originalRequest;
    }

    public ServletRequestWrapper lastRequestWrapper() {
        return lastRequestWrapper;
    }

    public ServletResponse originalResponse() {
        return originalResponse;
    }

    public ServletResponseWrapper lastResponseWrapper() {
        return lastResponseWrapper;
    }

    /**
     * Removes only one level, unlike DispatchUtil, which loops.
     */
    private void unwrapRequest(ServletRequest request) {
        if (!(request instanceof ApplicationRequest) && !(request instanceof ApplicationHttpRequest)) {
            if (request instanceof ServletRequestWrapper) {
                lastRequestWrapper = (ServletRequestWrapper)request;
                request = lastRequestWrapper.getRequest();
            }
        }

        originalRequest = request;
    }

    private void unwrapResponse(ServletResponse response) {
        if (!(response instanceof ApplicationResponse) && !(response instanceof ApplicationHttpResponse)) {
            if (response instanceof ServletResponseWrapper) {
                lastResponseWrapper = (ServletResponseWrapper)response;
                response = lastResponseWrapper.getResponse();
            }
        }

        originalResponse = response;
    }
}
