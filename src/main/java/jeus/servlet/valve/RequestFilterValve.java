package jeus.servlet.valve;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jeus.servlet.ServletLoggers;
import jeus.servlet.logger.message.JeusMessage_WebContainer4;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

/**
 * This Valve will try to match any request with an 'allow' or 'deny' pattern. If
 * there are no such patterns to check against, the
 * request will be denied.
 *<br>
 * @see jeus.servlet.valve.RemoteHostValve
 * @see jeus.servlet.valve.RemoteAddressValve
 */
public class RequestFilterValve extends ValveBase  {

    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.valve");
    
    /**
     * These are volatile and isAllowed copies them into locals, so one check sees a single pair
     * even if the setters run at the same time.
     */
    protected volatile Pattern allow = null;
    protected volatile String allowValue = null;
    protected volatile Pattern deny = null;
    
    public Pattern getAllow() {
        return allow;
    }

    public void setAllow(Pattern allow) {
        this.allow = allow;
    }

    protected volatile String denyValue = null;
    protected volatile boolean isDenied = false;
    protected volatile boolean isAllowed = false;
    /**
     * This is the status sent on rejection. init() replaces it, falling back to 403.
     */
    protected int denyStatus = HttpServletResponse.SC_FORBIDDEN;

    /**
     * Return <code>true</code> if this <strong>Valve</strong> will
     * allow this request to be processed by the next Valve in the
     * pipeline, or <code>false</code> if processing should halt and an
     * HTTP error status code be returned to the client instead.
     * @param property The property value on the basis of which the
     * request should be allowed or denied
     */
    protected boolean process(String property) throws IOException, ServletException {
        // Returns true exactly when isAllowed does.
        if (isAllowed(property)) {
            return true;
        }

        return false;
    }


    /**
     * Returns <code>true</code> if this <strong>Valve</strong> allows
     * requests associated with the specified property to be
     * processed normally; otherwise, return <code>false</code>.
     *
     * @param property value to be compared against the regular expressions
     *  for deny/allow processing of this request
     */
    public boolean isAllowed(String property) {
        Pattern deny = this.deny;
        Pattern allow = this.allow;

        // Allow mode: a full match lets the request through, and anything else is rejected below.
        if (allow != null) {
            if (allow.matcher(property).matches()) {
                return true;
            }
        }
        // Deny mode: a full match rejects the request, and anything else passes.
        if (deny != null) {
            if (deny.matcher(property).matches()) {
                return false;
            }
        }
        // With neither pattern set, everything is rejected. init() refuses that configuration, so
        // only the setters can produce it.
        if ((deny != null) && (allow == null)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void invoke(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        getNext().invoke(request, response);
    }

    @Override
    public void init() throws ValveException {
        Map<String, String> valveMap = getValveParameterMap();

        allowValue = valveMap.get("allow");
        denyValue = valveMap.get("deny");

        try {
            // A missing or non-numeric denyStatus makes parseInt throw, and 403 is used.
            denyStatus = Integer.parseInt(valveMap.get("denyStatus"));
        } catch (Exception e) {
            denyStatus = HttpServletResponse.SC_FORBIDDEN;
        }

        if (allowValue != null) {
            // An invalid regex makes Pattern.compile throw PatternSyntaxException out of init().
            allow = Pattern.compile(allowValue);
            isAllowed = true;
        }

        if (denyValue != null) {
            deny = Pattern.compile(denyValue);
            isDenied = true;
        }

        // 'deny' 와 'allow' 중 하나만 정의되어야 한다
        if (isDenied == isAllowed) {
            throw new ValveException(
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer4._4602, new Object[]{this.getClass().getName()}));

        }

    }

    public Pattern getDeny() {
        return deny;
    }

    public void setDeny(Pattern deny) {
        this.deny = deny;
    }
}
