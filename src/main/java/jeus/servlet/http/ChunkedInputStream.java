/*
 * Decodes HTTP chunked transfer coding from a wrapped stream and returns only the chunk data
 * bytes. Whenever the current chunk is used up, read calls getChunkSize to parse a size line, then
 * copies no more than the bytes left in that chunk. The remainChunk field carries that count
 * across calls. A zero size, a malformed size, or the end of the wrapped stream while a size line
 * is being read marks the stream closed, after which read returns -1.
 */
package jeus.servlet.http;

import java.io.IOException;
import java.io.InputStream;

import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.message.JeusMessageBundles;

/**
 * This inputStream is for use only their chunked encoding stream.
 * This class does not buffer stream as {@link java.io.BufferedInputStream}.
 */
public class ChunkedInputStream extends InputStream {

    /**
     * Number of hex digits in Long.MAX_VALUE, which is 16; a size line with more digits is
     * rejected.
     */
    private static final int MAX_CHUNK_SIZE_LENGTH;
    private final InputStream original;
    private volatile boolean closed;
    /**
     * Two bytes larger than the limit, so an over-long size is collected far enough for the length
     * check to catch it.
     */
    private byte[] chunkSizeBuffer;
    /**
     * Bytes still unread in the current chunk; zero or less means the next read must parse a new
     * size line.
     */
    private long remainChunk;

    static {
        String maxChunkSize = Long.toHexString(Long.MAX_VALUE);
        MAX_CHUNK_SIZE_LENGTH = maxChunkSize.length();
    }

    public ChunkedInputStream(InputStream is) {
        this.chunkSizeBuffer = new byte[MAX_CHUNK_SIZE_LENGTH + 2];
        this.remainChunk = 0;

        this.original = is;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (this.closed) {
            return -1;
        }

        int r = 0;
        int read = 0;

        do {
            // Example: with len 10 and 4 bytes left in the chunk, read copies 4 bytes, then loops
            // to parse the next size and fill the other 6.
            if (this.remainChunk <= 0) { // have to next chunk
                final long chunkSize = getChunkSize();
                if (chunkSize == 0) {
                    // A zero chunk ends the body; bytes already copied in this call are returned
                    // first, and the closed flag makes the next call return -1.
                    if (read == 0) return -1;
                    else return read;
                }
                this.remainChunk = chunkSize;
            }
            // Never asks for more than the current chunk holds, so bytes of the following size
            // line are never copied into b.
            r = original.read(b, off + read, Math.min(len - read, safeCasting(this.remainChunk)));

            if (r > 0) {
                read += r;
                this.remainChunk -= r;
            }
        } while ((len - read) > 0 && r > -1);

        // Returns -1 only when the wrapped stream ended before any byte was copied.
        return (read == 0 && r < 0) ? -1 : read;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        final int rc = read(b, 0, 1);
        // The mask keeps a data byte of 0xFF as 255, so it is not mistaken for end of stream.
        return rc < 0 ? rc : (int) (b[0] & 0xff);
    }

    @Override
    public int available() throws IOException {
        if (this.closed) {
            return 0;
        }

        // Counts only what is left of the current chunk, capped at Integer.MAX_VALUE.
        return safeCasting(this.remainChunk);
    }

    private int safeCasting(long longValue) {
        return (longValue > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) longValue;
    }

    private long getChunkSize() throws IOException {
        int c;
        int offset = 0;

        // Skips CR, LF, space and tab, so the CRLF ending the previous chunk's data is consumed
        // here; a LF ends the line only after a size character has been stored.
        do {
            c = original.read();
            if (c > -1 && isValidChar(c)) {
                this.chunkSizeBuffer[offset++] = (byte) c;
            }
        } while (c > -1 && (c != '\n' || offset == 0) && offset < this.chunkSizeBuffer.length);

        if (c < 0) {
            this.closed = true;
        }

        final long parsedChunkSize = parseChunkSize(this.chunkSizeBuffer, offset, c);
        if (parsedChunkSize == 0) {
            // After the last chunk, reads on up to the next LF, consuming the line that follows
            // the zero size.
            do {
                c = original.read();
            } while (c > -1 && c != '\n');
            return parsedChunkSize;
        }

        return parsedChunkSize;
    }

    private boolean isValidChar(int c) {
        return !(c == '\r' || c == '\n' || c == 0x20 || c == 0x09);
    }

    private long parseChunkSize(byte[] buf, int len, int streamStatus) throws IOException {
        // Example: "1a" parses to 26; an empty line, as at end of stream, fails to parse and
        // raises IOException.
        final String hexString = new String(buf, 0, len);

        if (len > MAX_CHUNK_SIZE_LENGTH) {
            this.closed = true;
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3104,
                    new Object[]{hexString}));
        }

        long chunkSize;
        try {
            chunkSize = Long.parseLong(hexString, 16);
        } catch (NumberFormatException ne) {
            this.closed = true;
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3104,
                    new Object[]{hexString}), ne);
        }

        if (chunkSize < 1) {
            this.closed = true;
        }

        // A nonzero size read just before the wrapped stream ended can never be satisfied, so it
        // raises an error.
        if ((chunkSize != 0) && (streamStatus < 0)) {
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3105));
        }

        // Long.parseLong accepts a leading minus sign, so a line such as "-1" reaches this check.
        if (chunkSize < 0) {
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3106,
                    new Object[]{Long.valueOf(chunkSize)}));
        }

        return chunkSize;
    }

}
