/*
 * Wraps the request body stream for servlet code in both blocking and non-blocking use.
 * Non-blocking mode starts once setReadListener stores a listener wrapper on the socket. From then
 * on, isReady records readiness in nioReady, and each skip, read or readLine consumes it through
 * checkNonblockingReadState, so every read must follow a true isReady. The closed flag is set when
 * the underlying stream returns -1. After that, reads return -1, skip returns 0 and available
 * returns 0.
 */
package jeus.servlet.engine.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.ServletSocket;
import jeus.servlet.loader.ContextLoader;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class ServletInputStreamImpl extends ServletInputStream {

    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.request");

    public static final String NONBLOCKING_EVENT_EXECUTOR_ATTR_NAME = "jeus.servlet.nonBlockingEventExecutor";
    static final int MAX_SKIP_BUFFER_SIZE = 2048;


    private final InputStream is;
    private final HttpServletRequestImpl requestImpl;
    private final ServletSocket servletSocket;
    /**
     * Volatile so that isFinished and readers on other threads see the end of stream once read0
     * records it.
     */
    protected volatile boolean closed;
    /**
     * Written only by isReady and cleared by each guarded read, so one true isReady permits
     * exactly one read call.
     */
    private boolean nioReady;

    public ServletInputStreamImpl(InputStream is, HttpServletRequestImpl req) {
        this.is = is;
        this.requestImpl = req;
        this.servletSocket = req.getSocket();
    }

    /**
     * In non-blocking mode, a read is only allowed after isReady() returned true.
     * Each successful check consumes the ready state.
     * 
     * @throws IllegalStateException
     *             if isReady() did not report readiness before this read
     */
    final void checkNonblockingReadState() throws IllegalStateException {
        if (!this.nioReady) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3448));
        }

        this.nioReady = false;
    }

    @Override
    public long skip(final long n) throws IOException {
        if (this.closed)
            return 0L;

        if (this.servletSocket.getReadListenerWrapper() != null) {
            checkNonblockingReadState();
        }

        return this.is.skip(n);
    }

    @Override
    public int read() throws IOException {
        if (this.closed)
            return -1;

        byte[] b = new byte[1];
        int rc = this.read(b, 0, 1);

        return (rc > 0 ? (int) ((int) b[0] & 0xFF) : rc);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // The arguments are validated before the closed check, so bad arguments throw even after
        // end of stream. Writing the test as len > b.length - off avoids the int overflow that off
        // + len could cause.
        if(b == null){
            throw new NullPointerException();
        }else if(off < 0 || len < 0 || len > b.length - off){
            throw new IndexOutOfBoundsException();
        }if (this.closed)
            return -1;

        if (this.servletSocket.getReadListenerWrapper() != null) {
            checkNonblockingReadState();
        }

        return read0(b, off, len);
    }

    /**
     * Does no readiness check, so readLine can consume readiness once and then pull many single
     * bytes through here.
     */
    private int read0(byte[] b, int off, int len) throws IOException {
        int read;

        if ((read = this.is.read(b, off, len)) == -1) {
            this.closed = true;
        }

        return read;
    }

    /**
     * Copies one byte at a time until len bytes, a newline (kept) or end of stream. For example,
     * input "ab\ncd" with len 10 writes a, b and \n and returns 3. If nothing could be read, it
     * returns -1. Readiness is consumed even when len <= 0 returns 0.
     */
    public int readLine(final byte[] b, int off, final int len) throws IOException {
        if (this.servletSocket.getReadListenerWrapper() != null) {
            checkNonblockingReadState();
        }

        if (len <= 0)
            return 0;

        int count = 0, read;
        byte[] buf = new byte[1];

        while (count < len) {
            read = this.read0(buf, 0, 1);
            if (read <= 0) {
                break;
            }

            b[off++] = buf[0];

            count++;
            if (buf[0] == '\n') {
                break;
            }
        }

        return (count > 0 ? count : -1);
    }

    @Override
    public int available() throws IOException {
        if (this.closed)
            return 0;

        return this.is.available();
    }

    public boolean isFinished() {
        // With a read listener, the end of input that isReady() finds (socket at end, nothing left
        // buffered; onAllDataRead is called then) finishes the stream as a read of -1 does.
        try {
            // If available throws, the stream counts as finished only if a read already hit end of
            // stream.
            return this.closed || this.servletSocket.getReadListenerWrapper() != null && this.servletSocket.isEof()
                    && this.is.available() == 0;
        } catch (IOException e) {
            return this.closed;
        }
    }

    public boolean isReady() {
        // In blocking mode this always returns false, since readiness applies only to a registered
        // listener.
        if (this.servletSocket.getReadListenerWrapper() == null) {
            return false;
        }

        nioReady = this.servletSocket.checkDataAvailable();

        return nioReady;
    }

    /**
     * The checks run in this order: listener not null, socket supports servlet NIO, no listener
     * already set, async started or upgrading, and the reader not in use. An upgraded connection
     * runs callbacks on the socket's executor, while async requests use the context's background
     * pool.
     */
    public void setReadListener(final ReadListener readListener) {
        if (readListener == null) {
            throw new NullPointerException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3446));
        }

        if (!this.servletSocket.isSupportServletNIO()) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3443));
        }

        if (this.servletSocket.getReadListenerWrapper() != null) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3444));
        }

        if (!this.servletSocket.isAsyncStarted() && !this.servletSocket.isUpgrading()) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3445));
        }

        if (this.requestImpl.isUsingReader()) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3438));
        }

        Context context = this.requestImpl.getContext();
        ContextLoader contextLoader = context.getContextLoader();

        final boolean upgrading = this.servletSocket.isUpgrading();
        final Executor executor;
        if (upgrading) {
            executor = this.servletSocket.getExecutor();
        } else {
            executor = context.getAsyncBackgroundProcessorPool();
        }
        final ReadListenerWrapper readListenerWrapper =
                new ReadListenerWrapper(readListener, this.servletSocket, executor, contextLoader);
        try {
            this.servletSocket.setReadListenerWrapper(readListenerWrapper);
            // If the body is already exhausted, no further data event would arrive, so
            // onAllDataRead is called right away. An IOException from registration or that
            // callback is logged and passed to the listener's onError instead of being thrown.
            if (this.isFinished()) {
                readListenerWrapper.onAllDataRead();
            }
        } catch (IOException e) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3435_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3435_LEVEL,
                        JeusMessage_WebContainer2._3435,
                        this.requestImpl.getRequestURI(),
                        readListener.getClass(),
                        e);
            }

            readListener.onError(e);
        }
    }

    /**
     * Built lazily and cached; concurrent first calls may each build it, but they produce equal
     * strings.
     */
    private volatile String debugInfo;
    @Override
    public String toString() {
        String debugInfo = this.debugInfo;
        if(debugInfo == null) {
            debugInfo = getClass().getSimpleName() + "[" + servletSocket + "]";
            this.debugInfo = debugInfo;
        }
        return debugInfo;
    }
}
