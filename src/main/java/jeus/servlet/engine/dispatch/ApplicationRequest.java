/*
 * Non-HTTP counterpart of ApplicationHttpRequest for plain servlet requests. It keeps the dispatch
 * type, the dispatch request path and the include, forward and async attributes in its own fields
 * and map, and passes every other attribute to the wrapped request. setRequest reads the dispatch
 * type and path from the wrapped request; subclasses then set their own type through setAttribute.
 */
package jeus.servlet.engine.dispatch;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;

import jeus.servlet.util.AttributeNamesEnumerator;

class ApplicationRequest extends ServletRequestWrapper {
    private final Map<String, Object> specialAttributes = new HashMap<String, Object>(5);
    private DispatcherType dispatcherType;
    private Object requestDispatcherPath;

    public ApplicationRequest(ServletRequest request) {
        super(request);
        setRequest(request);
    }

    public Object getAttribute(String name) {
        if (name.equals("jeus.servlet.filter.DISPATCHER_TYPE")) {
            return dispatcherType;
        }
        if (name.equals("jeus.servlet.filter.DISPATCHER_REQUEST_PATH")) {
            if (requestDispatcherPath != null) {
                return requestDispatcherPath.toString();
            } else {
                return null;
            }
        }

        // As in the HTTP wrapper, missing forward and async values fall back to the wrapped
        // request only during an include; include values never do.
        if (DispatchAttributes.isSpecial(name)) {
            Object attr = specialAttributes.get(name);
            if (attr == null && !DispatchAttributes.includeAttributeNames.contains(name) && dispatcherType == DispatcherType.INCLUDE) {
                return getRequest().getAttribute(name);
            }
            return attr;
        } else {
            return getRequest().getAttribute(name);
        }
    }

    public Enumeration<String> getAttributeNames() {
        return new AttributeNamesEnumerator(Collections.enumeration(specialAttributes.keySet()), getRequest().getAttributeNames());
    }

    /**
     * Special names cannot be removed through this wrapper.
     */
    public void removeAttribute(String name) {
        if (!DispatchAttributes.isSpecial(name)) {
            getRequest().removeAttribute(name);
        }
    }

    public void setAttribute(String name, Object value) {
        if (name.equals("jeus.servlet.filter.DISPATCHER_TYPE")) {
            dispatcherType = (DispatcherType)value;
            return;
        }
        if (name.equals("jeus.servlet.filter.DISPATCHER_REQUEST_PATH")) {
            requestDispatcherPath = value;
            return;
        }

        if (DispatchAttributes.isSpecial(name)) {
            // A null value for a special name is ignored rather than removing it.
            if (value == null)
                return;
            specialAttributes.put(name, value);
        } else {
            getRequest().setAttribute(name, value);
        }
    }

    /**
     * Public, so re-wrapping another request resets the dispatch type and path to those of the new
     * request.
     */
    public void setRequest(ServletRequest request) {
        super.setRequest(request);
        dispatcherType = request.getDispatcherType();
        requestDispatcherPath = request.getAttribute("jeus.servlet.filter.DISPATCHER_REQUEST_PATH");
    }

}
