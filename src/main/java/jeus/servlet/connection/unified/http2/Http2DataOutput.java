/*
 * Turns a list of response body buffers for one stream into HTTP/2 DATA frames while respecting
 * both the connection and the stream flow-control windows. isWritable checks whether any window is
 * available. getWritableFrame then takes the window, cuts the pending data to the granted size and
 * splits it into frames no larger than the client's SETTINGS_MAX_FRAME_SIZE, keeping the rest in
 * datas for a later call. The output counts as done once datas is empty or null. complete then
 * notifies the optional handler and, for the last output, moves the stream state on after
 * END_STREAM, while clear frees whatever buffers are still pending.
 */
package jeus.servlet.connection.unified.http2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jeus.io.buffer.Buffer;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.dump.HexaDump;
import jeus.util.handler.CompletionHandler;

public class Http2DataOutput extends AbstractHttp2Output {
    /**
     * Pending body bytes. makeFrames replaces the list with only the unsent remainder, so it
     * shrinks across calls and becomes null once the total remaining length is zero.
     */
    private List<Buffer> datas;
    /**
     * Optional callback fired in complete; the five-argument constructor leaves it null.
     */
    private CompletionHandler<Void> completionHandler;

    public Http2DataOutput(Http2Context context, NIOStreamHandler streamHandler, int streamId, boolean last, List<Buffer> datas) {
        this(context, streamHandler, streamId, last, datas, null);
    }

    public Http2DataOutput(Http2Context context, NIOStreamHandler streamHandler, int streamId, boolean last, List<Buffer> datas,
                           CompletionHandler<Void> completionHandler) {
        super(streamId);
        this.context = context;
        this.streamHandler = streamHandler;
        this.last = last;
        this.datas = datas;
        this.completionHandler = completionHandler;
    }

    @Override
    public Buffer[] getWritableFrame() {
        Buffer[] frames;
        // With data pending, makeFrames cuts the frames and also rewrites datas to what is left.
        if (datas != null && !datas.isEmpty()) {
            frames = makeFrames(datas);
        } else { // zero size data output
            // An empty output still has to close the stream when it is last, so a zero-length DATA
            // frame carrying only END_STREAM is sent; otherwise nothing is written.
            if (last) {
                byte[] frameHeader = new byte[FrameUtil.FRAME_HEADER_SIZE];
                // flag 1 = END_STREAM
                FrameUtil.setFrameHeader(frameHeader, 0, 0, Http2Frame.Type.DATA.value, streamId, FrameUtil.FLAG_END_STREAM);
                frames = new Buffer[1];
                frames[0] = Buffer.wrap(frameHeader);
                debugInfo = logger.isLoggable(JeusMessage_WebContainer2._3275_LEVEL) ? new StringBuilder() : null;
                if (debugInfo != null) {
                    debugInfo.append(new Http2Frame(Buffer.wrap(frameHeader)).toString());
                    logger.log(JeusMessage_WebContainer2._3275_LEVEL, JeusMessage_WebContainer2._3275, debugInfo.toString());
                }
            } else {
                frames = new Buffer[0];
            }
        }

        // Checked after makeFrames, so done becomes true only when the window let everything go
        // out; otherwise the caller returns later for the remainder.
        if (datas == null || datas.isEmpty()) {
            done =  true;
        }

        return frames;
    }

    @Override
    public boolean isWritable() {
        if (datas != null && !datas.isEmpty()) {
            int dataLength = 0;
            for (Buffer byteBuffer : datas) {  //FIXME : looping twice...
                dataLength += byteBuffer.remaining();
            }

            // Without a stream there is no stream window to check, so the output is reported
            // writable.
            Http2Stream stream = context.getStream(this.streamId);
            if (stream == null) {
                return true;
            }

            // Uses the smaller of what the connection and the stream report for dataLength; zero
            // or negative means no frame can be sent now.
            int availableWindow = tryTakeWindow(stream, dataLength);
            if (availableWindow <= 0)
                return false;
        }
        return true;
    }

    @Override
    public void complete() {
        // The handler is told before any change to the stream state.
        if (completionHandler != null) {
            completionHandler.completed(null);
        }
        // Only the last output moves the stream state on after END_STREAM; if the stream is
        // already gone, this is only logged.
        if (isLast()) {
            Http2Stream stream = context.getStream(this.streamId);
            if (stream == null) {
                if (logger.isLoggable(JeusMessage_WebContainer0._1976_LEVEL))
                    logger.log(JeusMessage_WebContainer0._1976_LEVEL, JeusMessage_WebContainer0._1976, streamId);

                return;
            }

            stream.changeStateByEndStream(context);
        }
    }

    @Override
    public void clear() {
        if (datas == null) {
            return;
        }
        // Frees every buffer still pending, including slices left over from a partial send.
        for (Buffer buffer : datas) {
            buffer.free();
        }
    }

    /**
     * Sends as much of byteBuffers as the windows allow and stores the unsent tail in datas.
     * Example: the windows grant 100 for buffers of 60 and 80 bytes. The first buffer goes whole,
     * the second is limited to 40 bytes, and a slice of it starting 40 bytes in is kept, so datas
     * ends with 40 bytes.
     */
    private Buffer[] makeFrames(List<Buffer> byteBuffers) {
        List<Buffer> dataLeft = new ArrayList<Buffer>();
        int dataLength = 0;
        for (Buffer buffer : byteBuffers) {
            dataLength += buffer.remaining();
        }

        // All buffers are empty, so datas is cleared and getWritableFrame marks the output done.
        if (dataLength == 0) { //nothing to send
            datas = null;
            return new Buffer[0];
        }

        Http2Stream stream = context.getStream(this.streamId);
        if (stream == null) {
            return new Buffer[0];
        }

        // payloadLength is at most dataLength and at most the smaller granted window.
        int payloadLength = takeWindow(stream, dataLength);
        Buffer[] buffers;
        if (payloadLength > 0) {
            List<Buffer> dataFrames;
            if (payloadLength != dataLength) {
                int sizeThreshold = payloadLength;
                dataFrames = new ArrayList<Buffer>(byteBuffers.size());
                int i = 0;
                for (; i < byteBuffers.size(); i++) {
                    Buffer byteBuffer = byteBuffers.get(i);
                    int remaining = byteBuffer.remaining();

                    dataFrames.add(byteBuffer);
                    // An exact fit ends the cut with this whole buffer sent and nothing from it
                    // left over.
                    if (sizeThreshold == remaining) {
                        break;
                    } else if (sizeThreshold >= remaining) {
                        sizeThreshold -= remaining;
                    } else { //partial data
                        // The slice is moved past the bytes sent now and kept for later. The
                        // original buffer's limit is pulled in so only sizeThreshold bytes of it
                        // go out this round.
                        Buffer slicedBuffer = byteBuffer.slice();
                        slicedBuffer.position(sizeThreshold);
                        dataLeft.add(slicedBuffer);
                        byteBuffer.limit(byteBuffer.position() + sizeThreshold);
                        break;
                    }
                }

                // Buffers after the one where the cut happened go unchanged into the remainder;
                // the i++ first skips that buffer.
                for (i++; i < byteBuffers.size(); i++) {
                    dataLeft.add(byteBuffers.get(i));
                }
            } else {
                dataFrames = byteBuffers;
            }

            Http2Settings clientSettings = context.getClientSettings();
            // setting 5 = SETTINGS_MAX_FRAME_SIZE
            int maxFrameSize = clientSettings.getSetting(Http2Settings.MAX_FRAME_SIZE);
            // END_STREAM can only be set when nothing is left over for a later call.
            buffers = convertToDataFrames(dataFrames, streamId, payloadLength, maxFrameSize, last && dataLeft.isEmpty());
        } else {
            // With no window, nothing is sent and every buffer stays pending.
            buffers = new Buffer[0];
            dataLeft = byteBuffers;
        }
        datas = dataLeft;

        return buffers;
    }

    /**
     * Splits totalDataLength bytes taken from the front of dataBuffers into DATA frames of at most
     * maxFrameSize, each emitted as a header buffer followed by the payload buffers it covers.
     * Example: 40000 bytes with maxFrameSize 16384 gives frameCount 2 and frames of 16384, 16384
     * and 7232 bytes. END_STREAM goes only on the third frame, and only when last is set.
     */
    private Buffer[] convertToDataFrames(List<Buffer> dataBuffers, int streamId, int totalDataLength, int maxFrameSize, boolean last) {
        debugInfo = logger.isLoggable(JeusMessage_WebContainer2._3275_LEVEL) ? new StringBuilder() : null;

        List<Buffer> buffersToSend = new ArrayList<Buffer>(dataBuffers.size() * 2);

        int frameCount = totalDataLength / maxFrameSize;
        int payloadLength;
        int remainedLength = totalDataLength;
        for (int i = 0; i <= frameCount; i++) {
            boolean isLastFrame = false;
            // The second test handles an exact multiple. With 32768 bytes, i 1 sees remainedLength
            // 16384 and is marked last, so END_STREAM lands on it and the next pass breaks on a
            // zero payload.
            if ((i == frameCount) || (i == (frameCount - 1)) && (remainedLength == maxFrameSize)) {
                isLastFrame = true;
            }
            payloadLength = isLastFrame ? remainedLength : maxFrameSize;
            if (payloadLength == 0) {
                break;
            }

            byte[] frameHeader = new byte[FrameUtil.FRAME_HEADER_SIZE];
            // flag 1 = END_STREAM
            FrameUtil.setFrameHeader(frameHeader, 0, payloadLength, Http2Frame.Type.DATA.value, streamId, isLastFrame && last ? FrameUtil.FLAG_END_STREAM : 0);
            buffersToSend.add(Buffer.wrap(frameHeader));
            if (debugInfo != null)
                debugInfo.append(new Http2Frame(Buffer.wrap(frameHeader)).toString()).append('\n');

            Buffer toBeAddedSlice = null;
            int payloadLengthRemained = payloadLength;
            Iterator<Buffer> iterator = dataBuffers.iterator();
            while (iterator.hasNext()) {
                Buffer dataBuffer = iterator.next();
                // Whole buffers are consumed and removed from the list. A buffer that crosses the
                // frame boundary is limited to the bytes that fit, and its remainder slice goes
                // back to the front of the list for the next frame.
                if (payloadLengthRemained >= dataBuffer.remaining()) {
                    buffersToSend.add(dataBuffer);
                    iterator.remove();
                    payloadLengthRemained -= dataBuffer.remaining();
                } else { //partial data
                    Buffer sliced = dataBuffer.slice();
                    dataBuffer.limit(dataBuffer.position() + payloadLengthRemained);
                    buffersToSend.add(dataBuffer);
                    iterator.remove();
                    sliced.position(payloadLengthRemained);
                    toBeAddedSlice = sliced;
                    break;
                }
            }
            if (toBeAddedSlice != null) {
                dataBuffers.add(0, toBeAddedSlice);
            }
            remainedLength -= payloadLength;
        }

        // The hex dump covers header and payload buffers alike and is built only when the level is
        // enabled.
        if (debugInfo != null) {
            for (Buffer buffer : buffersToSend) {
                debugInfo.append(HexaDump.dump(buffer.array(), buffer.arrayOffset(), buffer.remaining()));
            }
            logger.log(JeusMessage_WebContainer2._3275_LEVEL, JeusMessage_WebContainer2._3275, debugInfo.toString());
        }

        Buffer[] buffers = new Buffer[buffersToSend.size()];
        for (int i = 0; i < buffersToSend.size(); i++) {
            buffers[i] = buffersToSend.get(i);
        }
        return buffers;

    }

    /**
     * Returns the smaller of the connection and stream answers for dataLength; unlike takeWindow,
     * it gives nothing back.
     */
    private int tryTakeWindow(Http2Stream stream, int dataLength) {
        int connectionWindow = context.tryTakeWindow(dataLength);
        int streamWindow = stream.tryTakeWindow(dataLength);
        return streamWindow < connectionWindow ? streamWindow :connectionWindow;
    }

    /**
     * Takes window from both the connection and the stream, and gives back the part that is not used
     * by the payload.
     */
    private int takeWindow(Http2Stream stream, int dataLength) {
        int payloadLength = 0;

        int connectionWindow = context.takeWindow(dataLength);
        int streamWindow = stream.takeWindow(dataLength);

        if (connectionWindow <= 0 || streamWindow <= 0) {
            if (logger.isLoggable(JeusMessage_WebContainer0._1970_LEVEL)) {
                logger.log(JeusMessage_WebContainer0._1970_LEVEL, JeusMessage_WebContainer0._1970,
                        new Object[] {streamId, connectionWindow, streamWindow});
            }
        }
        // Example: data 800, the connection grants 1000 and the stream grants 500. The payload is
        // 500, 500 goes back to the connection, and nothing goes back to the stream.
        int consideringWindow = streamWindow < connectionWindow ? streamWindow :connectionWindow;

        if (dataLength > consideringWindow) {
            if (logger.isLoggable(JeusMessage_WebContainer0._1973_LEVEL)) {
                logger.log(JeusMessage_WebContainer0._1973_LEVEL, JeusMessage_WebContainer0._1973, consideringWindow, streamId);
            }

            payloadLength = consideringWindow;
        } else {
            payloadLength = dataLength;
        }

        int refillWindow = connectionWindow - payloadLength;
        if (refillWindow > 0) {
            context.updateWindow(refillWindow);
        }

        refillWindow = streamWindow - payloadLength;
        if (refillWindow > 0) {
            stream.updateWindow(refillWindow);
        }

        if (logger.isLoggable(JeusMessage_WebContainer0._1971_LEVEL)) {
            logger.log(JeusMessage_WebContainer0._1971_LEVEL, JeusMessage_WebContainer0._1971, new Object[] {streamId, payloadLength});
        }
        return payloadLength;
    }

}
