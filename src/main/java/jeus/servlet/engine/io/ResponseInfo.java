/*
 * Collects what the connector needs to write an HTTP response head and offers chained helpers that
 * edit the live response headers. The constructor captures a snapshot once: the status line, the
 * content length, the header encoding from the current thread's context properties, whether a
 * resource servlet is running, and the trailer supplier when trailers are supported. The getters
 * return that snapshot, while the add and remove methods write straight through to the response's
 * header map. Construction therefore has to happen on a thread whose context properties are set.
 */
package jeus.servlet.engine.io;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import jeus.servlet.deployment.descriptor.ContextDescriptor;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.ExecutionWrapper;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.HttpServletResponseImpl;
import jeus.servlet.http.StatusLine;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.servlet.util.TimeUtil;
import jeus.util.JeusVersion;

public class ResponseInfo {
    private static final String TRANSFER_ENCODING_STRING = "Transfer-Encoding";
    public static final String CONNECTION_HEADER_NAME = "Connection";
    public static final String CONTENT_LENGTH_HEADER_NAME = "Content-Length";
    public static final String CONTENT_ENCODING_HEADER_NAME = "Content-Encoding";

    private HttpServletResponseImpl response;
    private HttpServletRequestImpl request;

    /**
     * Comes from the request's web container manager rather than from this response, and
     * getCustomHeaderMap hands out this same map object.
     */
    final Map<String, List<String>> customHeaderList;

    /**
     * True only when the request has an execution wrapper and that wrapper reports a resource
     * servlet; a null wrapper gives false.
     */
    private final boolean isStaticResource;

    // Status information
    private final StatusLine statusLine;

    // Content length information
    private long contentLength;

    private String encoding;

    /**
     * Stays null unless the response reports trailer support when this object is built, so callers
     * of getTrailerFields must allow for null.
     */
    private Supplier<Map<String, String>> trailerFields = null;

    public ResponseInfo(HttpServletRequestImpl req, HttpServletResponseImpl res) {
        request = req;
        response = res;

        customHeaderList = req.getWebContainerManager().getCustomHeaderList();

        statusLine = res.getStatusLine();

        // Read once here, so a later addContentLength or removeContentLength changes only the
        // header and never the value getContentLength returns.
        contentLength = res.getContentLengthLong();
        final WebProperties props = PropertyUtil.getContextPropertiesFromCurrentThread();
        encoding = props.RESPONSE_HEADER_ENCODING.value;

        ExecutionWrapper executionWrapper = res.getRequest().getExecutionWrapper();
        isStaticResource = executionWrapper != null && executionWrapper.isResourceServlet();
        if (res.isTrailerFieldsSupported()) {
            trailerFields = res.getTrailerFields();
        }
    }

    public Collection<String> getHeaders(String name) {
        return response.getHeaders(name);
    }

    public Map<String, List<String>> getHeaderMap() {
        return response.getHeaders();
    }

    public Map<String, List<String>> getCustomHeaderMap() {
        return customHeaderList;
    }

    /**
     * Uses setHeader, so any earlier Date value is replaced rather than joined by a second one.
     */
    public ResponseInfo addDateHeader() {
        // DateFormat is not synchronized.
        // Therefore It must be accessed by a single thread at a time.
        response.setHeader("Date", TimeUtil.HEADERFORMAT.get().format(new Date()));
        return this;
    }

    /**
     * The property is read again from the current thread, so the Server header depends on the
     * context active at call time; when the flag is off the header is left as it was.
     */
    public ResponseInfo addServerHeader() {
        final WebProperties props = PropertyUtil.getContextPropertiesFromCurrentThread();
        if (props.RESPONSE_HEADER_INCLUDE_SERVER_INFO.value) {
            response.setHeader("Server", JeusVersion.getVersion());
        }
        return this;
    }

    /**
     * Appends rather than replaces, so a second call produces two Content-Length values unless
     * removeContentLength runs first.
     */
    public ResponseInfo addContentLength(long length) {
        response.addHeader(CONTENT_LENGTH_HEADER_NAME, String.valueOf(length));
        return this;
    }

    public List<String> removeContentLength() {
        return response.removeHeader(CONTENT_LENGTH_HEADER_NAME);
    }

    public ResponseInfo addConnectionHeader(boolean keepAlive) {
        // When the request asked for an upgrade and the response already says Connection: upgrade
        // (in any case), the header is kept so the protocol switch is not turned into keep-alive
        // or close; in every other case it is overwritten.
        if (request.getConnectionHeaders().contains("upgrade")) {
            String connectionHeader =
                    response.getHeader(CONNECTION_HEADER_NAME);
            if ("upgrade".equalsIgnoreCase(connectionHeader))
                return this;
        }

        if (keepAlive) {
            response.setHeader("Connection", "keep-alive");
        } else {
            response.setHeader("Connection", "close");
        }
        return this;
    }

    public ResponseInfo addContentEncodingHeader(String value) {
        response.addHeader(CONTENT_ENCODING_HEADER_NAME, value);
        return this;
    }

    public List<String> removeConnectionHeader() {
        return response.removeHeader(CONNECTION_HEADER_NAME);
    }

    /**
     * Returns false only when the status is listed in the context descriptor's keep-alive error
     * codes; for example, with 404 in that set, a 404 keeps the connection. Without a context it
     * always returns true.
     */
    private boolean needToDropConnection(int status) {
        Context context = request.getContext();
        if (context != null) {
            ContextDescriptor contextDescriptor =
                    context.getContextDescriptor();
            Set<Integer> keepAliveErrorCodes =
                    contextDescriptor.getKeepAliveErrorResponseCodes();

            return !keepAliveErrorCodes.contains(status);
        }

        return true;
    }

    public ResponseInfo addTransferEncodingChunked() {
        response.addHeader("Transfer-Encoding", "chunked");
        return this;
    }

    /**
     * Drops the first value equal to chunked, ignoring case, from the collection returned by
     * getHeaders. For example, values [gzip, chunked] leave [gzip] and the header stays, while
     * [chunked] alone removes the whole Transfer-Encoding header.
     */
    public ResponseInfo removeTransferEncodingChunked() {
        Collection<String> headerValues = response.getHeaders(TRANSFER_ENCODING_STRING);
        String chunkedString = null;
        for (String aHeader : headerValues) {
            if (aHeader.equalsIgnoreCase("chunked")) {
                chunkedString = aHeader;
                break;
            }
        }

        if (chunkedString != null) {
            headerValues.remove(chunkedString);
            if (headerValues.isEmpty()) {
                response.removeHeader(TRANSFER_ENCODING_STRING);
            }
        }

        return this;
    }

    // Status information
    public String getStatusLine() {
        return statusLine.toString();
    }

    // Status information
    public int getStatus() {
        return statusLine.status();
    }

    // Status information
    public String getStatusMessage() {
        return statusLine.statusMessage();
    }

    public long getContentLength() {
        return contentLength;
    }

    public String getEncoding() {
        return encoding;
    }

    public boolean isStaticResource() {
        return isStaticResource;
    }

    public Supplier<Map<String, String>> getTrailerFields() {
        return trailerFields;
    }
}
