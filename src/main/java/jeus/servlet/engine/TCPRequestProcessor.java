/*
 * Processes requests arriving on a TCP listener socket. It reuses the RequestProcessor flow but
 * supplies TCP request, response and output stream objects built with the listener's dispatcher
 * configuration. The socket is fixed at construction, and createSocket returns it as is. Stop
 * conditions and throwables turn keep-alive off, so the connection is closed after the current
 * request.
 */
package jeus.servlet.engine;

import java.io.IOException;

import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connection.tcp.TcpListenerSocket;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.io.TCPOutputStream;
import jeus.servlet.engine.io.WebServerOutputStream;
import jeus.servlet.tcp.TCPDispatcherConfigWrapper;
import jeus.servlet.tcp.TCPServletRequestImpl;
import jeus.servlet.tcp.TCPServletResponseImpl;
import jeus.util.io.IOUtil;

public final class TCPRequestProcessor extends RequestProcessor {

    private final TCPDispatcherConfigWrapper configWrapper;

    public TCPRequestProcessor(
            WebContainerManager webContainerManager, ConnectionDescriptor connectionDescriptor, ServletSocket socket) {

        super(webContainerManager, connectionDescriptor);
        this.socket = socket;
        // The socket must be a TcpListenerSocket, or the cast throws ClassCastException. Its
        // dispatcher configuration is read once and shared by every request and response built
        // here.
        this.configWrapper = ((TcpListenerSocket) socket).getTCPDispatcherConfigWrapper();
    }

    @Override
    protected ServletSocket createSocket() throws IOException {
        return socket;
    }

    @Override
    public HttpServletRequestImpl createRequest(RequestHeader requestHeader) {
        return new TCPServletRequestImpl(webContainerManager, connectionDescriptor, configWrapper, requestHeader);
    }

    @Override
    protected HttpServletResponseImpl createResponse(WebServerOutputStream outputStream) {
        return new TCPServletResponseImpl(webContainerManager, outputStream, configWrapper);
    }

    @Override
    public WebServerOutputStream createOutputStream(ServletSocket socket, int bufferSize) throws IOException {
        // The descriptor's post-data read timeout is passed to the TCP output stream.
        return new TCPOutputStream(socket, bufferSize, connectionDescriptor.getPostdataReadTimeout());
    }

    @Override
    protected void internalPrepareProcessing() throws IOException {
        setSSLSupport(socket, request);
        setSSLAttribute();
    }

    @Override
    protected boolean checkIfRequestTypeNeedsToStop(int requestType) {
        boolean result;
        if ((result = super.checkIfRequestTypeNeedsToStop(requestType))) {
            // Turning keep-alive off makes ServletSocket.requestDone close the socket instead of
            // keeping it for another request.
            socket.keepAlive(false);
        }
        return result;
    }

    @Override
    protected boolean handleThrowableByProtocol(Throwable throwable) {
        // Every throwable likewise ends the connection after this request, and false is returned
        // in all cases.
        socket.keepAlive(false);
        return false;
    }

    @Override
    protected void afterCleanupRequest() {
        // NO-OP
    }

    @Override
    public String toString() {
        return "tcp:" + socket.toString();
    }

    @Override
    public void terminate() {
        // Closes the listener socket without propagating an IOException.
        IOUtil.closeSilently(socket);
    }
}
