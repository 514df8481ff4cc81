/*
 * Parsed request: a request line, a case-insensitive map from header names to byte-string values,
 * and a body buffer that may be filled in later. Header getters turn the stored bytes into Strings
 * on each call, and the helpers for Content-Length, Transfer-Encoding and Expect build on those
 * getters.
 */
package jeus.servlet.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import jeus.io.buffer.Buffer;
import jeus.servlet.ServletLoggers;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.util.ByteString;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class HttpRequest implements HttpMessage {
    protected final RequestLine requestLine;
    protected final CaseInsensitiveHeaderNameMap<ByteString> headerMap;

    private final static JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener");

    private Buffer bodyBuffer;

    /**
     * Shares the request line and header map of the given request; neither is copied here.
     */
    protected HttpRequest(HttpRequest httpRequest) {
        this(httpRequest.requestLine, httpRequest.headerMap);
    }

    public HttpRequest(RequestLine requestLine, CaseInsensitiveHeaderNameMap<ByteString> headerMap) {
        this.requestLine = requestLine;
        this.headerMap = headerMap;
    }

    public String getMethod() {
        return requestLine.getMethod();
    }

    public String getRequestUri() {
        return requestLine.getRequestUri();
    }

    public String getQueryString() {
        return requestLine.getQueryString();
    }

    public String getVersion() {
        return requestLine.getVersion();
    }

    /**
     * Returns -1 when there is no Content-Length header. Two or more Content-Length values, or one
     * that is not a number, are rejected with status 400.
     */
    public long getContentLength() {
        List<String> value = getHeaderList("content-length");
        if (value == null || value.size() == 0) {
            return -1;
        }

        if (value.size() > 1) {
            throw new HttpRequestReaderException(
                    JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1055,
                            new Object[]{Integer.valueOf(value.size())}),
                    400);
        } else {
            try {
                return Long.parseLong(value.get(0));
            } catch (NumberFormatException e) {
                throw new HttpRequestReaderException(e.getMessage(), 400);
            }
        }
    }

    public boolean hasTransferEncodingHeader() {
        String value = getHeader("transfer-encoding");
        if (value == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Compares only the first Transfer-Encoding value, and the whole of it, with "chunked",
     * ignoring case.
     */
    public boolean isChunked() {
        String value = getHeader("transfer-encoding");
        if (value == null) {
            return false;
        }
        return "chunked".equalsIgnoreCase(value);
    }

    public boolean isExpect100Continue() {
        String value = getHeader("Expect");
        if (value == null) {
            return false;
        }
        return "100-continue".equalsIgnoreCase(value);
    }

    /**
     * Returns only the first value stored under the name, or null when there is none.
     */
    public String getHeader(String name) {
        List<ByteString> values = headerMap.get(name);
        if (values == null || values.isEmpty()) {
            return null;
        } else {
            return values.get(0).toString();
        }
    }

    /**
     * Always returns a list; it is empty when the header is absent, and otherwise is a new list of
     * every value in stored order.
     */
    public List<String> getHeaderList(String name) {
        List<ByteString> values = headerMap.get(name);
        if (values == null || values.isEmpty()) {
            return Collections.emptyList();
        } else {
            List<String> valueList = new ArrayList<>();
            for (ByteString value : values) {
                valueList.add(value.toString());
            }
            return valueList;
        }
    }

    public Enumeration<String> getHeaders(String name) {
        List<String> valueList = getHeaderList(name);
        return Collections.enumeration(valueList);
    }

    public Enumeration<String> getHeaderNames() {
        return Collections.enumeration(headerMap.keySet());
    }

    /**
     * Empty or null buffers are ignored; the first buffer is kept as is, and later ones are added
     * through append, whose result replaces the field.
     */
    protected void appendBodyBuffer(Buffer buffer) {
        if (buffer == null || !buffer.hasRemaining()) {
            return;
        }

        if (this.bodyBuffer == null) {
            this.bodyBuffer = buffer;
        } else {
            this.bodyBuffer = this.bodyBuffer.append(buffer);
        }
    }

    public Buffer getBodyBuffer() {
        return bodyBuffer;
    }
}
