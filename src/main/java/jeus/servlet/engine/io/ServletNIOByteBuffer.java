package jeus.servlet.engine.io;

/**
 * A byte buffer view of request body data. Reads past the end throw
 * java.nio.BufferUnderflowException.
 */
public interface ServletNIOByteBuffer {
    /**
     * Whether position and limit may be moved.
     */
    boolean skipSupported();

    boolean hasRemaining();

    int remaining();

    int position();

    /**
     * Moves the position; with moveBufferedInputStreamPosition the stream the data comes from is
     * moved along.
     */
    void position(int pos, boolean moveBufferedInputStreamPosition);

    void get(byte[] b);

    void get(byte[] b, int off, int len);

    /**
     * The next byte as 0..255.
     */
    int get();

    int limit();

    void limit(int pos);

    ServletNIOByteBuffer slice();

    ServletNIOByteBuffer wrap(byte[] buffer, int offset, int length);
}
