package jeus.servlet.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Blocking stream reads of the request readers.
 */
public final class IOUtil {

    private IOUtil() {
    }

    public static int readFully(InputStream in, byte[] b) throws IOException {
        return readFully(in, b, 0, b.length);
    }

    /**
     * Reads until len bytes are read or the stream ends. Returns the count read, which is less
     * than len when the stream ended early, or -1 when it ended before the first byte.
     */
    public static int readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int n = in.read(b, off + total, len - total);
            if (n < 0) {
                return total == 0 ? -1 : total;
            }
            total += n;
        }
        return total;
    }

    /**
     * Reads and drops everything up to the end of the stream; returns the count dropped.
     */
    public static long skipFully(InputStream in) throws IOException {
        byte[] buf = new byte[4096];
        long total = 0;
        int n;
        while ((n = in.read(buf, 0, buf.length)) >= 0) {
            total += n;
        }
        return total;
    }
}
