/*
 * Filters requests by the client's IP address. The address is tested against the inherited allow
 * or deny regular expression, and the request goes to the next valve only when it passes.
 * Otherwise an HTTP runtime exception is thrown carrying denyStatus, which defaults to 403 unless
 * the valve parameters set another value.
 */
package jeus.servlet.valve;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jeus.servlet.ServletLoggers;
import jeus.servlet.exception.HttpRuntimeException;
import jeus.servlet.logger.message.JeusMessage_WebContainer4;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class RemoteAddressValve extends RequestFilterValve {

    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.valve");

    @Override
    public void invoke(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String address = request.getRemoteAddr();
        if (super.process(address)) {
            getNext().invoke(request, response);
        } else {
            throw new HttpRuntimeException(denyStatus, 
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer4._4600, new Object[]{request.getRemoteAddr()}));
        }
    }
}
