/*
 * Frames an encoded push promise block the same way header blocks are framed. A PUSH frame carries
 * the first maxFrameSize bytes and CONTINUATION frames carry the rest, all built in one call,
 * after which the output is done. No END_STREAM is ever set, since this output takes no last flag.
 */
package jeus.servlet.connection.unified.http2;

import java.io.IOException;

import jeus.io.buffer.Buffer;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.engine.io.SimpleByteBuffer;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.dump.HexaDump;

public class Http2PushPromiseOutput extends AbstractHttp2Output {
    private SimpleByteBuffer encodedBuffer;

    public Http2PushPromiseOutput(Http2Context context, NIOStreamHandler streamHandler, int streamId, SimpleByteBuffer buffer) {
        super(streamId);
        this.context = context;
        this.streamHandler = streamHandler;
        this.encodedBuffer = buffer;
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
        debugInfo = logger.isLoggable(JeusMessage_WebContainer2._3276_LEVEL) ? new StringBuilder() : null;
        byte[] buf = simpleByteBuffer.getBuf();
        int payloadLength;
        int length = simpleByteBuffer.getLength();
        int offset = simpleByteBuffer.getOffset();
        // For example, 20000 bytes at 16384 gives one CONTINUATION of 3616 bytes, while exactly
        // 16384 gives count 0 after the decrement and a single PUSH frame.
        int count = length / maxFrameSize;
        int lastLength = length % maxFrameSize;

        if (length != 0) {
            if (lastLength == 0) {
                count--;
            }
        }

        // One header buffer and one payload buffer per frame, for count + 1 frames.
        Buffer[] buffers = new Buffer[(count + 1) * 2];

        // flag 4 = END_HEADERS
        int flag = 0;
        // END_HEADERS is set on the PUSH frame only if it carries the whole block; otherwise it
        // goes on the final CONTINUATION.
        if (count == 0) {
            flag = FrameUtil.FLAG_END_HEADERS;
        }

        payloadLength = count > 0 ? maxFrameSize : length;

        byte[] frameHeader = new byte[FrameUtil.FRAME_HEADER_SIZE];
        FrameUtil.setFrameHeader(frameHeader, 0, payloadLength, Http2Frame.Type.PUSH.value, streamId, flag);

        buffers[bufferCount++] = Buffer.wrap(frameHeader);
        buffers[bufferCount++] = Buffer.wrap(buf, offset, payloadLength);

        if (debugInfo != null)
            debugInfo.append(new Http2Frame(Buffer.wrap(frameHeader)).toString()).append('\n');

        for (int i = 1; i <= count; i++) {
            frameHeader = new byte[FrameUtil.FRAME_HEADER_SIZE];
            offset += maxFrameSize;
            // Every CONTINUATION is full size except the last, which takes lastLength when the
            // block is not an exact multiple.
            payloadLength = (i == count && lastLength != 0) ? lastLength : maxFrameSize;

            flag = 0;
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

        // The debug dump is logged under its own message id, separate from the one used for
        // HEADERS and DATA output.
        if (debugInfo != null) {
            for (Buffer buffer : buffers) {
                debugInfo.append(HexaDump.dump(buffer.array(), buffer.arrayOffset(), buffer.remaining()));
            }
            logger.log(JeusMessage_WebContainer2._3276_LEVEL, JeusMessage_WebContainer2._3276, debugInfo.toString());
        }

        return buffers;
    }
}
