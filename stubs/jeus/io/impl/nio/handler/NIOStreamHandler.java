// Stand-in for the host's non-blocking per-connection stream handler.
package jeus.io.impl.nio.handler;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import jeus.io.Selector;
import jeus.io.buffer.Buffer;
import jeus.io.handler.PacketIterator;
import jeus.io.handler.ParseResult;
import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamContentReader;
import jeus.io.handler.StreamContentReceiver;
import jeus.io.handler.StreamContentWriter;
import jeus.io.handler.StreamHandler;
import jeus.io.handler.TimeoutAction;
import jeus.io.handler.WriteEventListener;
import jeus.io.impl.nio.JeusSocketChannel;
import jeus.io.impl.nio.NIOSelector;
import jeus.util.handler.CompletionHandler;

/**
 * One connection on an NIOSelector. Reads run on the selector thread: bytes go into the read
 * buffer, the reader cuts them into messages and each message goes to the receiver. After a
 * message that is "busy" (doneAndBusy, a sequential receiver, or continuous reading off) nothing
 * more is read or parsed until notifyMessageProcessDone. Writes go straight to the channel when
 * it takes them, else they are copied into a queue that the selector drains; past writeLimit
 * queued bytes a writer (off the selector thread) waits until writeRestart.
 */
public class NIOStreamHandler implements StreamHandler {
    private static final Logger logger = Logger.getLogger("jeus.io");
    private static final int READ_BUFFER_SIZE = Integer.getInteger("jeus.servlet.defaultReadBufferSize", 8192);
    private static final int MAX_READ_BUFFER_SIZE = 64 << 20;

    private final Socket socket;
    private final JeusSocketChannel channel;
    private final StreamContentReceiver receiver;
    private final StreamContentHandlerCreator creator;
    private final StreamContentReader reader;
    private final StreamContentWriter writer;
    private final TimeoutAction timeoutAction;
    private final long writeLimit;
    private final long writeRestart;
    private final int writeRepeatCount;

    private volatile NIOSelector selector;
    private volatile SelectionKey key;
    private volatile int interest = SelectionKey.OP_READ;
    private volatile boolean registered;
    private volatile boolean busy;
    private volatile boolean closed;
    private volatile boolean continuousMessageRead = true;
    private volatile boolean requireSequentialProcess;
    private volatile long idleTimeout = -1;
    private volatile long lastAccess = System.currentTimeMillis();

    private final Object readLock = new Object();
    private Buffer readBuffer;

    private final Object writeLock = new Object();
    private final ArrayDeque<PendingWrite> writeQueue = new ArrayDeque<>();
    private long pendingBytes;
    private volatile WriteEventListener writeEventListener;

    public NIOStreamHandler(Socket socket, JeusSocketChannel channel, StreamContentReceiver receiver,
            StreamContentHandlerCreator creator, long writeLimit, long writeRestart, long writeRepeatCount)
            throws IOException {
        this.socket = socket;
        this.channel = channel;
        this.receiver = receiver;
        this.creator = creator;
        this.writeLimit = writeLimit;
        this.writeRestart = Math.min(writeRestart, writeLimit);
        this.writeRepeatCount = (int) Math.max(1, writeRepeatCount);
        this.requireSequentialProcess = receiver.requireSequentialProcess();
        this.reader = creator.createContentReader(this, 0);
        this.writer = creator.createContentWriter(this, 0);
        this.timeoutAction = creator.createTimeoutAction();
        if (reader == null || !reader.hasOwnBuffer()) {
            readBuffer = creator.createBuffer(READ_BUFFER_SIZE);
        }
    }

    public Socket getSocket() {
        return socket;
    }

    public JeusSocketChannel getChannel() {
        return channel;
    }

    public Selector getSelector() {
        return selector;
    }

    /** Joins the selector and starts reading. */
    public void registerTo(Selector target) throws IOException {
        if (closed) {
            throw new ClosedChannelException();
        }
        final NIOSelector sel = (NIOSelector) target;
        channel.getSocketChannel().configureBlocking(false);
        selector = sel;
        if (idleTimeout < 0) {
            idleTimeout = sel.getDefaultIdleTimeout();
        }
        access();
        registered = true;
        sel.addHandler(this);
        sel.executeLater(() -> { // after the current event: the caller finishes its set-up first
            try {
                key = channel.getSocketChannel().register(sel.getJavaSelector(), 0, this);
                applyInterest();
                pump();
            } catch (IOException | RuntimeException e) {
                close(e);
            }
        });
    }

    /** Resumes read events after unregister(). */
    public void register() throws IOException {
        if (closed) {
            throw new ClosedChannelException();
        }
        registered = true;
        NIOSelector sel = selector;
        if (sel != null) {
            sel.addHandler(this);
        }
        updateInterest();
    }

    public void unregister() {
        registered = false;
        NIOSelector sel = selector;
        if (sel != null) {
            sel.removeHandler(this);
        }
        updateInterest();
        synchronized (readLock) { // bytes read ahead go back to the channel, for whoever reads it next
            ByteBuffer src = readBuffer == null ? null : readBuffer.byteBuffer();
            if (src != null && src.position() > 0) {
                src.flip();
                channel.unread(ByteBuffer.allocate(src.remaining()).put(src).flip());
                src.clear();
            }
        }
    }

    public boolean isRegistered() {
        return registered;
    }

    public int getInterestEvents() {
        return interest;
    }

    public void addEventOp(int op) throws IOException {
        if (closed) {
            throw new ClosedChannelException();
        }
        synchronized (this) {
            interest |= op;
        }
        updateInterest();
    }

    public void removeEventOp(int op) throws IOException {
        if (closed) {
            throw new ClosedChannelException();
        }
        synchronized (this) {
            interest &= ~op;
        }
        updateInterest();
    }

    public void setContinuousMessageRead(boolean continuous) {
        this.continuousMessageRead = continuous;
    }

    public void setRequireSequentialProcess(boolean sequential) {
        this.requireSequentialProcess = sequential;
    }

    /** The last message is processed: reading and parsing go on (buffered bytes first). */
    public void notifyMessageProcessDone() {
        synchronized (this) {
            busy = false;
            interest |= SelectionKey.OP_READ;
        }
        updateInterest();
        schedulePump();
    }

    /** Bytes are left in the read buffer: parse them without waiting for the network. */
    public void notifySelectorAboutPendingRead() {
        schedulePump();
    }

    public long getIdleTimeout() {
        return Math.max(0, idleTimeout);
    }

    /** Sets the idle timeout (0: none) and restarts the idle clock; see Selector. */
    public void setIdleTimeout(long timeout) {
        idleTimeout = Math.max(0, timeout);
        access();
    }

    /** Restarts the idle clock. */
    public void access() {
        lastAccess = System.currentTimeMillis();
    }

    /**
     * Reads straight from the connection for a blocking reader: bytes left in the read buffer
     * first, then the channel (0 when nothing is there now, -1 at end of stream).
     */
    public int readFromChannel(ByteBuffer dst) throws IOException {
        synchronized (readLock) {
            int n = 0;
            if (readBuffer != null && readBuffer.position() > 0) {
                ByteBuffer src = readBuffer.byteBuffer();
                src.flip();
                n = Math.min(src.remaining(), dst.remaining());
                ByteBuffer part = src.duplicate();
                part.limit(part.position() + n);
                dst.put(part);
                src.position(src.position() + n);
                src.compact();
            }
            if (!dst.hasRemaining()) {
                return n;
            }
            int r = channel.read(dst);
            if (r > 0) {
                access();
            }
            return r < 0 ? (n > 0 ? n : -1) : n + r;
        }
    }

    // ---------------------------------------------------------------- reading (selector thread)

    public void onReadable() {
        access();
        pump();
        if (hasPendingWrites() || channel.hasPendingOutput()) {
            onWritable();
        }
    }

    private void schedulePump() {
        NIOSelector sel = selector;
        if (sel != null && !closed) {
            sel.executeLater(this::pump);
        }
    }

    private void pump() {
        boolean eof = false;
        synchronized (readLock) {
            try {
                if (closed || busy || !registered) {
                    return;
                }
                if (reader != null && reader.hasOwnBuffer()) {
                    if ((interest & SelectionKey.OP_READ) != 0) {
                        Object message = reader.parseMessage(null);
                        if (message != null) {
                            deliver(message, true);
                        }
                    }
                    return;
                }
                while (true) {
                    parseAll();
                    if (closed || busy || !registered || (interest & SelectionKey.OP_READ) == 0) {
                        return;
                    }
                    int n = fill();
                    if (n < 0) {
                        eof = true;
                        break;
                    }
                    if (n == 0) {
                        return;
                    }
                }
            } catch (Throwable t) {
                close(t);
                return;
            }
        }
        if (eof) {
            close(new EOFException("end of stream from " + socket));
        }
    }

    private int fill() throws IOException {
        ByteBuffer bb = readBuffer.byteBuffer();
        if (!bb.hasRemaining()) {
            grow(bb.capacity() * 2);
            bb = readBuffer.byteBuffer();
        }
        int total = 0;
        while (bb.hasRemaining()) {
            int n = channel.read(bb);
            if (n < 0) {
                return total > 0 ? total : -1;
            }
            if (n == 0) {
                break;
            }
            total += n;
        }
        return total;
    }

    private void parseAll() throws Throwable {
        while (!closed && !busy && registered && readBuffer.position() > 0) {
            int before = readBuffer.position();
            Object result;
            if (reader == null) {
                readBuffer.flip();
                result = readBuffer.slice();
                readBuffer.position(readBuffer.limit());
                readBuffer.compact();
            } else {
                result = reader.parseMessage(readBuffer);
            }
            boolean busyResult = false;
            if (result instanceof ParseResult) {
                ParseResult parsed = (ParseResult) result;
                if (parsed.getResult() == ParseResult.Result.UNDERFLOW) {
                    int free = readBuffer.capacity() - readBuffer.position();
                    if (free == 0 || free < parsed.getValue()) {
                        grow(Math.max(readBuffer.capacity() * 2, readBuffer.position() + parsed.getValue()));
                    }
                    return;
                }
                result = parsed.getMessage();
                busyResult = parsed.isBusy();
            }
            if (result != null) {
                deliver(result, busyResult);
            } else if (readBuffer.position() >= before) {
                return;
            }
        }
    }

    private void deliver(Object message, boolean busyResult) {
        if (busyResult || requireSequentialProcess || !continuousMessageRead) {
            busy = true;
            updateInterest();
        }
        receiver.receiveContent(message, this, null);
    }

    private void grow(int capacity) throws IOException {
        if (capacity > MAX_READ_BUFFER_SIZE) {
            throw new IOException("message larger than " + MAX_READ_BUFFER_SIZE + " bytes on " + socket);
        }
        Buffer bigger = creator.createBuffer(capacity);
        readBuffer.flip();
        bigger.put(readBuffer);
        readBuffer.free();
        readBuffer = bigger;
    }

    // ---------------------------------------------------------------- writing

    public WriteResult<ByteBuffer> write(Object data) throws IOException {
        return write(data, 0L, null);
    }

    /** timeout in millis; 0 or less (or Long.MAX_VALUE): no timeout. */
    public WriteResult<ByteBuffer> write(Object data, long timeout) throws IOException {
        return write(data, timeout, null);
    }

    public WriteResult<ByteBuffer> write(Object data, long timeout, CompletionHandler<Void> handler) throws IOException {
        return write(toBuffers(data), timeout, handler, null);
    }

    /** Like write, but the handler is always called on another thread. */
    public WriteResult<ByteBuffer> writeAsynchronously(ByteBuffer[] data, long timeout, CompletionHandler<Void> handler)
            throws IOException {
        return write(data, timeout, handler, NIOSelector.EVENT_EXECUTOR);
    }

    private WriteResult<ByteBuffer> write(ByteBuffer[] bufs, long timeout, CompletionHandler<Void> handler,
            java.util.concurrent.Executor handlerExecutor) throws IOException {
        WriteResult<ByteBuffer> result = new WriteResult<>(handler, handlerExecutor);
        long now = System.currentTimeMillis();
        long deadline = timeout <= 0 || timeout >= Long.MAX_VALUE - now ? Long.MAX_VALUE : now + timeout;
        boolean done = false;
        synchronized (writeLock) {
            if (closed) {
                throw new ClosedChannelException();
            }
            long left = remaining(bufs);
            if (writeQueue.isEmpty()) {
                for (int zeros = 0; left > 0 && zeros < writeRepeatCount; ) {
                    long n = channel.write(bufs);
                    left -= n;
                    zeros = n == 0 ? zeros + 1 : 0;
                }
                done = left == 0 && channel.flush();
            }
            if (!done) {
                ByteBuffer copy = creator.createByteBuffer((int) left);
                for (ByteBuffer b : bufs) {
                    copy.put(b);
                }
                copy.flip();
                writeQueue.add(new PendingWrite(copy, deadline, result));
                pendingBytes += left;
            }
        }
        if (done) {
            access();
            result.complete(null);
            return result;
        }
        updateInterest();
        NIOSelector sel = selector;
        if (sel != null && !sel.inSelectorThread() && writeLimit > 0) {
            synchronized (writeLock) {
                if (pendingBytes > writeLimit) {
                    while (pendingBytes > writeRestart && !closed) {
                        long wait = deadline - System.currentTimeMillis();
                        if (wait <= 0) {
                            break;
                        }
                        try {
                            writeLock.wait(Math.min(wait, 1000));
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    private ByteBuffer[] toBuffers(Object data) throws IOException {
        Object[] parts;
        if (data instanceof ByteBuffer[]) {
            return (ByteBuffer[]) data;
        } else if (data instanceof ByteBuffer) {
            return new ByteBuffer[] {(ByteBuffer) data};
        } else if (data instanceof byte[]) {
            return new ByteBuffer[] {ByteBuffer.wrap((byte[]) data)};
        } else if (data instanceof Buffer) {
            return new ByteBuffer[] {((Buffer) data).byteBuffer()};
        } else if (data instanceof Object[]) {
            parts = (Object[]) data;
        } else if (writer != null && writer.useCustomSerialization(data)) {
            List<ByteBuffer> packets = new ArrayList<>();
            for (PacketIterator it = writer.getBufferAsByte(data, null); it.hasNext(); ) {
                packets.add(it.next());
            }
            return packets.toArray(new ByteBuffer[0]);
        } else if (writer != null) {
            parts = writer.getBufferToBeWrite(data, null);
        } else {
            throw new IOException("cannot write " + (data == null ? null : data.getClass().getName()));
        }
        ByteBuffer[] bufs = new ByteBuffer[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bufs[i] = parts[i] instanceof Buffer ? ((Buffer) parts[i]).byteBuffer() : (ByteBuffer) parts[i];
        }
        return bufs;
    }

    private static long remaining(ByteBuffer[] bufs) {
        long n = 0;
        for (ByteBuffer b : bufs) {
            n += b.remaining();
        }
        return n;
    }

    public boolean isWriteAvailable() {
        synchronized (writeLock) {
            return !closed && writeQueue.isEmpty();
        }
    }

    private boolean hasPendingWrites() {
        synchronized (writeLock) {
            return !writeQueue.isEmpty();
        }
    }

    /** The listener is called once when no output is queued (at once if none is). */
    public void setWriteEventListener(WriteEventListener listener) {
        writeEventListener = listener;
        if (listener != null && isWriteAvailable()) {
            fireWriteEvent();
        }
    }

    public WriteEventListener getWriteEventListener() {
        return writeEventListener;
    }

    private void fireWriteEvent() {
        final WriteEventListener listener = writeEventListener;
        if (listener == null) {
            return;
        }
        writeEventListener = null;
        NIOSelector.EVENT_EXECUTOR.execute(() -> {
            try {
                listener.onWriteAvailable(this);
            } catch (IOException e) {
                close(e);
            } catch (Throwable t) {
                logger.log(Level.WARNING, "write event listener failed on " + this, t);
            }
        });
    }

    /** Drains the write queue (selector thread). */
    public void onWritable() {
        List<PendingWrite> finished = new ArrayList<>();
        boolean drained;
        boolean heldOutput = channel.hasPendingOutput();
        try {
            synchronized (writeLock) {
                while (channel.flush() && !writeQueue.isEmpty()) {
                    PendingWrite w = writeQueue.peek();
                    if (w.data.hasRemaining()) {
                        long n = channel.write(new ByteBuffer[] {w.data});
                        pendingBytes -= n;
                        if (n > 0) {
                            access();
                        }
                        if (w.data.hasRemaining()) {
                            break;
                        }
                        continue;
                    }
                    writeQueue.poll();
                    finished.add(w);
                }
                drained = writeQueue.isEmpty();
                writeLock.notifyAll();
            }
        } catch (IOException e) {
            close(e);
            return;
        }
        updateInterest();
        for (PendingWrite w : finished) {
            w.result.complete(null);
        }
        if (drained) {
            fireWriteEvent();
        }
        if (heldOutput) {
            pump(); // a handshake step may have waited for that output
        }
    }

    // ---------------------------------------------------------------- interest, timeouts, close

    private void updateInterest() {
        NIOSelector sel = selector;
        if (sel == null || key == null) {
            return;
        }
        applyInterest();
        if (!sel.inSelectorThread()) {
            sel.wakeupSelector();
        }
    }

    private synchronized void applyInterest() {
        SelectionKey k = key;
        if (k == null || k.attachment() != this || closed) {
            return;
        }
        int ops = registered && !busy ? interest & SelectionKey.OP_READ : 0;
        if (channel.hasPendingOutput()) {
            ops |= SelectionKey.OP_WRITE;
        } else if (hasPendingWrites()) {
            ops |= channel.waitsForRead() ? SelectionKey.OP_READ : SelectionKey.OP_WRITE;
        }
        try {
            k.interestOps(ops);
        } catch (CancelledKeyException e) {
            // closed meanwhile
        }
    }

    /**
     * Fails an overdue write, and runs the idle timeout action (not while a message is being
     * processed) once per idle period (selector thread).
     */
    public void checkTimeouts(long now) {
        if (closed) {
            return;
        }
        PendingWrite head;
        synchronized (writeLock) {
            head = writeQueue.peek();
        }
        if (head != null && now >= head.deadline) {
            close(new SocketTimeoutException("write timed out on " + socket));
            return;
        }
        long timeout = idleTimeout;
        if (registered && !busy && timeout > 0 && now - lastAccess >= timeout) {
            lastAccess = now;
            if (timeoutAction != null) {
                timeoutAction.runTimeout(this);
            }
        }
    }

    public void close(Throwable reason) {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        NIOSelector sel = selector;
        if (sel != null) {
            sel.removeHandler(this);
        }
        SelectionKey k = key;
        if (k != null && k.attachment() == this) {
            k.cancel();
        }
        try {
            channel.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        try {
            socket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        if (reader != null) {
            try {
                reader.close();
            } catch (Throwable t) {
                logger.log(Level.FINE, "reader close failed on " + this, t);
            }
        }
        List<PendingWrite> failed;
        synchronized (writeLock) {
            failed = new ArrayList<>(writeQueue);
            writeQueue.clear();
            pendingBytes = 0;
            writeLock.notifyAll();
        }
        Throwable cause = reason != null ? reason : new ClosedChannelException();
        for (PendingWrite w : failed) {
            w.result.complete(cause);
        }
        if (reason != null) {
            try {
                receiver.receiveException(reason instanceof Exception ? (Exception) reason : new IOException(reason), this);
            } catch (Throwable t) {
                logger.log(Level.FINE, "receiver failed on close of " + this, t);
            }
        }
    }

    public String toString() {
        return "NIOStreamHandler[" + socket + "]";
    }

    private static final class PendingWrite {
        final ByteBuffer data;
        final long deadline;
        final WriteResult<ByteBuffer> result;

        PendingWrite(ByteBuffer data, long deadline, WriteResult<ByteBuffer> result) {
            this.data = data;
            this.deadline = deadline;
            this.result = result;
        }
    }
}
