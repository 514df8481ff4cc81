package jeus.servlet.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lets no more than limit bytes (a request body) be read from a connection stream, so that the
 * reader never runs into the next message. Closing it leaves the connection stream open.
 */
public class LimitedInputStream extends FilterInputStream {
    private long remaining;

    /**
     * A negative limit (no length known) allows no bytes.
     */
    public LimitedInputStream(InputStream in, long limit) {
        super(in);
        this.remaining = Math.max(limit, 0);
    }

    @Override
    public int read() throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int b = in.read();
        if (b >= 0) {
            remaining--;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int n = in.read(b, off, (int) Math.min(len, remaining));
        if (n > 0) {
            remaining -= n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = in.skip(Math.min(n, remaining));
        if (skipped > 0) {
            remaining -= skipped;
        }
        return skipped;
    }

    @Override
    public int available() throws IOException {
        return (int) Math.min(in.available(), remaining);
    }

    @Override
    public void close() {
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
