/*
 * Rejects requests whose HTTP method breaks a configured allow or deny list. init reads the valve
 * parameter 'allow' or 'deny', which must not both be present. It splits the comma-separated value
 * into the method set and sets the matching mode flag. invoke checks each request against that set
 * and passes it to the next valve only when the check succeeds. The entry ALL matches every
 * method.
 */
package jeus.servlet.valve;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jeus.servlet.ServletLoggers;
import jeus.servlet.exception.NotAllowedMethodException;
import jeus.servlet.logger.message.JeusMessage_WebContainer4;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class MethodConstraintValve extends ValveBase {
    private static final String ALL = "ALL";
    private boolean isDenied = false;
    private boolean isAllowed = false;
    
    /**
     * Entries are stored exactly as written while the request method is upper-cased, so an entry
     * such as "post" never matches a POST request.
     */
    private Set<String> methodSet = new HashSet<String>();

    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.valve");

    @Override
    public void invoke(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            checkHostMethodConstraint(request);
        } catch (NotAllowedMethodException e) {
            // The new message uses the request method as sent, not the upper-cased form used in
            // the check.
            throw new NotAllowedMethodException(
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer4._4601, new Object[]{request.getMethod()}));
        }

        getNext().invoke(request, response);
    }

    @Override
    public void init() throws ValveException {
        Map<String, String> params = getValveParameterMap();
        
        String deny = params.get("deny");
        String allow = params.get("allow");

        // 'deny' 와 'allow' 중 하나만 정의돼야 한다
        if (deny != null && allow != null) {
            throw new ValveException(
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer4._4602, new Object[]{this.getClass().getName()}));
        }

        // If neither parameter is set, both flags stay false and every method passes.
        if (allow != null) {
            isAllowed = true;
            createMethodSet(allow);
        }

        if (deny != null) {
            isDenied = true;
            createMethodSet(deny);
        }
    }
    
    private void checkHostMethodConstraint(HttpServletRequest request) throws NotAllowedMethodException {
        String requestMethod = request.getMethod().toUpperCase();

        // Example: with deny "PUT, DELETE", a request with method put becomes PUT, is found in the
        // set, and is rejected.
        if (isDenied && (methodSet.contains(requestMethod) || methodSet.contains(ALL))) {
            throw new NotAllowedMethodException(
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer4._4601, new Object[]{requestMethod}));
        }

        // Example: with allow "GET,POST", a HEAD request is in neither the set nor ALL and is
        // rejected.
        if (isAllowed && (!methodSet.contains(requestMethod) && !methodSet.contains(ALL))) {
            throw new NotAllowedMethodException(
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer4._4601, new Object[]{requestMethod}));
        }
    }
    
    private void createMethodSet(String target) {
        // The split pattern removes whitespace around each comma, so "GET , POST" gives {GET,
        // POST}; spaces before the first entry or after the last are kept.
        methodSet = new HashSet<String>(Arrays.asList(target.split("\\s*,\\s*")));
    }
}
