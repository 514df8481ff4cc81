package jeus.servlet.engine.io;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;

import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.io.impl.nio.handler.WriteResult;
import jeus.servlet.engine.ServletSocket;

/**
 * Output stream of a listener connection, written through its NIO stream handler. A write
 * returns once the bytes went out (within the socket timeout), unless the response has a servlet
 * WriteListener: then the bytes are copied and queued, and the handler sends them on its own.
 */
public class ListenerOutputStream extends OutputStream {
    private final NIOStreamHandler streamHandler;
    private volatile boolean closed;

    public ListenerOutputStream(NIOStreamHandler streamHandler) {
        this.streamHandler = streamHandler;
    }

    public NIOStreamHandler getStreamHandler() {
        return streamHandler;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new ClosedChannelException();
        }
        if (len <= 0) {
            return;
        }
        Socket socket = streamHandler.getSocket();
        int timeout = socket.getSoTimeout();
        long writeTimeout = timeout > 0 ? timeout : Long.MAX_VALUE;
        if (socket instanceof ServletSocket && ((ServletSocket) socket).getWriteListenerWrapper() != null) {
            // non-blocking: the caller may reuse b at once, so the handler gets its own copy
            ByteBuffer copy = ByteBuffer.allocate(len);
            copy.put(b, off, len).flip();
            streamHandler.write(new ByteBuffer[]{copy}, writeTimeout);
        } else {
            WriteResult<ByteBuffer> result = streamHandler.write(new ByteBuffer[]{ByteBuffer.wrap(b, off, len)}, writeTimeout);
            result.waitDone();
        }
    }

    /**
     * Closes the connection.
     */
    @Override
    public void close() {
        if (!closed) {
            closed = true;
            streamHandler.close(null);
        }
    }
}
