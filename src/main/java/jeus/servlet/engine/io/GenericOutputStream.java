/*
 * Web server output stream with no web-server header: its size is 0 and setWebServerHeader does
 * nothing, so adaptors write HTTP bytes directly to the socket, and finishing only closes out
 * through IOUtil.closeSilently.
 */
package jeus.servlet.engine.io;

import java.io.IOException;

import jeus.servlet.engine.ServletSocket;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.util.io.IOUtil;

/**
 * Stream which has no implementation of output operation
 * with web server.
 */
public class GenericOutputStream extends WebServerOutputStream {

    public GenericOutputStream(ServletSocket socket, int bufsize, int socketWriteTimeout,
                               ConnectionDescriptor descriptor) throws IOException{
        super(socket, bufsize, socketWriteTimeout, false);
        initializeAdaptor();
    }

    public int getWebServerHeaderSize() {
        return 0;
    }

    public void setWebServerHeader(boolean lastchunk, int totalCount, int len, byte[] array) {
    }

    protected void webServerFinish() {
        IOUtil.closeSilently(out);
    }
}
