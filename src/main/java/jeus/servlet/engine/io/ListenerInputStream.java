package jeus.servlet.engine.io;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.channels.ClosedChannelException;

import jeus.io.buffer.Buffer;
import jeus.io.impl.nio.protocol.raw.NIORawInputStream;
import jeus.servlet.ServletLoggers;
import jeus.servlet.connection.ListenerSocket;
import jeus.util.logging.JeusLogger;

/**
 * Input stream of a {@link ListenerSocket} that serves the data appended to its body buffer.
 */
public class ListenerInputStream extends NIORawInputStream {


    /**
     * Read from a system property and defaults to 8192.
     */
    public static final int DEFAULT_BUFFER_SIZE = Integer.getInteger("jeus.servlet.defaultReadBufferSize", 8192);

    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener");

    private final Object lock = new Object();

    private final ListenerSocket listenerSocket;

    private boolean closed;

    private int event = -1;

    private IOException cause;

    private Buffer bodyBuffer;

    /**
     * Create a new instance for the given listener socket.
     */
    public ListenerInputStream(ListenerSocket listenerSocket) {
        this.listenerSocket = listenerSocket;
    }

    /**
     * @see NIORawInputStream#read()
     */
    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        int rc = read(b, 0, 1);
        // Masking keeps a 0xFF byte as 255 so that it is not taken for end of stream (-1).
        return rc > 0 ? b[0] & 0xFF : rc;
    }

    /**
     * @see NIORawInputStream#read(byte[], int, int)
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            // nothing asked: a zero read must not wait for data (InputStream contract)
            return 0;
        }
        // Remove any old event-op so that we don't use an obsolete wakeup for spurious wakeups below.
        listenerSocket.removeEventop();
        int read = read0(b, off, len);
        if (read == 0) {
            // With async read, a zero read is the signal to return and wait for readListener to be invoked
            if (listenerSocket.getReadListenerWrapper() != null) {
                return 0;
            }
            long timeout = listenerSocket.getSoTimeout();
            synchronized (lock) {
                // Cleared before registering, so only an onRead after this point counts as a
                // wakeup.
                event = -1;
                listenerSocket.registerReadEvent();
                try {
                    // Wait on the monitor until notified, then retry the read
                    if (!closed) {
                        lock.wait(timeout);
                    }
                    // Notification resulted in error?
                    if (cause != null) {
                        // cause is set by close0, through onException or an interrupted wait.
                        throw cause;
                    }
                    // Closed?
                    if (closed) {
                        throw new ClosedChannelException();
                    }
                    // Timed out?
                    if (event < 0) {
                        // event still being -1 means no onRead arrived within the timeout; a
                        // timeout of 0 waits without limit.
                        throw new SocketTimeoutException("Socket timeout: " + timeout + "ms");
                    }
                } catch (InterruptedException e) {
                    // Interruption closes the stream and records the cause, and that cause is
                    // thrown.
                    onException(new IOException("interrupted", e));
                    throw cause;
                } finally {
                    event = -1;
                }
            }
            // One retry only; if it still finds no data, the method returns -1 below.
            read = read0(b, off, len);
        }
        if (read > 0) {
            // Retry or non-0
            return read;
        } else if (closed) {
            // A closed stream with no data gives SocketException rather than -1.
            throw new SocketException("Socket closed");
        } else {
            return -1;
        }
    }

    /**
     * @see java.io.InputStream#close()
     */
    @Override
    public void close() throws IOException {
        close0(null);
        if (bodyBuffer != null) {
            bodyBuffer.free(); // Return buffer
            bodyBuffer = null;
        }
    }

    /**
     * Closes this stream, capturing any exception to be rethrown during a read.
     * We do this to implement asynchronous close and unregister of the socket
     * without interrupting a thread which may be using it.
     *
     * @param e the exception to capture and rethrow on read, or null
     */
    private void close0(IOException e) {
        synchronized (lock) {
            // A plain close leaves cause null, so a waiting reader gets ClosedChannelException; a
            // non-null cause is rethrown instead.
            cause = e;
            closed = true;
            lock.notifyAll();
        }
    }

    /**
     * Attempts a non-blocking read.
     *
     * @param buffer the destination buffer
     * @param offset the byte offset
     * @param length the byte length
     * @return the count of bytes read
     * @throws IOException on I/O error
     */
    private int read0(byte[] buffer, int offset, int length) throws IOException {
        if (bodyBuffer != null && bodyBuffer.hasRemaining()) {
            int copyLength = Math.min(bodyBuffer.remaining(), length);
            bodyBuffer.get(buffer, offset, copyLength);
            return copyLength;
        } else if (listenerSocket.isEof()) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * @see NIORawInputStream#available()
     */
    @Override
    public int available() throws IOException {
        if (bodyBuffer != null) {
            return bodyBuffer.remaining();
        } else {
            return 0;
        }
    }

    /**
     * @param append a buffer to append to the input stream.
     */
    public void appendBuffer(Buffer append) {
        // Null or empty input is ignored and not kept.
        if (append == null || !append.hasRemaining()) {
            // Nothing to append.
            return;
        }
        if (bodyBuffer != null && bodyBuffer.hasRemaining()) {
            // Append to the existing buffer.
            bodyBuffer.append(append);
        } else {
            // Replace the existing buffer.
            if (bodyBuffer != null) {
                // A drained buffer is freed, and the appended one becomes the body buffer.
                bodyBuffer.free(); // Return buffer
            }
            bodyBuffer = append;
        }
    }

    /**
     * Prepares for the next request on the connection.
     */
    public void prepareForNextRequest() {
        if (bodyBuffer != null) {
            try {
                bodyBuffer.free(); // Return buffer
            } finally {
                bodyBuffer = null;
            }
        }
    }

    /**
     * Read event callback handler.
     *
     * @param eventValue the event value
     */
    public void onRead(int eventValue) {
        synchronized (lock) {
            event = eventValue;
            try {
                // A failure here closes the stream with that cause, and the waiting reader is
                // still woken below.
                listenerSocket.removeEventop();
            } catch (IOException e) {
                onException(e);
            }
            lock.notifyAll();
        }
    }

    /**
     * Exception callback handler.
     *
     * @param ioe the captured exception
     */
    public void onException(IOException ioe) {
        close0(ioe);
    }

}
