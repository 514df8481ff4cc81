/*
 * Moves each chunk of bytes that arrives on the connection into the socket's ListenerInputStream
 * and then tells the servlet's read listener, if any, that data is available. process does the
 * buffer transfer on the I/O side, and dispatch calls onDataAvailable, passing any IOException to
 * onError. upgrade returns null, so this handler produces no response.
 */
package jeus.servlet.connection.http;

import java.io.IOException;

import jeus.io.buffer.Buffer;
import jeus.io.handler.ParseResult;
import jeus.io.handler.StreamHandler;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.connection.ListenerSocket;
import jeus.servlet.connection.UpgradeHandler;
import jeus.servlet.engine.io.ListenerInputStream;
import jeus.servlet.engine.io.ReadListenerWrapper;
import jeus.servlet.http.HttpRequest;
import jeus.servlet.http.HttpResponse;

public class ReadListenerUpgradeHandler extends UpgradeHandler {
    private final ReadListenerWrapper readListenerWrapper;
    private final ListenerSocket listenerSocket;

    public ReadListenerUpgradeHandler(ListenerSocket listenerSocket, ReadListenerWrapper readListenerWrapper) {
        this.listenerSocket = listenerSocket;
        this.readListenerWrapper = readListenerWrapper;
    }

    @Override
    public HttpResponse upgrade(NIOStreamHandler streamHandler, HttpRequest httpRequest) throws IOException {
        return null;
    }

    @Override
    public ParseResult process(Buffer bufferForRead) throws IOException {
        // The buffer arrives filled, so it is flipped for reading and compacted in finally.
        bufferForRead.flip();

        try {
            if (!bufferForRead.hasRemaining()) {
                // An empty read yields underflow(0) and nothing is appended.
                return ParseResult.underflow(0);
            }

            Buffer bodyBuffer = bufferForRead.slice();
            // Moving the position to the limit marks every byte as consumed, so compact leaves the
            // read buffer empty.
            bufferForRead.position(bufferForRead.limit());
            ListenerInputStream inputStream = (ListenerInputStream) listenerSocket.getInputStream();
            inputStream.appendBuffer(bodyBuffer);
            return ParseResult.done(bodyBuffer);
        } finally {
            bufferForRead.compact();
        }
    }

    @Override
    public void dispatch(Object parsedObject, StreamHandler nioStreamHandler) {
        // With no wrapper, dispatch does nothing.
        if (readListenerWrapper != null) {
            try {
                readListenerWrapper.onDataAvailable();
            } catch (IOException e) {
                readListenerWrapper.onError(e);
            }
        }
    }
}
