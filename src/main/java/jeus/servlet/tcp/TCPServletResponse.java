/*
 * Servlet response for TCP requests. Keep-alive is controlled through closeOnExit, and the error
 * methods only set the status code, without writing an error page. Redirects throw
 * IllegalStateException. clearing(boolean) resets the TCP output stream before the parent response
 * clears.
 */
package jeus.servlet.tcp;

import java.io.IOException;

import jeus.annotation.Published;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.HttpServletResponseImpl;
import jeus.servlet.engine.io.TCPOutputStream;
import jeus.servlet.engine.io.WebServerOutputStream;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.message.JeusMessageBundles;

@Published
public class TCPServletResponse extends HttpServletResponseImpl {
    public TCPServletResponse(WebContainerManager webContainerMngr, WebServerOutputStream out) {
        super(webContainerMngr, out);
    }

    /**
     * Instructs the response to close the connection with the client after the
     * service method returns.
     *
     */
    public void closeOnExit() {
        socket.keepAlive(false);
    }

    /**
     * Checks if the connection with the client will be closed after the service
     * method is returned.
     *
     */
    public boolean isCloseOnExit() {
        return !socket.isKeepAlive();
    }

    /**
     * Requires the output stream to be a TCPOutputStream. That stream is cleared first, then the
     * inherited response state.
     */
    @Override
    public void clearing(boolean socketReused) {
        ((TCPOutputStream) this.out).clearing(socketReused);
        super.clearing(socketReused);
    }

    @Override
    public void sendError(int sc, String msg) throws IOException {
        // Only the status is recorded, and msg is ignored.
        statusLine.status(sc);
    }

    @Override
    public void sendError(int sc) throws IOException {
        statusLine.status(sc);
    }

    @Override
    public void sendRedirect(String location) throws IOException {
        throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3164));
    }
    @Override
    public void sendError(int sc, String msg, Throwable t) throws IOException {
        statusLine.status(sc);
    }

    /**
     * The no-argument clearing does nothing; reset work happens in clearing(boolean).
     */
    public void clearing() {
    }
}
