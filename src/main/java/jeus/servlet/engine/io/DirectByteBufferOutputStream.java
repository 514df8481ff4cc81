package jeus.servlet.engine.io;

import java.io.IOException;
import java.nio.ByteBuffer;

import jeus.util.TargetableOutputStream;

/**
 * Collects bytes in a direct buffer, which grows as needed, and passes them to the target stream
 * on flush. An {@link EmulatedBlockingOutputStream} target takes the direct buffer as it is.
 */
public class DirectByteBufferOutputStream extends TargetableOutputStream {
    private ByteBuffer buffer;

    public DirectByteBufferOutputStream(int initialSize) {
        buffer = ByteBuffer.allocateDirect(initialSize);
    }

    private void ensure(int extra) {
        if (buffer.remaining() < extra) {
            int capacity = Math.max(buffer.capacity() * 2, buffer.position() + extra);
            ByteBuffer bigger = ByteBuffer.allocateDirect(capacity);
            buffer.flip();
            bigger.put(buffer);
            buffer = bigger;
        }
    }

    @Override
    public void write(int b) {
        ensure(1);
        buffer.put((byte) b);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        ensure(len);
        buffer.put(b, off, len);
    }

    public int size() {
        return buffer.position();
    }

    /**
     * Writes the bytes held to the target (if one is set), flushes it, and empties this stream.
     */
    @Override
    public void flush() throws IOException {
        if (target == null) {
            return;
        }
        try {
            buffer.flip();
            if (target instanceof EmulatedBlockingOutputStream) {
                ((EmulatedBlockingOutputStream) target).write(buffer);
            } else if (buffer.hasRemaining()) {
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                target.write(bytes);
            }
        } finally {
            buffer.clear();
        }
        target.flush();
    }
}
