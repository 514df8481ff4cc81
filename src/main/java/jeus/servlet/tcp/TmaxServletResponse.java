/*
 * A response for the Tmax TCP path. It holds the dispatcher configuration, a raw header byte array
 * that callers set and read, and a close-on-exit flag. Start time is not stored here but read from
 * the request. `clearing(boolean)` needs the output stream to be a `TmaxOutputStream`, or the cast
 * fails.
 */
package jeus.servlet.tcp;

import java.io.IOException;

import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.HttpServletResponseImpl;
import jeus.servlet.engine.io.TmaxOutputStream;
import jeus.servlet.engine.io.WebServerOutputStream;

public class TmaxServletResponse extends HttpServletResponseImpl {
    protected transient TCPDispatcherConfig config;

    protected byte[] tmaxHeader;

    // close on exit
    protected boolean doClose;

    public TmaxServletResponse(WebContainerManager webContainerMngr, TCPDispatcherConfig config, WebServerOutputStream out) {
        super(webContainerMngr, out);
        this.config = config;
    }

    public byte[] getTmaxHeader() {
        return tmaxHeader;
    }

    public void setTmaxHeader(byte[] header) {
        this.tmaxHeader = header;
    }

    /**
     * Only sets the flag; the close itself is left to whoever reads `isCloseOnExit`.
     */
    public void closeOnExit() throws IOException {
        this.doClose = true;
    }

    public boolean isCloseOnExit() {
        return doClose;
    }

    /**
     * The no-argument form does nothing; only the boolean form clears the stream and the
     * superclass state.
     */
    public void clearing() {
    }

    /**
     * Clears the output stream before the superclass resets. The cast throws ClassCastException if
     * the stream passed to the constructor was a different kind.
     */
    @Override
    public void clearing(boolean boundaryClear) {
        ((TmaxOutputStream) out).clearing(boundaryClear);

        super.clearing(boundaryClear);
    }

    public void setStartTime(long time) {
        // don't store to other place except http request.
    }

    /**
     * Delegates to the request, which is why the setter above stores nothing.
     */
    public long getStartTime() {
        return request.getStartTime();
    }
}
