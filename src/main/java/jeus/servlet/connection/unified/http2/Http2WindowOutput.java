/*
 * Builds a single WINDOW_UPDATE frame that grants the given increment to a stream, logs it when
 * the level allows, and marks itself done after one call, so the frame is produced once. It always
 * reports the stream as open, so the update is still written for a stream that has closed.
 */
package jeus.servlet.connection.unified.http2;

import java.io.IOException;

import jeus.io.buffer.Buffer;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;

public class Http2WindowOutput extends AbstractHttp2Output {
    private int window;

    public Http2WindowOutput(NIOStreamHandler streamHandler, int streamId, int window) {
        super(streamId);
        this.streamHandler = streamHandler;
        this.window = window;
    }

    @Override
    public Buffer[] getWritableFrame() throws IOException {
        byte[] buf = FrameUtil.makeWindowUpdateFrame(streamId, window);

        Buffer[] frames = new Buffer[1];
        frames[0] = Buffer.wrap(buf);

        debugInfo = logger.isLoggable(JeusMessage_WebContainer2._3275_LEVEL) ? new StringBuilder() : null;
        if (debugInfo != null) {
            debugInfo.append(new Http2Frame(Buffer.wrap(buf)).toString());
            logger.log(JeusMessage_WebContainer2._3275_LEVEL, JeusMessage_WebContainer2._3275, debugInfo.toString());
        }

        done = true;
        return frames;
    }

    @Override
    public boolean isStreamClosed() {
        return false;
    }
}
