/*
 * Fills in request-line and path data for a TCP request from header bytes already read, and opens
 * a body stream bounded by the content length. readRequest sets method and protocol, builds the
 * request URI from the config's context path, servlet path and path info, and records servlet path
 * and path info. It then wraps the socket input in a LimitedInputStream. clearPostData drains body
 * bytes the servlet left unread, and clearing drops the header and body arrays before the parent
 * clears its state.
 */
package jeus.servlet.tcp;

import java.io.IOException;

import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.RequestHeader;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.io.ServletInputStreamImpl;
import jeus.servlet.logger.message.JeusMessage_WebContainer1;
import jeus.servlet.util.ByteString;
import jeus.servlet.util.IOUtil;
import jeus.servlet.util.LimitedInputStream;
import jeus.util.StringUtil;
import jeus.util.logging.JeusLogger;

public class TCPServletRequestImpl extends TCPServletRequest {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.request.tcp");

    private int headerLength;

    public TCPServletRequestImpl(WebContainerManager webContainerManager,
                                 ConnectionDescriptor connectionDescriptor,
                                 TCPDispatcherConfigWrapper configWrapper,
                                 RequestHeader requestHeader) {
        super(webContainerManager, connectionDescriptor, configWrapper, requestHeader);
    }

    @Override
    public int readRequest(int readTimeout) throws IOException {
        requestHeader.getMethodBytes().setString(TCP_SERVLET_METHOD);
        requestHeader.getProtocolBytes().setString(TCP_SERVLET_PROTOCOL);

        int headerLength = configWrapper.getHeaderLength();
        // A negative header length is clamped to zero. The value is kept only for getRequestInfo.
        if (headerLength < 0) headerLength = 0;
        this.headerLength = headerLength;

        String contextPath = configWrapper.getContextPath(this.header);
        String servletPath = configWrapper.getServletPath(this.header);
        // A servlet path without a leading slash gets one, so "echo" becomes "/echo".
        if (servletPath != null && !servletPath.startsWith("/"))
            servletPath = "/" + servletPath;
        String pathInfo = configWrapper.getPathInfo(this.header);

        ByteString originalRequestURIBytes = requestHeader.getOriginalRequestURIBytes();
        originalRequestURIBytes.setString(contextPath);
        // A root servlet path "/" is not appended. Context "/app" with servlet path "/" and path
        // info "/x" gives "/app/x".
        if (servletPath != null && !servletPath.equals("/"))
            originalRequestURIBytes.setString(originalRequestURIBytes.getString() + servletPath);
        if (pathInfo != null)
            originalRequestURIBytes.setString(originalRequestURIBytes.getString() + pathInfo);

        requestPath.servletPath(servletPath);
        requestPath.pathInfo(pathInfo);

        long contentLength = getContentLengthLong();
        // The limit keeps the servlet from reading past this request's body into whatever follows
        // on the socket.
        this.servletInputStreamImpl =
                new ServletInputStreamImpl(new LimitedInputStream(socket.getInputStream(), contentLength), this);

        if (logger.isLoggable(JeusMessage_WebContainer1._2401_LEVEL)) {
            StringBuilder buf = new StringBuilder();
            buf.append("\tcontext-path : ").append(contextPath).append(StringUtil.lineSeparator);
            buf.append("\tservlet-path : ").append(servletPath).append(StringUtil.lineSeparator);
            buf.append("\tpath-info    : ").append(pathInfo).append(StringUtil.lineSeparator);
            buf.append("\trequest-uri  : ").append(originalRequestURIBytes).append(StringUtil.lineSeparator);
            buf.append("\tcontent-len  : ").append(contentLength).append(StringUtil.lineSeparator);
            logger.log(JeusMessage_WebContainer1._2401_LEVEL, JeusMessage_WebContainer1._2401, buf.toString());
        }
        return 1;
    }

    @Override
    public final void clearPostData() throws IOException {
        // Skipping the unread rest leaves the socket positioned after this request's body.
        if (this.servletInputStreamImpl != null)
            IOUtil.skipFully(this.servletInputStreamImpl);
    }

    @Override
    public void clearing() {
        // The arrays are released here, and the parent then clears its own state.
        this.header = null;
        this.body = null;
        super.clearing();
    }

    @Override
    public String getRequestInfo() {
        String servletName = "unknown";
        if (this.wrapper != null)
            servletName = this.wrapper.getClassName();
        return "request from " + getRemoteAddr() + ":" + getRemotePort() + ". servlet = " + servletName + ", hdrlen = "
                + this.headerLength + ", bodylen = " + getContentLengthLong();
    }
}
