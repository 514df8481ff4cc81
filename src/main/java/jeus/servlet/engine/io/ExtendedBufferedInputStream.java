package jeus.servlet.engine.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A buffered stream whose block reads wait for all the bytes asked for, so a message read from a
 * connection comes whole. Fewer come back only at the end of the stream.
 */
public class ExtendedBufferedInputStream extends BufferedInputStream {
    public ExtendedBufferedInputStream(InputStream in) {
        super(in);
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int n = super.read(b, off + total, len - total);
            if (n < 0) {
                return total == 0 ? -1 : total;
            }
            total += n;
        }
        return total;
    }
}
