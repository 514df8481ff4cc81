package jeus.servlet.connection.unified.http2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jeus.io.buffer.Buffer;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.ServletLoggers;
import jeus.util.handler.CompletionHandler;
import jeus.util.logging.JeusLogger;

import static jeus.servlet.logger.message.JeusMessage_WebContainer0._1910;
import static jeus.servlet.logger.message.JeusMessage_WebContainer0._1910_LEVEL;

/**
 * The one thread that writes the HTTP/2 frames of all connections of a listener. Outputs are
 * taken from the write queue in order; their frames go to the connection in that order. DATA that
 * flow control holds back waits, with the DATA queued after it on the same stream, until a
 * WINDOW_UPDATE wakes it. Header blocks are never held, so they reach the peer in the order they
 * were HPACK-encoded.
 */
public class Http2WriteProcessor extends Thread {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener.http");
    private static final long WRITE_TIMEOUT = 30000L;
    /** How often held outputs of closed streams are looked for while the queue is idle. */
    private static final long SWEEP_INTERVAL = 5000L;

    private final LinkedBlockingQueue<Http2Output> writeQueue = new LinkedBlockingQueue<Http2Output>();
    /** Outputs waiting for window, per connection, in queue order. Touched only by this thread. */
    private final Map<NIOStreamHandler, List<Http2Output>> held = new HashMap<NIOStreamHandler, List<Http2Output>>();
    private volatile boolean started;

    public Http2WriteProcessor(String name) {
        super(name);
        setDaemon(true);
    }

    /**
     * Starts the thread once; later calls do nothing.
     */
    @Override
    public synchronized void start() {
        if (!started) {
            started = true;
            super.start();
        }
    }

    public boolean isStarted() {
        return started;
    }

    public LinkedBlockingQueue<Http2Output> getWriteQueue() {
        return writeQueue;
    }

    @Override
    public void run() {
        while (true) {
            Http2Output output;
            try {
                output = writeQueue.poll(SWEEP_INTERVAL, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return;
            }
            if (output == null) {
                sweep();
                continue;
            }
            try {
                if (output instanceof WakeupOutput) {
                    retry(output.getStreamHandler(), output.getStreamId());
                } else if (output instanceof Http2DataOutput && isHeld(output)) {
                    hold(output);
                } else if (!process(output)) {
                    hold(output);
                }
            } catch (Throwable t) {
                fail(output, t);
            }
        }
    }

    /**
     * Sends what the output allows now. Returns false when it must wait for window.
     */
    private boolean process(final Http2Output output) throws IOException {
        if (output.isStreamClosed()) {
            output.clear();
            return true;
        }
        if (!output.isWritable()) {
            return false;
        }
        Buffer[] frames = output.getWritableFrame();
        final boolean done = output.isDone();
        if (frames.length == 0) {
            if (done) {
                output.complete();
            }
            return done;
        }

        ByteBuffer[] buffers = new ByteBuffer[frames.length];
        for (int i = 0; i < frames.length; i++) {
            buffers[i] = frames[i].byteBuffer();
        }
        output.getStreamHandler().write(buffers, WRITE_TIMEOUT, new CompletionHandler<Void>() {
            public void completed(Void result) {
                if (done) {
                    output.complete();
                }
            }

            public void failed(Throwable reason) {
                fail(output, reason);
            }
        });
        return done;
    }

    private boolean isHeld(Http2Output output) {
        List<Http2Output> waiting = held.get(output.getStreamHandler());
        if (waiting != null) {
            for (Http2Output o : waiting) {
                if (o.getStreamId() == output.getStreamId()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void hold(Http2Output output) {
        List<Http2Output> waiting = held.get(output.getStreamHandler());
        if (waiting == null) {
            waiting = new ArrayList<Http2Output>();
            held.put(output.getStreamHandler(), waiting);
        }
        waiting.add(output);
    }

    /**
     * Tries the held outputs of the connection again: all of them for stream 0, else those of the
     * stream. An output that still waits keeps the later ones of its stream waiting.
     */
    private void retry(NIOStreamHandler streamHandler, int streamId) {
        List<Http2Output> waiting = held.remove(streamHandler);
        if (waiting == null) {
            return;
        }
        List<Http2Output> still = new ArrayList<Http2Output>();
        Set<Integer> blocked = new HashSet<Integer>();
        for (Http2Output output : waiting) {
            if (blocked.contains(output.getStreamId()) || (streamId != 0 && output.getStreamId() != streamId)) {
                still.add(output);
                continue;
            }
            try {
                if (!process(output)) {
                    still.add(output);
                    blocked.add(output.getStreamId());
                }
            } catch (Throwable t) {
                fail(output, t);
            }
        }
        if (!still.isEmpty()) {
            held.put(streamHandler, still);
        }
    }

    /**
     * Drops held outputs whose stream is gone, for instance because the connection closed.
     */
    private void sweep() {
        Iterator<List<Http2Output>> lists = held.values().iterator();
        while (lists.hasNext()) {
            List<Http2Output> waiting = lists.next();
            Iterator<Http2Output> outputs = waiting.iterator();
            while (outputs.hasNext()) {
                Http2Output output = outputs.next();
                if (output.isStreamClosed()) {
                    output.clear();
                    outputs.remove();
                }
            }
            if (waiting.isEmpty()) {
                lists.remove();
            }
        }
    }

    /**
     * A connection whose frames cannot be written is closed; its streams then close with it.
     */
    private void fail(Http2Output output, Throwable reason) {
        output.clear();
        NIOStreamHandler streamHandler = output.getStreamHandler();
        if (logger.isLoggable(_1910_LEVEL)) {
            logger.log(_1910_LEVEL, _1910, streamHandler, reason);
        }
        streamHandler.close(reason instanceof Exception ? (Exception) reason : new IOException(reason));
    }
}
