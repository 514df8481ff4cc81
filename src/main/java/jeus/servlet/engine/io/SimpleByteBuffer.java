package jeus.servlet.engine.io;

/**
 * A view of length bytes of an array starting at offset. The array is shared, not copied.
 */
public class SimpleByteBuffer {
    private final byte[] buf;
    private final int offset;
    private final int length;

    public SimpleByteBuffer(byte[] buf, int offset, int length) {
        this.buf = buf;
        this.offset = offset;
        this.length = length;
    }

    public byte[] getBuf() {
        return buf;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }
}
