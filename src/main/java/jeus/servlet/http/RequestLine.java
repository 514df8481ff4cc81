/*
 * Value object for the first line of a request. The constructor splits the target at the first '?'
 * into a path and a query string. equals ignores case for the method and version but not for the
 * path or query, and toString rebuilds the line from the parts.
 */
package jeus.servlet.http;

import java.util.Objects;

public class RequestLine {
    private String method;
    private String requestUri;
    private String queryString;
    private String version;

    /**
     * An index into VERSION: VERSION[HTTP2] is "HTTP/2", and index 0 holds the empty string.
     */
    public static final int HTTP2 = 4;
    public static final String[] VERSION = {"", "HTTP/0.9", "HTTP/1.0", "HTTP/1.1", "HTTP/2"};

    public RequestLine(String method, String requestUri, String version) {
        this.method = method;
        extractQueryString(requestUri);
        this.version = version;
    }

    public String getMethod() {
        return method;
    }

    public String getRequestUri() {
        return requestUri;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public String getQueryString() {
        return queryString;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Splits at the first '?' only, so "/a?x=1?y" gives the path "/a" and the query "x=1?y". A
     * target with no '?' gets an empty query, never null.
     */
    private void extractQueryString(String requestUri) {
        int index = requestUri.indexOf('?');
        if (index == -1) {
            this.requestUri = requestUri;
            queryString = "";
        } else {
            this.requestUri = requestUri.substring(0, index);
            queryString = requestUri.substring(index + 1);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof RequestLine)) {
            return false;
        }
        RequestLine o = (RequestLine) obj;
        return (method == o.method || (method != null && method.equalsIgnoreCase(o.method)))
                && Objects.equals(o.requestUri, requestUri)
                && Objects.equals(o.queryString, queryString)
                && (version == o.version || (version != null && version.equalsIgnoreCase(o.version)));
    }

    @Override
    public String toString() {
        // The '?' is added back only when the query is non-empty, so a target of "/a?" prints as
        // "/a".
        return method + " " + requestUri + (queryString.isEmpty() ? "" : ("?" + queryString)) + " " + version;
    }
}
