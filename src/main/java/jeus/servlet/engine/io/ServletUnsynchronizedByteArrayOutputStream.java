/*
 * A byte-array output stream whose content can be a window of a larger array, running from
 * startPos up to pos. getBuffer and getAsSimpleByteBuffer expose that window, and changeBuffer
 * adopts an array, offset and length from a SimpleByteBuffer.
 */
package jeus.servlet.engine.io;

import jeus.io.buffer.Buffer;
import jeus.util.UnsynchronizedByteArrayOutputStream;

public class ServletUnsynchronizedByteArrayOutputStream
        extends UnsynchronizedByteArrayOutputStream {
    /**
     * Starts at 0 with both constructors and is changed only by changeBuffer.
     */
    private int startPos;

    public ServletUnsynchronizedByteArrayOutputStream(int len) {
        super(len);
    }

    public ServletUnsynchronizedByteArrayOutputStream(byte[] buf) {
        super(buf);
    }

    public Buffer getBuffer() {
        return Buffer.wrap(this.buf, this.startPos, this.pos);
    }

    public SimpleByteBuffer getAsSimpleByteBuffer() {
        return new SimpleByteBuffer(this.buf, this.startPos, this.pos);
    }

    /**
     * Reverses getAsSimpleByteBuffer, which stores pos as the length; a round trip therefore
     * restores the same array, startPos and pos.
     */
    public void changeBuffer(SimpleByteBuffer simpleByteBuffer) {
        this.buf = simpleByteBuffer.getBuf();
        this.startPos = simpleByteBuffer.getOffset();
        this.pos = simpleByteBuffer.getLength();
    }
}
