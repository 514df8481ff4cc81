/*
 * Carries one HTTP request and response between the container and a server auth module. The
 * setters let a module put other request or response objects in their place, for example wrapped
 * ones. getMap returns the live map itself, so entries a module adds are seen by anyone holding
 * this object.
 */
package jeus.servlet.security.jaspic;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.message.MessageInfo;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * MessageInfo of the servlet container profile: the HTTP request and response, and in the map
 * the mandatory flag under the key the JASPIC servlet profile names.
 */
public class JeusServletMessageInfo implements MessageInfo {
    public static final String IS_MANDATORY = "javax.security.auth.message.MessagePolicy.isMandatory";

    private Object requestMessage;
    private Object responseMessage;
    private final Map map = new HashMap();

    @SuppressWarnings("unchecked")
    public JeusServletMessageInfo(HttpServletRequest request, HttpServletResponse response, boolean isMandatory) {
        this.requestMessage = request;
        this.responseMessage = response;
        // Only a mandatory request gets the entry, as the string "true"; for an optional request
        // the key is absent rather than set to "false".
        if (isMandatory) {
            map.put(IS_MANDATORY, Boolean.TRUE.toString());
        }
    }

    @Override
    public Object getRequestMessage() {
        return requestMessage;
    }

    @Override
    public Object getResponseMessage() {
        return responseMessage;
    }

    @Override
    public void setRequestMessage(Object request) {
        this.requestMessage = request;
    }

    @Override
    public void setResponseMessage(Object response) {
        this.responseMessage = response;
    }

    @Override
    public Map getMap() {
        return map;
    }
}
