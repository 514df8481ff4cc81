package jeus.servlet.connection.unified.http2;

import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.ServletLoggers;
import jeus.util.logging.JeusLogger;

/**
 * Common state of the outputs of one stream: the connection, its HTTP/2 context, whether the
 * output ends the stream and whether all its frames were taken. By default an output is always
 * writable, needs nothing on completion and holds nothing to release.
 */
public abstract class AbstractHttp2Output implements Http2Output {
    protected static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.response.http2");

    protected final int streamId;
    protected Http2Context context;
    protected NIOStreamHandler streamHandler;
    /** END_STREAM goes with the last frame. */
    protected boolean last;
    protected volatile boolean done;
    /** Frame dump for the log, made only when that level is on. */
    protected StringBuilder debugInfo;

    protected AbstractHttp2Output(int streamId) {
        this.streamId = streamId;
    }

    public int getStreamId() {
        return streamId;
    }

    public NIOStreamHandler getStreamHandler() {
        return streamHandler;
    }

    public boolean isLast() {
        return last;
    }

    public boolean isDone() {
        return done;
    }

    public boolean isWritable() {
        return true;
    }

    /**
     * A stream that was never opened here, or was closed or reset, takes no more frames. Header
     * blocks are the exception: their encoding already changed the connection's HPACK state, so
     * they always go out.
     */
    public boolean isStreamClosed() {
        if (context == null || this instanceof Http2HeadersOutput || this instanceof Http2PushPromiseOutput) {
            return false;
        }
        Http2Stream stream = context.getStream(streamId);
        return stream == null || stream.isStateClosed();
    }

    /**
     * HEADERS sent on a promised (reserved) stream leave it half-closed (remote), and END_STREAM
     * sent moves the stream on (RFC 7540, 5.1).
     */
    public void complete() {
        Http2Stream stream = context == null ? null : context.getStream(streamId);
        if (stream == null) {
            return;
        }
        if (this instanceof Http2HeadersOutput && stream.getState() == Http2Stream.State.RESERVED_LOCAL) {
            stream.setState(Http2Stream.State.HALF_CLOSED_REMOTE);
        }
        if (last) {
            stream.changeStateByEndStream(context);
        }
    }

    public void clear() {
        debugInfo = null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[stream=" + streamId + ", last=" + last + ", done=" + done + "]";
    }
}
