/*
 * Holds a body fragment as a buffer together with its byte count.
 */
package jeus.servlet.http;

import jeus.io.buffer.Buffer;

public class HttpBody implements HttpMessage {
    protected final Buffer buffer;
    protected int size;

    public HttpBody(Buffer buffer) {
        this.buffer = buffer;
        // The size is fixed here from the buffer's remaining bytes, so later reads of the buffer
        // do not change it.
        this.size = buffer.remaining();
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public int size() {
        return size;
    }
}
