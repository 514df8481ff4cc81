/*
 * Input stream for one HTTP/2 stream's request body, fed by Http2StreamSocket.onRead and
 * Http2Stream.setHttp2Socket through a blocking queue of buffers. Readers drain the current buffer
 * and then take the next one from the queue. An empty buffer marks the end of data, and close
 * queues one. With a servlet read listener set, read returns 0 instead of blocking; otherwise it
 * waits up to the socket timeout.
 */
package jeus.servlet.connection.unified.http2;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jeus.io.buffer.Buffer;
import jeus.servlet.ServletLoggers;
import jeus.util.logging.JeusLogger;

public class Http2StreamInputStream extends InputStream {
    private final Http2StreamSocket http2Socket;
    private boolean eof;
    protected final static JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine");

    private Buffer bodyBuffer;
    /**
     * Unbounded queue written by the connection's reading side and read by the servlet thread.
     */
    private LinkedBlockingQueue<Buffer> bufferQueue;

    public Http2StreamInputStream(Http2StreamSocket http2Socket) {
        bufferQueue = new LinkedBlockingQueue<>();
        this.http2Socket = http2Socket;
    }

    public void appendBuffer(Buffer data) {
        if (data == null) {
            return;
        }
        bufferQueue.offer(data);
    }

    public int read() throws IOException {
        if (eof) {
            return -1;
        }

        byte[] b = new byte[1];
        int rc = read(b, 0, 1);
        if (rc == 0) {
            // a single-byte read cannot report "no data" as 0, since 0 is a valid byte value
            throw new IllegalStateException("No data is ready to read");
        }
        return rc > 0? (b[0] & 0xFF) : rc;
    }

    /**
     * Blocks up to the socket timeout for the next buffer; a timeout of 0 waits without limit, as
     * for a socket. A timeout also latches eof.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            // nothing asked: a zero read must not wait for or drop buffered data (InputStream contract)
            return 0;
        }
        if (eof) {
            return -1;
        }

        // A result of 0 from read0 means the current buffer is drained or absent, so the next
        // buffer is fetched.
        int read = read0(b, off, len);
        if (read == 0) {
            if (http2Socket.getReadListenerWrapper() != null) {
                return 0;
            }
            long timeout = http2Socket.getSoTimeout();
            try {
                bodyBuffer = timeout > 0 ? bufferQueue.poll(timeout, TimeUnit.MILLISECONDS) : bufferQueue.take();
                if (bodyBuffer == null) {
                    eof = true;
                    throw new SocketTimeoutException("Socket timeout: " + timeout + "ms");
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }

            // If the fetched buffer is the empty end marker, read0 yields 0 and control falls
            // through to end-of-stream below.
            read = read0(b, off, len);
        }

        if (read > 0) {
            return read;
        }

        eof = true;
        return -1;
    }


    /**
     * Returns 0 when there is nothing to copy, or -1 when the drained buffer is followed by
     * end-of-data on the socket; otherwise it copies at most len bytes from the current buffer.
     */
    private int read0(byte[] b, int off, int len) {
        if (bodyBuffer == null || !bodyBuffer.hasRemaining()) {
            if (bodyBuffer != null && http2Socket.isEof()) {
                return -1;
            } else {
                return 0;
            }
        }

        int copyLength = Math.min(bodyBuffer.remaining(), len);
        bodyBuffer.get(b, off, copyLength);
        return copyLength;
    }

    public long skip(long n) throws IOException {
        return super.skip(n);
    }

    /**
     * When the current buffer is drained, this moves the queue head into bodyBuffer, so the data
     * becomes the next data read; an empty end marker moved this way reports 0.
     */
    public int available() throws IOException {
        if (bodyBuffer != null && bodyBuffer.hasRemaining()) {
            return bodyBuffer.remaining();
        }

        bodyBuffer = bufferQueue.peek();
        if (bodyBuffer != null) {
            bufferQueue.remove();
            return bodyBuffer.remaining();
        } else {
            return 0;
        }
    }

    /**
     * Queues the empty end marker so that a reader blocked in take or poll wakes up and sees
     * end-of-stream.
     */
    public void close() {
        bufferQueue.offer(Buffer.wrap(new byte[0]));
    }
}
