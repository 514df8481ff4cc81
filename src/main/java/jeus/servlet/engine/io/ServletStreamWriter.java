package jeus.servlet.engine.io;

import java.io.IOException;
import java.io.Writer;

/**
 * A character writer over a response stream. The Writer calls go to the forms with an autoFlush
 * flag; once anything has been written, {@code flushed} is set and the encoding is kept.
 */
public abstract class ServletStreamWriter extends Writer {
    /**
     * Set once characters have gone out through this writer.
     */
    protected boolean flushed;

    protected ServletStreamWriter(Object lock) {
        super(lock);
    }

    protected static int min(int a, int b) {
        return a < b ? a : b;
    }

    /**
     * Sends the characters held in this writer to the stream, without flushing the stream.
     */
    public abstract void flushBuffer() throws IOException;

    public abstract void write(int c, boolean autoFlush) throws IOException;

    public abstract void write(char[] cbuf, int off, int len, boolean autoFlush) throws IOException;

    public abstract void write(String s, int off, int len, boolean autoFlush) throws IOException;

    /**
     * Drops the buffered content, here and in the stream.
     */
    public abstract void clear();

    public abstract void clearBuffer();

    /**
     * The count of characters held in this writer and not yet in the stream.
     */
    public abstract int getUsed();

    /**
     * Opens this writer, and the stream under it, again after close.
     */
    public abstract void unclose();

    @Override
    public void write(int c) throws IOException {
        write(c, false);
        flushed = true;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        write(cbuf, off, len, false);
        flushed = true;
    }

    @Override
    public void write(String s, int off, int len) throws IOException {
        write(s, off, len, false);
        flushed = true;
    }
}
