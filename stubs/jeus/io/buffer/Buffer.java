// Stand-in for the host's I/O buffer: a growable holder over a java.nio.ByteBuffer.
package jeus.io.buffer;

import java.nio.ByteBuffer;

/**
 * Mirrors ByteBuffer's position/limit/mark model. slice() copies, so a slice stays valid after the
 * buffer it came from is compacted and refilled; append() grows this buffer in place.
 */
public class Buffer {
    public static final Buffer EMPTY_BUFFER = new Buffer(ByteBuffer.allocate(0));

    private ByteBuffer bb;

    protected Buffer(ByteBuffer bb) {
        this.bb = bb;
    }

    public static Buffer allocate(int capacity) {
        return new Buffer(ByteBuffer.allocate(capacity));
    }

    public static Buffer allocateDirect(int capacity) {
        return new Buffer(ByteBuffer.allocateDirect(capacity));
    }

    public static Buffer wrap(byte[] array) {
        return new Buffer(ByteBuffer.wrap(array));
    }

    public static Buffer wrap(byte[] array, int offset, int length) {
        return new Buffer(ByteBuffer.wrap(array, offset, length));
    }

    /** The live ByteBuffer behind this buffer, for channel I/O; append may replace it. */
    public ByteBuffer byteBuffer() {
        return bb;
    }

    public int capacity() { return bb.capacity(); }
    public int position() { return bb.position(); }
    public Buffer position(int p) { bb.position(p); return this; }
    public int limit() { return bb.limit(); }
    public Buffer limit(int l) { bb.limit(l); return this; }
    public int remaining() { return bb.remaining(); }
    public boolean hasRemaining() { return bb.hasRemaining(); }
    public Buffer flip() { bb.flip(); return this; }
    public Buffer mark() { bb.mark(); return this; }
    public Buffer reset() { bb.reset(); return this; }
    public Buffer compact() { bb.compact(); return this; }
    public byte[] array() { return bb.array(); }
    public int arrayOffset() { return bb.arrayOffset(); }

    public byte get() { return bb.get(); }
    public Buffer get(byte[] dst) { bb.get(dst); return this; }
    public Buffer get(byte[] dst, int offset, int length) { bb.get(dst, offset, length); return this; }
    public short getShort() { return bb.getShort(); }
    public int getInt() { return bb.getInt(); }
    public long getLong() { return bb.getLong(); }

    public Buffer put(byte b) { bb.put(b); return this; }
    public Buffer put(byte[] src, int offset, int length) { bb.put(src, offset, length); return this; }
    public Buffer put(Buffer src) { bb.put(src.bb); return this; }

    /** A copy of the remaining bytes, positioned at 0. */
    public Buffer slice() {
        return slice(bb.position(), bb.limit());
    }

    /** A copy of the bytes between the absolute indexes start and end, positioned at 0. */
    public Buffer slice(int start, int end) {
        ByteBuffer copy = ByteBuffer.allocate(end - start);
        ByteBuffer src = bb.duplicate();
        src.limit(end).position(start);
        copy.put(src).flip();
        return new Buffer(copy);
    }

    /**
     * Makes this buffer hold its remaining bytes followed by the remaining bytes of other,
     * positioned at 0; other is consumed. Appending to EMPTY_BUFFER gives a new buffer instead.
     */
    public Buffer append(Buffer other) {
        if (this == EMPTY_BUFFER) {
            return other.slice();
        }
        ByteBuffer joined = ByteBuffer.allocate(bb.remaining() + other.bb.remaining());
        joined.put(bb).put(other.bb).flip();
        bb = joined;
        return this;
    }

    /** Gives the memory back; the heap buffers here are left to the garbage collector. */
    public void free() {
    }

    public String toString() {
        return "Buffer[pos=" + bb.position() + " lim=" + bb.limit() + " cap=" + bb.capacity() + "]";
    }
}
