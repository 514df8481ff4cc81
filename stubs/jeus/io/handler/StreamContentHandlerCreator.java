// Stand-in for the host's factory of per-connection stream-handler parts.
package jeus.io.handler;

import java.io.IOException;
import java.nio.ByteBuffer;

import jeus.io.buffer.Buffer;

/** Makes the reader, writer, buffers and timeout action of one stream handler. */
public interface StreamContentHandlerCreator {
    StreamContentReader createContentReader(StreamHandler handler, int selectorType) throws IOException;

    StreamContentWriter createContentWriter(StreamHandler handler, int selectorType);

    ByteBuffer createByteBuffer(int size);

    Buffer createBuffer(int size);

    TimeoutAction createTimeoutAction();
}
