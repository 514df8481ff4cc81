/*
 * Filters requests by client host name with the inherited allow or deny pattern, passing allowed
 * requests to the next valve and throwing an exception carrying denyStatus otherwise.
 */
package jeus.servlet.valve;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jeus.servlet.exception.HttpRuntimeException;
import jeus.servlet.logger.message.JeusMessage_WebContainer4;
import jeus.util.message.JeusMessageBundles;

public class RemoteHostValve extends RequestFilterValve {

    @Override
    public void invoke(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String host = request.getRemoteHost();
        // The host name from getRemoteHost must match the whole allow or deny pattern; the servlet
        // API may return an IP address here when the name is not resolved.
        if (super.process(host)) {
            getNext().invoke(request, response);

        } else {
            throw new HttpRuntimeException(denyStatus,
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer4._4599, new Object[]{host}));
        }
    }
}
