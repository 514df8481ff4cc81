/*
 * Strips servlet wrappers from a request or response until an engine dispatch wrapper or a
 * non-wrapper object is reached, and returns that object.
 */
package jeus.servlet.engine.dispatch;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;

public class DispatchUtil {

    public static ServletRequest unwrapRequest(ServletRequest request) {
        // Example: a user wrapper around an IncludeRequest yields the IncludeRequest, while a
        // chain of user wrappers over the base request yields the base request.
        while (!(request instanceof ApplicationRequest) && !(request instanceof ApplicationHttpRequest)) {
            if (request instanceof ServletRequestWrapper) {
                request = ((ServletRequestWrapper)request).getRequest();
            } else {
                break;
            }
        }

        return request;
    }

    public static ServletResponse unwrapResponse(ServletResponse response) {
        while (!(response instanceof ApplicationResponse) && !(response instanceof ApplicationHttpResponse)) {
            if (response instanceof ServletResponseWrapper) {
                response = ((ServletResponseWrapper)response).getResponse();
            } else {
                break;
            }
        }

        return response;
    }
}
