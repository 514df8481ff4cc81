// Stand-in for the host's TLS socket channel, on javax.net.ssl.SSLEngine over a non-blocking channel.
package jeus.io.impl.nio.handler;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;

import jeus.io.impl.nio.JeusSocketChannel;
import jeus.transport.unification.WrappedSSLSocket;

/**
 * read() gives decrypted bytes and write() takes plain bytes; both drive the handshake as far as
 * the non-blocking channel allows. Encrypted output that the channel did not take stays pending
 * until flush(). Delegated handshake tasks run on the calling thread.
 */
public class SSLSocketChannel extends JeusSocketChannel {
    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    private final SSLEngine engine;
    private ByteBuffer netIn;   // fill mode
    private ByteBuffer appIn;   // read mode
    private ByteBuffer netOut;  // read mode
    private boolean netEof;

    public SSLSocketChannel(Socket socket, SSLEngine engine, Executor taskExecutor) throws IOException {
        super(socket);
        this.engine = engine;
        netIn = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
        appIn.flip();
        netOut = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        netOut.flip();
        if (socket instanceof WrappedSSLSocket) {
            ((WrappedSSLSocket) socket).setChannel(this);
        }
    }

    @Override
    protected synchronized int doRead(ByteBuffer dst) throws IOException {
        int n = 0;
        while (true) {
            n += move(appIn, dst);
            if (n > 0 && !dst.hasRemaining()) {
                return n;
            }
            HandshakeStatus hs = engine.getHandshakeStatus();
            if (hs == HandshakeStatus.NEED_TASK) {
                runTasks();
                continue;
            }
            if (hs == HandshakeStatus.NEED_WRAP) {
                wrap(EMPTY_ARRAY);
                if (!flush()) {
                    return n;
                }
                continue;
            }
            if (engine.isInboundDone()) {
                return n > 0 ? n : -1;
            }
            netIn.flip();
            appIn.compact();
            SSLEngineResult r;
            try {
                r = engine.unwrap(netIn, appIn);
            } finally {
                appIn.flip();
                netIn.compact();
            }
            handshakeFinished(r);
            switch (r.getStatus()) {
            case BUFFER_OVERFLOW:
                appIn = grow(appIn, engine.getSession().getApplicationBufferSize(), true);
                continue;
            case CLOSED:
                n += move(appIn, dst);
                return n > 0 ? n : -1;
            case OK:
                if (r.bytesConsumed() > 0 || r.bytesProduced() > 0) {
                    continue;
                }
                // fall through: nothing could be unwrapped, more network bytes are needed
            default: // BUFFER_UNDERFLOW
                if (!netIn.hasRemaining()) {
                    netIn = grow(netIn, engine.getSession().getPacketBufferSize(), false);
                }
                int m = netEof ? -1 : channel.read(netIn);
                if (m < 0) {
                    netEof = true;
                    try {
                        engine.closeInbound();
                    } catch (SSLException truncated) {
                        // the peer closed without close_notify
                    }
                    return n > 0 ? n : -1;
                }
                if (m == 0) {
                    return n;
                }
            }
        }
    }

    private static final ByteBuffer[] EMPTY_ARRAY = {EMPTY};

    @Override
    public synchronized long write(ByteBuffer[] srcs) throws IOException {
        long consumed = 0;
        while (flush()) {
            HandshakeStatus hs = engine.getHandshakeStatus();
            if (hs == HandshakeStatus.NEED_TASK) {
                runTasks();
                continue;
            }
            if (hs == HandshakeStatus.NEED_UNWRAP || hs == HandshakeStatus.NEED_UNWRAP_AGAIN) {
                doRead(EMPTY);
                if (engine.getHandshakeStatus() == hs) {
                    break;
                }
                continue;
            }
            if (hs != HandshakeStatus.NEED_WRAP && !hasRemaining(srcs)) {
                break;
            }
            SSLEngineResult r = wrap(srcs);
            consumed += r.bytesConsumed();
            if (r.getStatus() == SSLEngineResult.Status.CLOSED) {
                throw new ClosedChannelException();
            }
        }
        return consumed;
    }

    @Override
    public synchronized boolean flush() throws IOException {
        while (netOut.hasRemaining()) {
            if (channel.write(netOut) == 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized boolean hasPendingOutput() {
        return netOut.hasRemaining();
    }

    @Override
    public synchronized boolean waitsForRead() {
        HandshakeStatus hs = engine.getHandshakeStatus();
        return hs == HandshakeStatus.NEED_UNWRAP || hs == HandshakeStatus.NEED_UNWRAP_AGAIN;
    }

    @Override
    public void close() throws IOException {
        try {
            synchronized (this) {
                engine.closeOutbound();
                if (channel.isOpen() && flush()) {
                    wrap(EMPTY_ARRAY);
                    flush();
                }
            }
        } catch (IOException ignored) {
            // best effort close_notify
        } finally {
            channel.close();
        }
    }

    /** Wraps into netOut, which must be flushed; grows netOut when the record does not fit. */
    private SSLEngineResult wrap(ByteBuffer[] srcs) throws IOException {
        while (true) {
            netOut.compact();
            SSLEngineResult r;
            try {
                r = engine.wrap(srcs, netOut);
            } finally {
                netOut.flip();
            }
            handshakeFinished(r);
            if (r.getStatus() != SSLEngineResult.Status.BUFFER_OVERFLOW) {
                return r;
            }
            if (netOut.hasRemaining() && !flush()) {
                return r;
            }
            if (!netOut.hasRemaining()) {
                netOut = grow(netOut, engine.getSession().getPacketBufferSize(), true);
            }
        }
    }

    private void handshakeFinished(SSLEngineResult r) {
        if (r.getHandshakeStatus() == HandshakeStatus.FINISHED && socket instanceof WrappedSSLSocket) {
            ((WrappedSSLSocket) socket).handshakeCompleted();
        }
    }

    private void runTasks() {
        Runnable task;
        while ((task = engine.getDelegatedTask()) != null) {
            task.run();
        }
    }

    private static boolean hasRemaining(ByteBuffer[] bufs) {
        for (ByteBuffer b : bufs) {
            if (b.hasRemaining()) {
                return true;
            }
        }
        return false;
    }

    private static int move(ByteBuffer from, ByteBuffer to) {
        int n = Math.min(from.remaining(), to.remaining());
        if (n > 0) {
            ByteBuffer part = from.duplicate();
            part.limit(part.position() + n);
            to.put(part);
            from.position(from.position() + n);
        }
        return n;
    }

    /** A bigger copy of b (kept in read mode when readMode, else fill mode). */
    private static ByteBuffer grow(ByteBuffer b, int atLeast, boolean readMode) {
        ByteBuffer bigger = ByteBuffer.allocate(Math.max(b.capacity() * 2, b.capacity() + atLeast));
        if (readMode) {
            bigger.put(b).flip();
        } else {
            b.flip();
            bigger.put(b);
        }
        return bigger;
    }
}
