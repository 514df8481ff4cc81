package jeus.servlet.engine.io;

import java.io.PrintWriter;

/**
 * The PrintWriter a response hands out. It can be opened again after close, for the error page
 * and forward cases that write after the servlet closed its writer.
 */
public class ServletPrintWriter extends PrintWriter {
    private final ServletStreamWriter writer;

    public ServletPrintWriter(ServletStreamWriter writer) {
        super(writer, false);
        this.writer = writer;
    }

    /**
     * The characters written and not yet passed to the response stream.
     */
    public int getCharCount() {
        return writer.getUsed();
    }

    /**
     * Opens this writer and the stream writer under it again, and clears the error state.
     */
    public void unclose() {
        synchronized (lock) {
            out = writer;
            clearError();
            writer.unclose();
        }
    }
}
