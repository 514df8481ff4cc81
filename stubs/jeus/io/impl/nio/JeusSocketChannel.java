// Stand-in for the host's socket channel wrapper used by stream handlers.
package jeus.io.impl.nio;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * The channel of a connected socket. Bytes given back with unread() are read again before the
 * network; TLS subclasses encrypt and decrypt in read and write.
 */
public class JeusSocketChannel {
    protected final Socket socket;
    protected final SocketChannel channel;
    private ByteBuffer pushback;

    public JeusSocketChannel(Socket socket) throws IOException {
        this.socket = socket;
        this.channel = socket.getChannel();
        if (channel == null) {
            throw new IOException("socket has no channel: " + socket);
        }
    }

    public SocketChannel getSocketChannel() {
        return channel;
    }

    public int read(ByteBuffer dst) throws IOException {
        synchronized (this) {
            if (pushback != null) {
                int n = Math.min(pushback.remaining(), dst.remaining());
                ByteBuffer part = pushback.duplicate();
                part.limit(part.position() + n);
                dst.put(part);
                pushback.position(pushback.position() + n);
                if (!pushback.hasRemaining()) {
                    pushback = null;
                }
                if (n > 0) {
                    return n;
                }
            }
        }
        return doRead(dst);
    }

    /** Puts bytes already read back in front of the stream. */
    public synchronized void unread(ByteBuffer bytes) {
        pushback = bytes;
    }

    protected int doRead(ByteBuffer dst) throws IOException {
        return channel.read(dst);
    }

    /** Returns how many of the given bytes were taken. */
    public long write(ByteBuffer[] srcs) throws IOException {
        return channel.write(srcs);
    }

    /** Writes output held inside the channel; true when none is left. */
    public boolean flush() throws IOException {
        return true;
    }

    /** True when output is held inside the channel, waiting for flush(). */
    public boolean hasPendingOutput() {
        return false;
    }

    /** True when output cannot go on before more input is read (a TLS handshake step). */
    public boolean waitsForRead() {
        return false;
    }

    public boolean isOpen() {
        return channel.isOpen();
    }

    public void close() throws IOException {
        channel.close();
    }

    public String toString() {
        return getClass().getSimpleName() + "[" + channel + "]";
    }
}
