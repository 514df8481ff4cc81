/*
 * Holds one buffer slice of body bytes, as TcpRequestReader creates while consuming body data.
 */
package jeus.servlet.tcp;

import jeus.io.buffer.Buffer;

public class TcpBody implements TcpMessage {
    protected final Buffer buffer;

    public TcpBody(Buffer buffer) {
        this.buffer = buffer;
    }

    public Buffer getBuffer() {
        return buffer;
    }
}
