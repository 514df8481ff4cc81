/*
 * Builds the head of an HTTP response: a status line plus headers kept as lists of values under
 * case-insensitive names. serialize() writes them out as bytes in the requested charset.
 */
package jeus.servlet.http;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HttpResponse {
    private static final String DEFAULT_CHARSET = "ISO-8859-1";
    protected StatusLine statusLine;
    protected CaseInsensitiveHeaderNameMap<String> headerMap;

    public HttpResponse() {
        this(200);
    }

    public HttpResponse(int statusCode) {
        this.headerMap = new CaseInsensitiveHeaderNameMap<>();
        this.statusLine = new StatusLine(statusCode, "HTTP/1.1");
    }

    public void setProtocol(String protocol) {
        this.statusLine.protocol(protocol);
    }

    public void setHeader(String name, String value) {
        // Replaces any earlier values for the name with a single new list.
        List<String> values = new ArrayList<>(2);
        values.add(value);
        headerMap.put(name, values);
    }

    public void addHeader(String name, String value) {
        // Creates the list the first time a name is added, so repeated calls keep every value in
        // order.
        List<String> values = headerMap.get(name);
        if (values == null) {
            values = new ArrayList<>(2);
            headerMap.put(name, values);
        }
        values.add(value);
    }

    /**
     * Writes the status line, then one "Name: value" line ending in CRLF for each value, then the
     * empty CRLF line. A null encoding means ISO-8859-1, and an unsupported name falls back to the
     * platform default charset.
     */
    public byte[] serialize(String enc) {
        String encoding = DEFAULT_CHARSET;
        if (enc != null) {
            encoding = enc;
        }
        StringBuilder builder = new StringBuilder(1024);
        builder.append(statusLine.toString());
        for (Map.Entry<String, List<String>> entry : headerMap.entrySet()) {
            for (String value : entry.getValue()) {
                builder.append(entry.getKey()).append(": ").append(value).append("\r\n");
            }
        }

        builder.append("\r\n");

        String header = builder.toString();
        try {
            return header.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            return header.getBytes();
        }
    }
}
