/*
 * A WebServerOutputStream for direct TCP connections, with a web-server header size of 0, while
 * the header and finish hooks do nothing. initializeAdaptor runs right after the superclass
 * constructor. clearing(boolean) closes the underlying stream only when the socket is not going to
 * be reused.
 */
package jeus.servlet.engine.io;

import java.io.IOException;

import jeus.servlet.engine.ServletSocket;
import jeus.util.io.IOUtil;

public class TCPOutputStream extends WebServerOutputStream {
    public TCPOutputStream(ServletSocket socket, int bufsize, int timeout) throws IOException {
        super(socket, bufsize, timeout, false);
        this.initializeAdaptor();
    }

    @Override
    public final int getWebServerHeaderSize() {
        return 0;
    }

    @Override
    public final void setWebServerHeader(boolean last, int totalCount, int pos, byte[] buf) {
    }

    @Override
    protected final void webServerFinish() {
    }

    public void clearing() {
    }

    /**
     * A reused socket keeps its stream open for the next request on the same connection.
     */
    public void clearing(boolean socketReused) {
        // Close the underlying stream unless the socket is reused.
        if (!socketReused) {
            IOUtil.closeSilently(this.out);
        }
    }
}
