/*
 * Exposes request-line parts and headers directly from an HttpRequest instead of from the maps
 * kept by RequestHeader. Method, protocol, URI and query are turned into ByteStrings on first use
 * and cached. Header lookups, header names, chunked detection and content length are passed to the
 * HttpRequest on every call. Inherited logic that goes through getHeader, such as getRemoteAddr
 * and getScheme, therefore reads the HttpRequest's headers.
 */
package jeus.servlet.engine;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import jeus.servlet.http.HttpRequest;
import jeus.servlet.util.ByteString;
import jeus.util.StringUtil;

/**
 * This class is a proxy for retrieving/requesting HTTP header values.
 */
public class RequestHeaderAdaptor extends RequestHeader {
    private final HttpRequest httpRequest;
    private ByteString methodMB; // HTTP Method
    private ByteString protocolMB; // HTTP Protocol
    private ByteString requestUriMB; // Original Request URI
    private ByteString queryStringMB; // Query String

    /**
     * This is its own instance, separate from RequestHeader's field of the same name; it starts
     * empty and nothing in this class fills it.
     */
    private ByteString decodedRequestURIBytes = new ByteString();

    public RequestHeaderAdaptor(HttpRequest httpRequest) {
        super();
        this.httpRequest = httpRequest;
    }

    public HttpRequest getHttpRequest() {
        return httpRequest;
    }

    public ByteString getMethodBytes() {
        // The value is cached after the first call, as in the other request-line getters, so a
        // method changed later on the HttpRequest is not seen.
        if (methodMB == null) {
            methodMB = new ByteString();
            methodMB.setString(httpRequest.getMethod());
        }
        return methodMB;
    }

    public ByteString getProtocolBytes() {
        if (protocolMB == null) {
            protocolMB = new ByteString();
            protocolMB.setString(httpRequest.getVersion());
        }
        return protocolMB;
    }

    public ByteString getDecodedRequestURIBytes() {
        return decodedRequestURIBytes;
    }

    public ByteString getOriginalRequestURIBytes() {
        if (requestUriMB == null) {
            requestUriMB = new ByteString();
            requestUriMB.setString(httpRequest.getRequestUri());
        }
        return requestUriMB;
    }

    public ByteString getQueryStringBytes() {
        if (queryStringMB == null) {
            queryStringMB = new ByteString();
            String query = httpRequest.getQueryString();
            queryStringMB.setString(query == null || query.isEmpty() ? null : query); // no query: null, as the API says
        }
        return queryStringMB;
    }

    public String getHeader(String name) {
        return httpRequest.getHeader(name);
    }

    public List<String> getHeaders(String name) {
        return httpRequest.getHeaderList(name);
    }

    Enumeration<String> getHeaderNames() {
        return httpRequest.getHeaderNames();
    }

    /**
     * Uses the same layout as RequestHeader's dump but puts a space after the colon, with names in
     * the order the HttpRequest enumerates them.
     */
    public StringBuilder getHeadersAsStringBuilder() {
        final StringBuilder headerStringBuilder = new StringBuilder();

        Enumeration<String> names = getHeaderNames();
        if (names.hasMoreElements()) {
            headerStringBuilder.append("\t[headers]").append(StringUtil.lineSeparator);

            while (names.hasMoreElements()) {
                String name = names.nextElement();
                for (String value : getHeaders(name)) {
                    headerStringBuilder.append("\t  ").append(name).append(": ").append(value).append(StringUtil.lineSeparator);
                }
            }
        }
        return headerStringBuilder;
    }

    /**
     * Nothing is cached: a new set is parsed on each call, and an absent header gives an immutable
     * empty set, so tokens added to the result are not kept.
     */
    public Set<String> getConnectionHeaders() {
        String hv = httpRequest.getHeader("connection");

        if (hv == null) {
            return Collections.emptySet();
        }

        Set<String> connectionHeaders = new HashSet<String>();
        StringTokenizer tokenizer = new StringTokenizer(hv, ",");
        boolean closePresent = false;
        boolean keepAlivePresent = false;

        while (tokenizer.hasMoreTokens()) {
            String text = tokenizer.nextToken().trim();
            text = StringUtil.toLowerCase(text);

            connectionHeaders.add(text);
            if ("close".equals(text)) {
                closePresent = true;
            } else if ("keep-alive".equals(text)) {
                keepAlivePresent = true;
            }
        }

        if (closePresent && keepAlivePresent) {
            // If header contains "close" and "keep-alive" we remove one of them. The
            // option we choose is the one that corresponds to the protocol used by the
            // client.
            String ver = getProtocolBytes().toString();
            if (ver != null && ver.equals(ProtocolVersion.HTTP11.getString())) {
                // HTTP 1.1 connection, so remove "close"
                connectionHeaders.remove("close");
            } else {
                // HTTP 1.0 connection, so remove "keep-alive"
                connectionHeaders.remove("keep-alive");
            }
        }

        return connectionHeaders;
    }

    public boolean isChunkedTransferEncoding() {
        return httpRequest.isChunked();
    }

    /**
     * Reads the HttpRequest's length on each call; the inherited contentLength field and any value
     * from setContentLengthLong are ignored here.
     */
    public long getContentLengthLong() throws NumberFormatException {
        return httpRequest.getContentLength();
    }
}
