/*
 * Presents a ListenerInputStream as a read-only, forward-only ServletNIOByteBuffer. remaining
 * reports the stream's available count, and the get methods read from the stream. Positioning,
 * limits, slicing and wrapping all throw UnsupportedOperationException. End of stream and I/O
 * failure both surface as BufferUnderflowException, and an I/O failure is attached as its cause.
 */
package jeus.servlet.engine.io;

import java.io.IOException;
import java.nio.BufferUnderflowException;

/**
 * Wraps the {@link ListenerInputStream} to behave like a read-only ServletNIOByteBuffer.
 */
public class ParsedServletByteBuffer implements ServletNIOByteBuffer {
    private final ListenerInputStream requestBufferedInputStream;

    ParsedServletByteBuffer(ListenerInputStream requestBufferedInputStream) {
        this.requestBufferedInputStream = requestBufferedInputStream;
    }

    @Override
    public boolean skipSupported() {
        // The stream has no position to move, so skipping is not offered.
        return false;
    }

    @Override
    public boolean hasRemaining() {
        return remaining() > 0;
    }

    @Override
    public int remaining() {
        try {
            // Counts only bytes already appended to the stream's body buffer, not data still to
            // arrive. An IOException is reported as 0 remaining.
            return requestBufferedInputStream.available();
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public int position() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void position(int pos, boolean moveBufferedInputStreamPosition) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void get(byte[] b) {
        get(b, 0, b.length);
    }

    @Override
    public void get(byte[] b, int off, int len) {
        try {
            // Only end of stream is treated as underflow. The number of bytes actually read may be
            // smaller than len and is not passed back.
            int read = requestBufferedInputStream.read(b, off, len);
            if (read == -1) {
                throw new BufferUnderflowException();
            }
        } catch (IOException e) {
            BufferUnderflowException bufferUnderflowException = new BufferUnderflowException();
            bufferUnderflowException.initCause(e);
            throw bufferUnderflowException;
        }
    }

    @Override
    public int get() {
        try {
            int data = requestBufferedInputStream.read();
            // read() returns 0 to 255 for a byte, so -1 can only mean end of stream.
            if (data == -1) {
                throw new BufferUnderflowException();
            }
            return data;
        } catch (IOException e) {
            BufferUnderflowException bufferUnderflowException = new BufferUnderflowException();
            bufferUnderflowException.initCause(e);
            throw bufferUnderflowException;
        }
    }

    @Override
    public int limit() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void limit(int pos) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServletNIOByteBuffer slice() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServletNIOByteBuffer wrap(byte[] buffer, int offset, int length) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(getClass().getName());
        sb.append("[remaining=");
        sb.append(remaining());
        sb.append("]");
        return sb.toString();
    }
}
