/*
 * Adapts a TCP message with a binary header into the servlet request API. The constructor takes
 * the TcpRequest out of the header adaptor and keeps its raw header bytes. getBody reads the body
 * once from the servlet input stream and caches it. The request reports method GET, protocol
 * HTTP/0.9 and type text/plain, returns no parameters, cookies or auth type, and is never secure.
 */
package jeus.servlet.tcp;

import java.io.EOFException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.Cookie;

import jeus.annotation.Published;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.RequestHeader;
import jeus.servlet.engine.RequestHeaderAdaptor;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.util.IOUtil;
import jeus.util.message.JeusMessageBundles;

/**
 * TCPServletRequest is an adapter for JEUS customized TCP servlet. It is
 * <strong>NOT</strong> a specification API.
 */
@Published
public abstract class TCPServletRequest extends HttpServletRequestImpl {
    public static final String TCP_SERVLET_METHOD = "GET";
    public static final String TCP_SERVLET_PROTOCOL = "HTTP/0.9";
    private static final String TCP_SERVLET_CONTENT_TYPE = "text/plain";

    protected TCPDispatcherConfigWrapper configWrapper;
    protected RequestHeaderAdaptor adaptor;
    protected TcpRequest tcpRequest;
    protected byte[] header;
    protected byte[] body;

    protected TCPServletRequest(WebContainerManager webContainerManager,
                                ConnectionDescriptor connectionDescriptor,
                                TCPDispatcherConfigWrapper configWrapper,
                                RequestHeader requestHeader) {
        super(webContainerManager, connectionDescriptor, requestHeader);

        this.configWrapper = configWrapper;
        // The casts require the request header to be a RequestHeaderAdaptor whose HTTP request is
        // a TcpRequest. Anything else throws ClassCastException here.
        this.adaptor = (RequestHeaderAdaptor) requestHeader;
        this.tcpRequest = (TcpRequest) adaptor.getHttpRequest();
        this.header = tcpRequest.getHeader();
    }

    /**
     * Returns the header byte array.
     *
     * @return the header byte array.
     */
    public byte[] getHeader() {
        return header;
    }

    /**
     * Returns the body byte array.
     *
     * @return the body byte array, or null if there is no content.
     */
    public byte[] getBody() throws IOException {
        // A cached body is returned without touching the stream, so repeated calls give the same
        // array.
        if (this.body != null)
            return this.body;
        long contentLength = getContentLengthLong();
        // A zero or negative length means there is no body. Lengths above Integer.MAX_VALUE cannot
        // fit one array and are refused.
        if (contentLength <= 0L) {
            return null;
        } else if (contentLength > Integer.MAX_VALUE) {
            throw new UnsupportedOperationException();
        } else {
            // When usingStream is set, the body is refused rather than read from the same stream.
            if (usingStream)
                throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3330));
            byte[] bytes = new byte[(int) contentLength];
            // A short read from readFully is reported as a premature end of stream.
            int read = IOUtil.readFully(servletInputStreamImpl, bytes);
            if (read < contentLength)
                throw new EOFException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3325));
            this.body = bytes;
            return this.body;
        }
    }

    @Override
    public String getCharacterEncoding() {
        // Precedence is the context's forced encoding, then userPostdataEncoding, then the client
        // override, then the default. For example, with only a default of UTF-8 set, UTF-8 is
        // returned.
        String forcedRequestEncoding = context.getForcedRequestEncoding();
        if (forcedRequestEncoding != null) return forcedRequestEncoding;
        if (userPostdataEncoding != null) return userPostdataEncoding;
        String clientOverrideRequestEncoding = context.getClientOverrideRequestEncoding();
        String defaultRequestEncoding = context.getDefaultRequestEncoding();
        if (clientOverrideRequestEncoding != null) return clientOverrideRequestEncoding;
        if (defaultRequestEncoding != null) return defaultRequestEncoding;
        return "ISO-8859-1";
    }

    @Override
    public int getContentLength() {
        long contentLength = this.requestHeader.getContentLengthLong();
        // Lengths that overflow int become -1. For example, 3000000000 yields -1, and 500 yields
        // 500.
        return contentLength > Integer.MAX_VALUE ? -1 : (int) contentLength;
    }

    @Override
    public String getContentType() {
        // The content type is fixed, and any stored value is overwritten each time it is read.
        this.contentType = TCP_SERVLET_CONTENT_TYPE;
        return this.contentType;
    }


    @Override
    public String getParameter(String name) {
        // Parameters are not parsed from the binary body, so every parameter lookup comes back
        // empty.
        return null;
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return new LinkedHashMap<>();
    }

    @Override
    public String[] getParameterValues(String name) {
        return new String[0];
    }

    @Override
    public boolean isSecure() {
        return false;
    }


    @Override
    public String getAuthType() {
        return null;
    }

    @Override
    public Cookie[] getCookies() {
        return new Cookie[0];
    }
}
