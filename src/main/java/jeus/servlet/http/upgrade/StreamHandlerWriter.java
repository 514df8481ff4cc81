/*
 * Adapts an NIOStreamHandler to ConnectionWriter by passing each write call, with its buffers,
 * timeout and completion handler, straight to the wrapped handler, which is fixed at construction.
 */
package jeus.servlet.http.upgrade;

import java.io.IOException;
import java.nio.ByteBuffer;

import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.util.handler.CompletionHandler;

public class StreamHandlerWriter implements ConnectionWriter {

    private final NIOStreamHandler streamHandler;

    public StreamHandlerWriter(NIOStreamHandler streamHandler) {
        this.streamHandler = streamHandler;
    }

    @Override
    public void write(ByteBuffer[] buffers, long timeout, CompletionHandler<Void> handler) throws IOException {
        streamHandler.write(buffers, timeout, handler);
    }

}
