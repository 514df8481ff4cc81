/*
 * Provides blocking InputStream reads over a non-blocking NIO socket channel. Reads first drain
 * the channel directly; when it has nothing, the reader registers OP_READ with the stream handler
 * and waits on lock until the event loop calls onRead with one byte or EOF, calls onException or
 * close, or the socket timeout expires. The event field carries that byte from onRead to read0,
 * with SOCKET_TIMEOUT meaning none is pending, and onRead deregisters OP_READ so one event arrives
 * per wait.
 */
package jeus.servlet.engine.io;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import jeus.io.handler.StreamHandler;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.io.impl.nio.protocol.raw.NIORawInputStream;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.message.JeusMessageBundles;

/**
 * This implementation aims to emulate a blocking input stream over a nio channel
 * that is set to non-blocking mode, while the event-loop is added to where the SelectionKey.OP_READ event occurs.
 */
public class EmulatedBlockingInputStream extends NIORawInputStream {

    private static final int EOF = -1;
    private static final int SOCKET_TIMEOUT = -2;

    private final NIOStreamHandler nonBlockingModeStreamHandler;
    private final SocketChannel channel;

    private final Object lock = new Object();

    private boolean eof;
    /**
     * Starts as SOCKET_TIMEOUT, the marker that no byte or EOF is waiting to be taken.
     */
    private int event = SOCKET_TIMEOUT;
    private boolean closed;
    private IOException cause; // io exception occurred.
    private boolean isIllegal;// indicates that upgrade has been completed.

    public EmulatedBlockingInputStream(StreamHandler streamHandler) {
        assert streamHandler instanceof NIOStreamHandler;
        this.nonBlockingModeStreamHandler = (NIOStreamHandler) streamHandler;
        this.channel = streamHandler.getSocket().getChannel();
    }

    /**
     * After this every read call throws IllegalStateException.
     */
    public void setToIllegalState() {
        isIllegal = true;
    }

    public void onRead(int b) {
        // has to handle gracefully
        synchronized (lock) {
            event = b;
            try {
                // Deregistering OP_READ stops further events until read0 registers again; a
                // failure here closes the stream with that cause, which also wakes the reader.
                nonBlockingModeStreamHandler.removeEventOp(SelectionKey.OP_READ);
            } catch (IOException e) {
                onException(e);
            }
            lock.notifyAll();
        }
    }

    public void onException(IOException ioe) {
        close0(ioe);
    }

    public void close() throws IOException {
        close0(null);
    }

    /**
     * Records the cause, null for a plain close, and wakes a waiting reader, which then throws the
     * cause or a ClosedChannelException.
     */
    private void close0(IOException e) {
        synchronized (lock) {
            cause = e;
            closed = true;
            lock.notifyAll();
        }
    }

    public int read() throws IOException {
        if (this.isIllegal)
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3047));
        if (this.eof) {
            return EOF;
        }

        // Delegates to the array form; the mask maps the signed byte to 0-255 so a 0xFF byte is
        // not mistaken for EOF.
        byte[] temp = new byte[1];
        int n = read(temp, 0, 1);
        if (n <= 0) {
            return EOF;
        }

        return temp[0] & 0xFF;
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int length) throws IOException {
        if (this.isIllegal)
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3047));
        if (this.eof)
            return EOF;

        // A zero length returns 0 before offsets are checked; a negative length or out-of-range
        // span throws.
        if (length <= 0 || off < 0 || off + length > b.length) {
            if (length == 0) {
                return 0;
            }
            throw new ArrayIndexOutOfBoundsException();
        }

        int n = read0(b, off, length);
        if (n > 0) {// bytes has been read
            return n;
        }

        // No bytes on a closed stream means the connection failed rather than ended, so a
        // SocketException carrying any recorded cause is thrown instead of EOF.
        if (this.closed) {// connection is broken
            SocketException se = new SocketException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3067));
            if (this.cause != null) {
                se.initCause(this.cause);
            }
            throw se;
        }

        // EOF is remembered, so later reads return -1 without touching the channel.
        this.eof = true;
        return EOF;
    }

    private int read0(byte[] buffer, int offset, int length) throws IOException {
        ByteBuffer chbuffer = ByteBuffer.wrap(buffer, offset, Math.min(buffer.length - offset, length));
        int read = 1;
        int total = 0;

        // A byte or EOF delivered after an earlier wait gave up is taken before the channel.
        synchronized (lock) {
            if (this.event != SOCKET_TIMEOUT) {
                if (this.event == EOF) {
                    this.event = SOCKET_TIMEOUT;
                    return EOF;
                }
                chbuffer.put((byte) this.event);
                ++total;
                this.event = SOCKET_TIMEOUT;
            }
        }

        // try direct socket read first
        while (read > 0) {
            read = nonBlockingModeStreamHandler.readFromChannel(chbuffer);
            if (read > 0) {
                total += read;
            } else if (read == -1 && total == 0) {
                total = EOF;
            }
        }

        // Returns without waiting when data arrived or the buffer is full.
        if (total != 0 || !chbuffer.hasRemaining()) {
            return total;
        }

        // block and wait for read event occurs.
        synchronized (lock) {
            // Clearing event and registering OP_READ while holding the lock keeps an onRead from
            // notifying before this thread waits.
            this.event = SOCKET_TIMEOUT;
            nonBlockingModeStreamHandler.addEventOp(SelectionKey.OP_READ);
            // A timeout of 0 waits without limit, since wait(0) blocks until notified and
            // remaining is never recomputed. Example: timeout 5000 and a wakeup at 3000 ms waits
            // about 2000 more.
            int timeout = channel.socket().getSoTimeout();
            try {
                long remaining = timeout;
                long deadline = System.currentTimeMillis() + timeout;
                while (!closed && this.event == SOCKET_TIMEOUT) {
                    lock.wait(remaining);// block and wait for notification
                    if (timeout > 0) {
                        remaining = deadline - System.currentTimeMillis();
                        if (remaining <= 0) {
                            break;
                        }
                    }
                }
                // A recorded cause takes precedence over the closed flag, and both over a timeout.
                if (this.cause != null) {
                    throw this.cause;
                }

                if (closed) {
                    throw new ClosedChannelException();
                }

                if (this.event == SOCKET_TIMEOUT) {
                    nonBlockingModeStreamHandler.removeEventOp(SelectionKey.OP_READ);
                    throw new SocketTimeoutException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3068, timeout));
                }
                if (this.event == EOF) {
                    return EOF;
                }
                chbuffer.put((byte) this.event);
                ++total;
            } catch (InterruptedException ie) {
                // has the same semantic as timeout; the interrupt status is kept
                Thread.currentThread().interrupt();
                nonBlockingModeStreamHandler.removeEventOp(SelectionKey.OP_READ);
                throw new SocketTimeoutException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3068, timeout));
            } finally {
                this.event = SOCKET_TIMEOUT;
            }
        }

        // After the delivered byte, whatever the channel already holds is drained into the rest of
        // the span.
        if (chbuffer.hasRemaining()) { // is something left?
            read = 1;
            while (read > 0) {
                read = nonBlockingModeStreamHandler.readFromChannel(chbuffer);
                if (read > 0) {
                    total += read;
                } else if (read == -1 && total == 0) {
                    total = EOF;
                }
            }
        }

        return total;
    }
}
