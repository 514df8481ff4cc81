package jeus.servlet.connection.unified.http2;

import jeus.io.buffer.Buffer;
import jeus.io.impl.nio.handler.NIOStreamHandler;

/**
 * A signal in the write queue that carries no frame: it tells the {@link Http2WriteProcessor} to
 * try again the outputs of a connection that wait for something.
 */
public abstract class WakeupOutput extends AbstractHttp2Output {

    protected WakeupOutput(NIOStreamHandler streamHandler, int streamId) {
        super(streamId);
        this.streamHandler = streamHandler;
    }

    @Override
    public Buffer[] getWritableFrame() {
        done = true;
        return new Buffer[0];
    }

    /**
     * The peer granted window (WINDOW_UPDATE): on the whole connection when the stream id is 0,
     * else on that stream. Outputs held for want of window may go on.
     */
    public static class WindowUpdate extends WakeupOutput {
        public WindowUpdate(NIOStreamHandler streamHandler, int streamId) {
            super(streamHandler, streamId);
        }
    }
}
