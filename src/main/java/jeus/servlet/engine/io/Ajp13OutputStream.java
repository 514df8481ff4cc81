package jeus.servlet.engine.io;

import java.io.IOException;

import jeus.servlet.engine.ServletSocket;

/**
 * AJP 13 server-side output stream
 */
public class Ajp13OutputStream extends WebServerOutputStream implements Ajp13Constants {

    /**
     * Default Ajp13OutputStream constructor
     *
     * @param socket  physical connection
     * @param bufsize initial buffer size
     * @throws IOException
     */
    public Ajp13OutputStream(ServletSocket socket, int bufsize, int timeout) throws IOException {
        super(socket, bufsize, timeout, true);
        // The adaptor exists from construction, so selectBlockingOutputAdaptor normally keeps it.
        initializeAdaptor();
    }

    protected void initializeAdaptor() {
        ajp13OutputAdaptor = new Ajp13OutputAdaptor(out, this, httpHeader, httpBody);
        adaptor = ajp13OutputAdaptor;
    }

    /**
     * nonblocking adaptor to buffer isn't used in Ajp13 protocol
     */
    public boolean selectBlockingOutputAdaptor() {
        // An existing adaptor is kept. The AJP adaptor is installed only when none is set.
        if (adaptor != null) {
            return false;
        }
        adaptor = ajp13OutputAdaptor;
        adaptor.setOutputStream(out);
        bufferedMode = true;
        return true;
    }

    @Override
    public int getWebServerHeaderSize() {
        // Reserve at the start of httpBody for magic, length, type byte and chunk length, filled
        // in by Ajp13OutputAdaptor.internalFlush.
        return 7;
    }

    /**
     * set web server header partially; nothing to do for AJP13
     *
     * @param totalCount total length
     * @param pos        current position
     */
    public void setWebServerHeader(boolean last, int totalCount, int pos, byte[] buf) {
    }

    @Override
    public ResponseInfo getResponseInfo() {
        return new ResponseInfo(this.request, this.response);
    }

    @Override
    protected final void webServerFinish() {
    }

    public void writeCommand(byte[] b) throws IOException {
        out.write(b);
        // Flushed at once because the caller then blocks reading the reply.
        out.flush();
    }
}
