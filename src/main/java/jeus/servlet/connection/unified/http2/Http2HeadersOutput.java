/*
 * Splits an already encoded header block into one HEADERS frame followed by as many CONTINUATION
 * frames as the client's maximum frame size requires. getWritableFrame builds every frame in a
 * single call and marks the output done at once.
 */
package jeus.servlet.connection.unified.http2;

import java.io.IOException;

import jeus.io.buffer.Buffer;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.engine.io.SimpleByteBuffer;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.dump.HexaDump;

public class Http2HeadersOutput extends AbstractHttp2Output {
    private SimpleByteBuffer encodedBuffer;

    public Http2HeadersOutput(Http2Context context, NIOStreamHandler streamHandler, int streamId, boolean last, SimpleByteBuffer buffer) {
        super(streamId);
        this.context = context;
        this.streamHandler = streamHandler;
        this.encodedBuffer = buffer;
        this.last = last;
    }

    @Override
    public Buffer[] getWritableFrame() throws IOException {
        // setting 5 = SETTINGS_MAX_FRAME_SIZE
        int maxFrameSize = context.getClientSettings().getSetting(Http2Settings.MAX_FRAME_SIZE);
        Buffer[] buffers = makeFrames(encodedBuffer, maxFrameSize);
        done = true;

        return buffers;
    }

    private Buffer[] makeFrames(SimpleByteBuffer simpleByteBuffer, int maxFrameSize) {
        int bufferCount = 0;
        debugInfo = logger.isLoggable(JeusMessage_WebContainer2._3275_LEVEL) ? new StringBuilder() : null;
        byte[] buf = simpleByteBuffer.getBuf();
        int payloadLength;
        int length = simpleByteBuffer.getLength();
        int offset = simpleByteBuffer.getOffset();
        // count ends up as the number of CONTINUATION frames. 40000 bytes at 16384 gives 2 plus a
        // 7232-byte tail, while exactly 32768 gives 2, reduced to 1 because the tail would be
        // empty.
        int count = length / maxFrameSize;
        int lastLength = length % maxFrameSize;

        if (length != 0) {
            if (lastLength == 0) {
                count--;
            }
        }

        // Two slots per frame: the header, then the payload.
        Buffer[] buffers = new Buffer[(count + 1) * 2];

        // flag 4 = END_HEADERS, flag 1 = END_STREAM
        int flag = 0;
        // END_HEADERS belongs on whichever frame ends the block, so it is on HEADERS only when no
        // CONTINUATION follows. END_STREAM stays on the HEADERS frame even when continuations
        // follow.
        if (count == 0) {
            flag = FrameUtil.FLAG_END_HEADERS;
        }

        if (last) {
            flag = flag | FrameUtil.FLAG_END_STREAM;
        }

        // An empty block still yields a single HEADERS frame with a zero-length payload.
        payloadLength = count > 0 ? maxFrameSize : length;

        byte[] frameHeader = new byte[FrameUtil.FRAME_HEADER_SIZE];
        FrameUtil.setFrameHeader(frameHeader, 0, payloadLength, Http2Frame.Type.HEADERS.value, streamId, flag);

        buffers[bufferCount++] = Buffer.wrap(frameHeader);
        buffers[bufferCount++] = Buffer.wrap(buf, offset, payloadLength);

        if (debugInfo != null)
            debugInfo.append(new Http2Frame(Buffer.wrap(frameHeader)).toString()).append('\n');

        for (int i = 1; i <= count; i++) {
            frameHeader = new byte[FrameUtil.FRAME_HEADER_SIZE];
            offset += maxFrameSize;
            payloadLength = (i == count && lastLength != 0) ? lastLength : maxFrameSize;

            flag = 0;
            // Only the frame that reaches the end of the block carries END_HEADERS, and the loop
            // stops there.
            if ((offset + payloadLength) == length) {
                flag = FrameUtil.FLAG_END_HEADERS;
            }

            FrameUtil.setFrameHeader(frameHeader, 0, payloadLength, Http2Frame.Type.CONTINUATION.value, streamId, flag);

            buffers[bufferCount++] = Buffer.wrap(frameHeader);
            buffers[bufferCount++] = Buffer.wrap(buf, offset, payloadLength);

            if (debugInfo != null)
                debugInfo.append(new Http2Frame(Buffer.wrap(frameHeader)).toString()).append('\n');

            if ((offset + payloadLength) == length)
                break;
        }

        if (debugInfo != null) {
            for (Buffer buffer : buffers) {
                debugInfo.append(HexaDump.dump(buffer.array(), buffer.arrayOffset(), buffer.remaining()));
            }
            logger.log(JeusMessage_WebContainer2._3275_LEVEL, JeusMessage_WebContainer2._3275, debugInfo.toString());
        }

        return buffers;
    }
}
