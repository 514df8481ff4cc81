/*
 * Supplies the helpers a stream handler asks for: no content reader (null), a pass-through writer,
 * heap ByteBuffers, direct jeus Buffers, and a timeout action that hands off to the socket's
 * current TimeoutHandler.
 */
package jeus.servlet.connection;

import java.io.IOException;
import java.nio.ByteBuffer;

import jeus.io.buffer.Buffer;
import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamContentReader;
import jeus.io.handler.StreamContentWriter;
import jeus.io.handler.StreamHandler;
import jeus.io.handler.TimeoutAction;

public class ListenerHandlerCreator implements StreamContentHandlerCreator {

    public StreamContentReader createContentReader(StreamHandler handler,
	    int selectorType) throws IOException {
	return null;
    }

    public StreamContentWriter createContentWriter(StreamHandler handler,
	    int selectorType) {
	return new ListenerDummyWriter();
    }

    public ByteBuffer createByteBuffer(int size) {
	return ByteBuffer.allocate(size);
    }

    public Buffer createBuffer(int size) {
	return Buffer.allocateDirect(size);
    }

    public TimeoutAction createTimeoutAction() {
	return new ListenerTimeoutAction();
    }
}
