package jeus.servlet.engine.io;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;

import jeus.io.handler.StreamHandler;
import jeus.io.impl.nio.handler.NIOStreamHandler;

/**
 * Blocking writes over a nio channel that is in non-blocking mode: each write is handed to the
 * stream handler and waited for, within the socket timeout.
 */
public class EmulatedBlockingOutputStream extends OutputStream {
    private final NIOStreamHandler streamHandler;
    private volatile boolean closed;

    public EmulatedBlockingOutputStream(StreamHandler streamHandler) {
        assert streamHandler instanceof NIOStreamHandler;
        this.streamHandler = (NIOStreamHandler) streamHandler;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (len > 0) {
            write(ByteBuffer.wrap(b, off, len));
        }
    }

    /**
     * Writes the remaining bytes of the buffer and returns when all of them went out.
     */
    public void write(ByteBuffer buffer) throws IOException {
        if (closed) {
            throw new ClosedChannelException();
        }
        if (!buffer.hasRemaining()) {
            return;
        }
        Socket socket = streamHandler.getSocket();
        int timeout = socket.getSoTimeout();
        streamHandler.write(new ByteBuffer[]{buffer}, timeout > 0 ? timeout : Long.MAX_VALUE).waitDone();
    }

    /**
     * Only this stream is closed; the connection stays with its stream handler.
     */
    @Override
    public void close() {
        closed = true;
    }
}
