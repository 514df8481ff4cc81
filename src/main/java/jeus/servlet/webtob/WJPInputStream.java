/*
 * Reads a message body from an underlying stream and never returns more bytes than the remaining
 * count allows. When the count reaches zero and last is not set, the subclass's updateRemained
 * supplies the next segment's length, and a result of zero or less ends the stream. Once last is
 * set, a zero count means end of stream.
 */
package jeus.servlet.webtob;

import java.io.IOException;
import java.io.InputStream;

import jeus.servlet.engine.RequestProcessor;
import jeus.util.SafeCastingUtil;

public abstract class WJPInputStream extends InputStream {
    protected final InputStream is;

    protected long remained;

    protected boolean last;

    public WJPInputStream(InputStream is, long remained, boolean last) {
        this.is = is;
        this.remained = remained;
        this.last = last;
    }

    protected abstract long updateRemained() throws IOException;

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        int n = read(b);
        // Masking gives 0 to 255, so a byte of 0xFF is returned as 255 rather than looking like
        // the end marker -1.
        return n < 0 ? n : (b[0] & 0xff);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (isEOF()) {
            return -1;
        }

        if (remained == 0) {
            long r = updateRemained();
            if (r <= 0) {
                return -1;
            } else {
                this.remained += r;
            }
        }

        // Caps len at remained so that no bytes beyond the current segment are consumed; for
        // example, len 8192 with 100 remaining reads at most 100.
        if (remained < len) {
            len = SafeCastingUtil.casting2Int(remained);
        }

        int read = is.read(b, off, len);
        if (read > 0) {
            remained -= read;
        }

        return read;
    }

    @Override
    public long skip(long n) throws IOException {
        byte[] buf = RequestProcessor.reusedByteArray.get();
        long read = 0;
        while (read < n) {
            int len = (buf.length > (n - read)) ? (SafeCastingUtil.casting2Int(n - read)) : buf.length;
            int r = read(buf, 0, len);
            if (r <= 0) {
                break;
            }

            read += r;
        }

        return read;
    }

    @Override
    public int available() throws IOException {
        if (isEOF()) {
            return 0;
        }

        return SafeCastingUtil.casting2Int(remained);
    }

    @Override
    public void close() throws IOException {
        is.close();
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    private boolean isEOF() {
        if (last && remained == 0) {
            return true;
        }

        return false;
    }
}
