/*
 * Splits a request URI into a context path, a lookup path after it, and a trailing ';' parameter
 * segment. It also holds a servlet path and path info, which are set only through their setters.
 * The string form joins these parts again.
 */
package jeus.servlet.engine.request;

public class RequestPath {

    private String uri;
    private String contextPath;
    private String lookupPath;
    private String servletPath;
    private String pathInfo;
    private String parameter;

    public RequestPath() {}

    public RequestPath(String uri, String contextPath) {
        parse(uri, contextPath);
    }

    /**
     * The URI must start with the context path, since the lookup path is cut at that length. For
     * example, "/app/a/b;jsessionid=x" with context "/app" gives lookupPath "/a/b" and parameter
     * ";jsessionid=x".
     */
    public void parse(String uri, String contextPath) {
        this.uri = uri;
        // clear() runs before the context path is stored, otherwise it would null it again. The
        // uri field is not reset by clear().
        clear();
        this.contextPath = contextPath;
        int contextPathLength = contextPath().length();

        int paramIndex = uri.indexOf(';');
        if(paramIndex > -1) {
            parameter = uri.substring(paramIndex);
            lookupPath = uri.substring(contextPathLength, paramIndex);
        } else {
            lookupPath = uri.substring(contextPathLength);
        }
    }

    private void clear() {
        contextPath = null;
        lookupPath = null;
        servletPath = null;
        pathInfo = null;
        parameter = null;
    }

    public String contextPath() {
        // A root context "/" counts as empty, so its length is 0 and the lookup path keeps the
        // leading slash.
        if(contextPath == null || "/".equals(contextPath)) {
            return "";
        }
        return contextPath;
    }

    public void contextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public String lookupPath() {
        return lookupPath;
    }

    public void lookupPath(String lookupPath) {
        this.lookupPath = lookupPath;
    }

    public String servletPath() {
        return servletPath;
    }

    public void servletPath(String servletPath) {
        this.servletPath = servletPath;
    }

    public String pathInfo() {
        return pathInfo;
    }

    public void pathInfo(String pathInfo) {
        this.pathInfo = pathInfo;
    }

    public String parameter() {
        return parameter;
    }

    public void parameter(String parameter) {
        this.parameter = parameter;
    }

    @Override
    public String toString() {
        // The lookup path and uri are left out. Any parts that were set are appended in this
        // order, with a root context written as "".
        final StringBuilder sb = new StringBuilder();
        if(contextPath != null) {
            sb.append(contextPath());
        }
        if(servletPath != null) {
            sb.append(servletPath());
        }
        if(pathInfo != null) {
            sb.append(pathInfo());
        }
        if(parameter != null) {
            sb.append(parameter());
        }
        return sb.toString();
    }
}
