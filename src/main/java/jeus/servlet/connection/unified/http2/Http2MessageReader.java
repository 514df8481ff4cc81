/*
 * Parses the server side of one HTTP/2 connection. process() runs a resumable state machine over
 * the NIO read buffer: it checks the client preface, sends the server SETTINGS, then reads each
 * 9-byte frame header and its payload. Each frame is validated in checkFrame, bound to an
 * Http2Stream through getStreamFromFrame and the shared Http2Context, and dispatched by
 * processFrame to a per-type handler. Control replies go straight to nioStreamHandler, and
 * complete requests are handed to the listener as Http2StreamSocket workers. Connection-level
 * errors go through closeConnection, which sends GOAWAY and then closes the socket, and later
 * process calls stop early.
 */
package jeus.servlet.connection.unified.http2;

import com.twitter.hpack.Decoder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import jeus.io.buffer.Buffer;
import jeus.io.buffer.BufferInputStream;
import jeus.io.handler.ParseResult;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.ServletLoggers;
import jeus.servlet.connection.JeusListener;
import jeus.servlet.connection.http.HttpListenerSocket;
import jeus.servlet.connection.http.HttpTimeoutHandler;
import jeus.servlet.engine.ErrorCodeAndMessage;
import jeus.servlet.engine.ProtocolVersion;
import jeus.servlet.engine.RequestHeader;
import jeus.servlet.engine.RequestHeaderAdaptor;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.descriptor.Http2Descriptor;
import jeus.servlet.engine.descriptor.HttpConnectionDescriptor;
import jeus.servlet.engine.io.ServletUnsynchronizedByteArrayOutputStream;
import jeus.servlet.http.HttpRequest;
import jeus.servlet.util.base64.UrlBase64Encoder;
import jeus.util.handler.CompletionHandler;
import jeus.util.logging.JeusLogger;

import static jeus.servlet.logger.message.JeusMessage_WebContainer0.*;
import static jeus.util.message.JeusMessageBundles.getMessage;

public class Http2MessageReader {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener.http");
    public static final String HTTP2_SETTINGS_HEADER_NAME = "HTTP2-Settings";
    private static final UrlBase64Encoder urlBase64Encoder = new UrlBase64Encoder();
    /**
     * When true, each process call first writes a GOAWAY with NO_ERROR naming the context's last
     * opened stream, before any frame is read; if that write fails the socket is closed without a
     * GOAWAY.
     */
    private boolean needGracefulClose;
    /**
     * Read once from serverSettings at construction; process compares it with the context's
     * concurrent stream count after each stream frame's state change and refuses the stream when
     * the count is larger.
     */
    private final int CONCURRENT_STREAMS_LIMIT_COUNT;

    /**
     * States of process's parse loop. READ_PRI falls through into SEND_SETTINGS, and
     * READ_FRAME_HEADER falls through into READ_FRAME_PAYLOAD, so one call can pass through
     * several states.
     */
    private enum State {
        STATE_101_RESPONSE,
        STATE_READ_PRI,
        STATE_SEND_SETTINGS,
        STATE_READ_FRAME_HEADER,
        STATE_READ_FRAME_PAYLOAD
    }

    /**
     * Written by startWithUpradeRequest to accept an h2c upgrade before the client preface is
     * read.
     */
    private static final byte[] HTTP2_UPGRADE_RESPONSE_FOR_PLAIN =
            "HTTP/1.1 101 Switching Protocols\r\nConnection: Upgrade\r\nUpgrade: h2c\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
    /**
     * The 24-byte client connection preface, compared byte for byte in STATE_READ_PRI.
     */
    public static final byte[] HTTP2_CLIENT_PRI = "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

    private final NIOStreamHandler nioStreamHandler;
    private final HttpListenerSocket socket;
    private final File bodySavingDirectory;
    private final JeusListener listener;
    private final Http2ConnectionOutputStream http2ConnectionOutputStream;
    /**
     * Replaced as a whole by each valid SETTINGS frame; stream sockets and the HPACK decoder
     * capture the value current when they are created.
     */
    private Http2Settings clientSettings = new Http2Settings();
    private final Http2Settings serverSettings;
    private final Http2Descriptor http2Descriptor;
    /**
     * Kept in a field so that after a payload underflow the next process call resumes in
     * STATE_READ_FRAME_PAYLOAD without parsing the header again.
     */
    private Http2Frame currentFrame;
    /**
     * Starting here means that without startWithUpradeRequest the first process call writes the
     * server SETTINGS and goes straight to frame headers, with no preface check on this buffer.
     */
    private State state = State.STATE_SEND_SETTINGS;
    /**
     * Highest odd stream id handed to a worker. It goes into outgoing GOAWAY frames, and once a
     * GOAWAY is sent, frames on higher ids are dropped. Volatile so writes are visible to other
     * threads.
     */
    private volatile int processedStreamId;
    private HttpRequest upgradeRequest;
    /**
     * Created lazily on the first header block and reused for every stream, because the HPACK
     * dynamic table belongs to the whole connection.
     */
    private Decoder decoder;
    /**
     * Next server push id. getPushStreamId hands out 2, 4, 6 and so on, and getStreamFromFrame
     * uses the current value as the bound for new even-numbered streams.
     */
    private AtomicInteger pushStreamId = new AtomicInteger(2);
    private Http2Context http2Context;
    private LinkedBlockingQueue<Http2Output> writeQueue;
    /**
     * Set by closeConnection before the GOAWAY write. After that, process drops frames above
     * processedStreamId and the CONTINUATION branch returns false.
     */
    private boolean isGoAwaySent;

    public Http2MessageReader(Http2Settings serverSettings, NIOStreamHandler nioStreamHandler, HttpListenerSocket socket,
                              Http2WriteProcessor http2WriteProcessor) {
        this.serverSettings = serverSettings;
        this.nioStreamHandler = nioStreamHandler;
        this.socket = socket;
        this.listener = (JeusListener) socket.getWebAdaptor();

        // Every Http2Stream built by this reader receives this null directory.
        bodySavingDirectory = null;

        // The write processor is shared and started at most once here; its queue is the outbound
        // path for Http2ConnectionOutputStream and for window-update wake-ups.
        if(!http2WriteProcessor.isStarted()) http2WriteProcessor.start();
        writeQueue = http2WriteProcessor.getWriteQueue();
        http2Context = new Http2Context(serverSettings);
        http2ConnectionOutputStream = new Http2ConnectionOutputStream(nioStreamHandler, http2Context, writeQueue);

        ConnectionDescriptor connDesc = listener.getConnectionDescriptor();
        // The cast assumes the listener's connection descriptor is an HTTP one; the HTTP/2
        // descriptor supplies the SETTINGS ack timeout used in process.
        http2Descriptor = ((HttpConnectionDescriptor) connDesc).getHttp2Descriptor();
        // SETTINGS_MAX_CONCURRENT_STREAMS
        CONCURRENT_STREAMS_LIMIT_COUNT = serverSettings.getSetting(Http2Settings.MAX_CONCURRENT_STREAMS);
    }

    /**
     * the value of HTTP2-Settings Header Field value must be
     * a string from parameter clientSettings using base64 string encoding
     *
     * the decoded data is a Payload of a SETTINGS frame
     *
     * @param clientSettings : base64 URL encoded string
     * @return ErrorCode
     */
    public ErrorCodeAndMessage parseHttp2SettingsHeader(String clientSettings) {
        Http2Frame settingsFrame;
        if(!clientSettings.isEmpty()) {
            // Twice the string length is more than enough room, since base64 decoding always
            // yields fewer bytes than characters.
            ServletUnsynchronizedByteArrayOutputStream outputStream = new ServletUnsynchronizedByteArrayOutputStream(clientSettings.length() * 2);
            int length;
            try {
                // A decoding failure returns HTTP 400 and leaves the stored client settings
                // unchanged.
                length = urlBase64Encoder.decode(clientSettings, outputStream);
            } catch (IOException e) {
                return new ErrorCodeAndMessage(400,
                        getMessage(_1850, new Object[]{clientSettings}));
            }
            // Wraps the decoded bytes in a synthetic SETTINGS frame on stream 0, so the header
            // value is validated and stored by the same code path as a SETTINGS frame from the
            // wire.
            settingsFrame = new Http2Frame(length, Http2Frame.Type.SETTINGS.value, 0, 0);
            settingsFrame.setPayload(outputStream.getBuffer());
        } else {
            // An empty header value gives a zero-length SETTINGS frame, which processSettingsFrame
            // turns into a new Http2Settings with no client pairs applied.
            settingsFrame = new Http2Frame(0, Http2Frame.Type.SETTINGS.value, 0, 0);
        }

        return processSettingsFrame(settingsFrame);
    }

    public void startWithUpradeRequest(HttpRequest upgradeRequest) throws IOException {
        // Kept until STATE_SEND_SETTINGS, where it is served as stream 1.
        this.upgradeRequest = upgradeRequest;
        nioStreamHandler.write(HTTP2_UPGRADE_RESPONSE_FOR_PLAIN);
        if (logger.isLoggable(_1965_LEVEL)){
            logger.log(_1965_LEVEL, _1965, socket);
        }
        // The next process call must then see the 24-byte client preface before any frame.
        state = State.STATE_READ_PRI;
    }

    /**
     * process Frame
     *
     * @return true if processed successfully
     * @throws IOException if fail to handler.write
     */
    private boolean processFrame(Http2Frame http2Frame) throws IOException {
        // A false result from any branch means the connection was closed or is closing, and
        // process returns null.
        Http2Frame.Type frameType = http2Frame.getType();
        switch (frameType) {
            case DATA:
                if(!processDataFrame(http2Frame)) return false;
                break;
            case HEADERS:
                if(!processHeadersFrame(http2Frame)) return false;
                break;
            case PRIORITY:
                if (logger.isLoggable(_1935_LEVEL)){
                    logger.log(_1935_LEVEL, _1935, socket, http2Frame);
                }
                if(!processPriorityFrame(http2Frame)) return false;
                break;
            case RESET:
                if(!processResetStream(http2Frame)) return false;
                break;
            case SETTINGS:
                // An ACK answers the SETTINGS sent in STATE_SEND_SETTINGS. Restoring the IN_WORKER
                // handler and leaving the selector's timeout list cancels the ack timer started
                // there.
                if (FrameUtil.hasAck(http2Frame)) {
                    //stop settings frame ack timer
                    socket.setTimeoutHandler(HttpTimeoutHandler.IN_WORKER.getInstance());
                    nioStreamHandler.getSelector().removeStreamHandlerFromTimeoutCheckList(nioStreamHandler);
                    break;
                }
                ErrorCodeAndMessage errorCodeAndMessage = processSettingsFrame(http2Frame);
                int http2ErrorCode = errorCodeAndMessage.getHttp2Code();
                // A positive HTTP/2 code from applying the settings is a connection error: GOAWAY
                // carries that code.
                if (http2ErrorCode > 0) {
                    if (logger.isLoggable(_1913_LEVEL)) {
                        logger.log(_1913_LEVEL, _1913, socket,
                                errorCodeAndMessage.getMessage());
                    }
                    closeConnection(http2ErrorCode, true);
                    return false;
                }
                // The ACK is written only after every pair has been applied without error.
                nioStreamHandler.write(FrameUtil.CLIENT_SETTINGS_ACK_FRAME);
                if (logger.isLoggable(_1966_LEVEL)){
                    logger.log(_1966_LEVEL, _1966, socket);
                }
                break;
            // checkFrame already closes the connection on PUSH_PROMISE, so this branch has nothing
            // to do.
            case PUSH:
                break;
            case PING:
                if(!processPingFrame(http2Frame)) return false;
                break;
            case GOAWAY:
                if(!processGoAwayFrame(http2Frame)) return false;
                break;
            case WINDOW:
                if(!processWindowUpdateFrame(http2Frame)) return false;
                break;
            case CONTINUATION:
                processContinuationFrame(http2Frame);
                // processContinuationFrame returns nothing; a failure inside it shows up as
                // isGoAwaySent being set.
                if (isGoAwaySent) return false;
                break;
            default:
                if (logger.isLoggable(_1908_LEVEL)){
                    logger.log(_1908_LEVEL, _1908, http2Frame, socket);
                }
                break;
        }

        // After a frame is handled, a stream that reached the closed state is released from the
        // shared context.
        Http2Stream stream = http2Frame.getStream();
        if(stream != null && stream.isStateClosed()) {
            stream.closeStream(http2Context);
        }

        return true;
    }

    /**
     * Process a DATA frame
     *
     * @param http2Frame http2 DATA frame
     * @return {@code true} if successfully processed
     * @throws IOException if reset stream fail
     */
    private boolean processDataFrame(Http2Frame http2Frame) throws IOException {
        Http2Stream stream = http2Frame.getStream();

        //Http 2 Window update
        windowUpdateForDataFrame(http2Frame);

        //if stream is closed ignore DATA frame
        if (stream.isStateClosed()) {
            return true;
        }

        Buffer payload = http2Frame.getPayload();
        int length = http2Frame.getPayloadLength();
        if (FrameUtil.hasPadding(http2Frame)) {
            // With PADDED, the first byte is the pad length. For example, length 10 with pad
            // length 3 leaves 10 - 3 - 1 = 6 data bytes. A pad length of 10 or more is a
            // connection error.
            int padLength = payload.get() & 0xFF;
            if (padLength >= length) {
                closeConnection(1, true);
                return false;
            }
            length = length - padLength - 1;
        }

        // The slice starts after the pad-length byte and stops before the trailing padding;
        // appendData returns everything buffered for the stream so far.
        Buffer streamData = stream.appendData(
                payload.slice(payload.position(), payload.position() + length));

        // At END_STREAM, a positive declared content length must equal the buffered total. For
        // example, content length 100 with 90 bytes buffered resets the stream; a match schedules
        // the request. Requests with a negative content length were already scheduled when their
        // headers ended.
        if (FrameUtil.hasEndStream(http2Frame)) {
            long contentLengthLong = stream.getContentLength();
            if (contentLengthLong > 0) {
                long bufferedLength = streamData.remaining();
                if (contentLengthLong != bufferedLength) {
                    resetStream(http2Frame.getStreamId(), FrameUtil.PROTOCOL_ERROR);
                    return false;
                }
                //send body ready signal
                scheduleToWorker(stream);
            }

            //end of request
            stream.endStream(true);
        }
        return true;
    }

    /**
     * Process HEADER FRAME
     *
     * @param http2Frame HEADER FRAME
     * @return {@code true} if the request has been processed successfully
     * @throws IOException if reset stream fail
     */
    private boolean processHeadersFrame(Http2Frame http2Frame) throws IOException {

        Http2Stream stream = http2Frame.getStream();
        int streamId = http2Frame.getStreamId();

        // A null stream comes from getStreamFromFrame finding no stream for an old id. The stream
        // is reset as closed, but the connection continues.
        if (stream == null || stream.isStateClosed()) {
            //Let's assume it's a closed stream.
            resetStream(streamId, FrameUtil.STREAM_CLOSED);
            return true;
        }

        //Check if HEADERS frame is used correctly.
        if (stream.isEndHeaders()) {//Check previous frame is END_HEADER flag
            if (!FrameUtil.hasEndStream(http2Frame)) {
                if (logger.isLoggable(_1924_LEVEL)){
                    logger.log(_1924_LEVEL, _1924, socket, http2Frame);
                }
                closeConnection(1, true);
                return false;
            }

            // A trailer split across frames marks the context as mid-block, so checkFrame accepts
            // only CONTINUATION next.
            if (!FrameUtil.hasEndHeaders(http2Frame)) {
                http2Context.endHeaders(false);
            }
        }

        Buffer payload = http2Frame.getPayload();
        int length = http2Frame.getPayloadLength();
        if (FrameUtil.hasPadding(http2Frame)) {
            int padLength = payload.get() & 0xFF;
            if (padLength >= length) {
                closeConnection(1, true);
                return false;
            }
            length = length - padLength - 1;
        }

        // The priority fields take 5 bytes: a 4-byte dependency whose top bit is the exclusive
        // flag, then a weight byte. For example, 0x80000003 means exclusive and depends on stream
        // 3. The 5 bytes are subtracted from the fragment length.
        if (FrameUtil.hasPriority(http2Frame)) {
            int exclusiveAndStreamId = payload.getInt();
            boolean exclusive = (exclusiveAndStreamId & 0x8000_0000) == 0x8000_0000;
            int dependsOnStreamId = exclusiveAndStreamId & 0x7FFF_FFFF;
            int weight = payload.get() & 0xFF;

            // A stream that depends on itself is treated as a connection error.
            if (streamId == dependsOnStreamId) {
                if (logger.isLoggable(_1924_LEVEL)){
                    logger.log(_1924_LEVEL, _1924, socket, http2Frame);
                }

                closeConnection(1, true);
                return false;
            }

            Http2Priority priority = stream.getPriority();
            priority.setPriority(weight, dependsOnStreamId, exclusive);

            length -= 5;
        }

        // appendHeader returns the whole block accumulated so far, so the size limit applies to
        // the combined fragments rather than to this frame alone.
        Buffer headers = stream.appendHeader(payload.slice(payload.position(), payload.position() + length));
        if (exceedsMaxHeaderListSize(headers)) {
            // An oversized header list closes the connection with error code 11.
            closeConnection(11, true);
            return false;
        }
        stream.endStream(FrameUtil.hasEndStream(http2Frame));

        // Without END_HEADERS, decoding waits for CONTINUATION frames. With it, the complete block
        // is decoded into the stream's request header now.
        if (!FrameUtil.hasEndHeaders(http2Frame)) {
            http2Context.endHeaders(false);
        } else {
            http2Context.endHeaders(true);
            stream.endHeaders(true);

            if (convertHttp2HeadersToHttp1(stream, headers)) {
                long contentLengthLong = stream.getContentLength();
                // A negative content length means no declared body length, so the request is
                // scheduled at once; positive lengths wait for END_STREAM in processDataFrame.
                if (contentLengthLong < 0) {
                    scheduleToWorker(stream);
                }
            }
        }

        return true;
    }

    /**
     * This frame can be sent anytime, so it is often used with flow control.
     *
     *  A PRIORITY frame can be sent for a stream in any state.
     *  Including "idle" or "closed".
     *  In other words, they must be allowed for streams with identifiers
     *  in the idle state.
     *
     * @param http2Frame PRIORITY Frame
     */
    private boolean processPriorityFrame(Http2Frame http2Frame) {
        int streamId = http2Frame.getStreamId();
        Buffer payload = http2Frame.getPayload();
        Http2Stream stream = http2Frame.getStream();

        // checkFrame has already ensured a payload of exactly 5 bytes: a 4-byte dependency, then
        // the weight byte.
        int exclusiveAndStreamId = payload.getInt();
        int weight = payload.get() & 0xFF;
        boolean exclusive = (exclusiveAndStreamId & 0x8000_0000) == 0x8000_0000;
        int dependsOnStreamId = exclusiveAndStreamId & 0x7FFF_FFFF;

        if (streamId == dependsOnStreamId) {
            if (logger.isLoggable(_1924_LEVEL)){
                logger.log(_1924_LEVEL, _1924, socket, http2Frame);
            }
            closeConnection(1, true);
            return false;
        }

        // The stream is null when its id is not above the last opened id and the context no longer
        // holds it; the frame is then accepted without storing the priority.
        if (stream != null) {
            Http2Priority priority = stream.getPriority();
            priority.setPriority(weight, dependsOnStreamId, exclusive);
        }

        return true;
    }

    private boolean processResetStream(Http2Frame http2Frame) {
        int streamId = http2Frame.getStreamId();
        Http2Stream stream = http2Frame.getStream();
        // RST_STREAM for an unknown stream is accepted and ignored.
        if (stream == null) {//ignore
            return true;
        }
        stream.closeStream(http2Context);

        if (logger.isLoggable(_1952_LEVEL)){
            // The 4-byte error code, whose length checkFrame verified, is read only when it will
            // be logged.
            Buffer payload = http2Frame.getPayload();
            int receivedErrorCode = payload.getInt();
            logger.log(_1952_LEVEL, _1952, streamId, socket, receivedErrorCode);
        }

        return true;
    }

    private boolean processPingFrame(Http2Frame http2Frame) throws IOException {
        // An ACK answers a PING this side sent, so no reply is needed.
        if (FrameUtil.hasAck(http2Frame)) {
            return true;
        }
        // checkFrame guarantees exactly 8 payload bytes, which are echoed back unchanged in the
        // PONG.
        byte[] payload = new byte[http2Frame.getPayloadLength()];
        http2Frame.getPayload().get(payload);
        nioStreamHandler.write(FrameUtil.makePongFrame(payload));

        if (logger.isLoggable(_1934_LEVEL)){
            logger.log(_1934_LEVEL, _1934, socket);
        }

        return true;
    }

    private ErrorCodeAndMessage processSettingsFrame(Http2Frame http2Frame) {
        // Each setting is 6 bytes: a 2-byte identifier and a 4-byte value
        int payloadLength = http2Frame.getPayloadLength();

        // The payload must be a whole number of pairs. For example, 18 bytes is 3 pairs, while 20
        // bytes returns FRAME_SIZE_ERROR, with HTTP 400 for the upgrade-header caller.
        if (payloadLength % Http2Settings.PAIR_LEN != 0) {
            return new ErrorCodeAndMessage(400, FrameUtil.FRAME_SIZE_ERROR,
                    getMessage(_1851));
        }

        Buffer payload = http2Frame.getPayload();
        // Pairs go into a new object that is stored only after all of them pass, so a bad pair
        // leaves the previous client settings in effect.
        Http2Settings clientSettings = new Http2Settings();
        int numOfSettings = payloadLength / Http2Settings.PAIR_LEN;
        for (int i = 0; i < numOfSettings; i++) {
            short id = payload.getShort();
            int value = payload.getInt();
            ErrorCodeAndMessage errorCodeAndMessage = clientSettings.setSetting(id, value);

            if (errorCodeAndMessage.getHttp2Code() > 0) {
                return errorCodeAndMessage;
            }
        }
        if (logger.isLoggable(_1967_LEVEL)){
            logger.log(_1967_LEVEL, _1967, socket, clientSettings);
        }

        this.clientSettings = clientSettings;
        http2Context.setClientSettings(clientSettings);

        return ErrorCodeAndMessage.OK;
    }

    private boolean processGoAwayFrame(Http2Frame http2Frame) {
        //Parsing Goaway frame
        Buffer payload = http2Frame.getPayload();
        // The last stream id is skipped. A received GOAWAY is only logged; the connection stays
        // open and true is returned.
        payload.getInt(); //last stream id
        int receivedErrorCode = payload.getInt();
        if (receivedErrorCode == 0) {
            if (logger.isLoggable(_1942_LEVEL)){
                logger.log(_1942_LEVEL, _1942, socket);
            }
        } else {
            if (logger.isLoggable(_1944_LEVEL)) {
                logger.log(_1944_LEVEL, _1944, receivedErrorCode, socket);
            }
        }

        return true;
    }

    private boolean processWindowUpdateFrame(Http2Frame http2Frame) throws IOException {
        Buffer payload = http2Frame.getPayload();
        int streamId = http2Frame.getStreamId();
        // The top bit is reserved and is masked off before the increment is checked.
        int windowIncrement = payload.getInt() & 0x7FFFFFFF;
        // A zero increment on stream 0 closes the connection. On another stream it resets that
        // stream, and execution then still continues to the window update below.
        if (windowIncrement < 1) {
            if (streamId == 0) {
                if (logger.isLoggable(_1911_LEVEL)){
                    logger.log(_1911_LEVEL, _1911, socket, windowIncrement);
                }
                closeConnection(1, true);
                return false;
            } else {
                if (logger.isLoggable(_1912_LEVEL)){
                    logger.log(_1912_LEVEL, _1912, socket, streamId, windowIncrement);
                }

                resetStream(streamId, FrameUtil.PROTOCOL_ERROR);
            }
        }

        if (logger.isLoggable(_1941_LEVEL)){
            logger.log(_1941_LEVEL, _1941, new Object[]{socket, streamId, windowIncrement});
        }

        ErrorCodeAndMessage errorCodeAndMessage;
        // Stream id 0 updates the connection send window; any other id updates that stream's
        // window if the stream is still known.
        if (streamId == 0) {
            //Connection level
            errorCodeAndMessage = http2Context.updateWindow(windowIncrement);
        } else {
            //Stream level
            Http2Stream stream = http2Context.getStream(streamId);
            if (stream == null) {
                // WINDOW_UPDATE for an unknown or closed stream is ignored
                errorCodeAndMessage = ErrorCodeAndMessage.OK;
            } else {
                errorCodeAndMessage = stream.updateWindow(windowIncrement);
            }
        }

        int http2Code = errorCodeAndMessage.getHttp2Code();
        // An update error closes the whole connection for stream 0, but only resets the stream
        // otherwise.
        if (http2Code > 0) {
            if (streamId == 0) {
                if (logger.isLoggable(_1918_LEVEL)) {
                    logger.log(_1918_LEVEL, _1918, socket, errorCodeAndMessage.getMessage());
                }
                closeConnection(http2Code, true);
                return false;
            } else {
                if (logger.isLoggable(_1919_LEVEL)) {
                    logger.log(_1919_LEVEL, _1919, socket, streamId, errorCodeAndMessage.getMessage());
                }

                resetStream(streamId, http2Code);
            }
        }

        // Queues a wake-up item for the write processor naming the stream, with 0 meaning the
        // connection.
        writeQueue.offer(new WakeupOutput.WindowUpdate(nioStreamHandler, streamId));

        return true;
    }

    /**
     * Process a CONTINUATION frame, which carries further header block
     * fragments of the stream until the END_HEADERS flag is set.
     */
    private void processContinuationFrame(Http2Frame http2Frame) throws IOException {
        Http2Stream stream = http2Frame.getStream();
        if (stream.isStateClosed()) {
            return;
        }

        Buffer payload = http2Frame.getPayload();
        // The whole payload is appended, because CONTINUATION carries neither padding nor priority
        // fields.
        Buffer headers = stream.appendHeader(payload);
        if (exceedsMaxHeaderListSize(headers)) {
            closeConnection(11, true);
            return;
        }

        // More fragments are expected, so the context stays mid-block and the stream waits.
        if (!FrameUtil.hasEndHeaders(http2Frame)) {
            return;
        }

        http2Context.endHeaders(true);
        stream.endHeaders(true);

        // The stream is looked up again in the context by id and used for the content length and
        // scheduling below.
        Http2Stream http2Stream = http2Context.getStream(http2Frame.getStreamId());

        if(convertHttp2HeadersToHttp1(stream, headers)) {
            long contentLengthLong = http2Stream.getContentLength();
            if (contentLengthLong < 0) {
                // As in processHeadersFrame, only requests without a declared length start here;
                // the others wait for END_STREAM.
                scheduleToWorker(http2Stream); //send body ready signal
            }
        }
    }

    private boolean exceedsMaxHeaderListSize(Buffer headers) {
        // SETTINGS_MAX_HEADER_LIST_SIZE
        int maxHeaderListSize = serverSettings.getSetting(Http2Settings.MAX_HEADER_LIST_SIZE);
        // A setting of zero or less turns the check off. For example, a limit of 8192 with 9000
        // bytes accumulated returns true.
        return maxHeaderListSize > 0 && headers.remaining() > maxHeaderListSize;
    }

    private void scheduleToWorker(Http2Stream stream) throws IOException {
        //scheduling for request processing
        scheduleHttp2StreamSocket(stream);
    }

    /**
     * Push requests go through the same scheduling path; their even ids leave processedStreamId
     * unchanged.
     */
    public void schedulePushRequest(Http2Stream pushStream) throws IOException {
        scheduleHttp2StreamSocket(pushStream);
    }

    private void scheduleHttp2StreamSocket(Http2Stream stream) throws IOException{
        int streamId = stream.getStreamId();
        // Each scheduled request gets its own socket, which shares the connection output stream
        // and this reader, and captures the client settings current at this moment.
        Http2StreamSocket http2Socket =
                new Http2StreamSocket(socket, clientSettings, serverSettings, streamId, http2ConnectionOutputStream, this);

        RequestHeader requestHeader = stream.getRequestHeader();
        http2Socket.setRequestHeader(requestHeader);
        stream.setHttp2Socket(http2Socket);

        // Recorded before hand-off, so a GOAWAY sent afterwards names this stream as processed.
        updateProcessedStreamId(streamId);

        // From here the listener's worker path handles the request.
        listener.receiveContent(http2Socket, nioStreamHandler, null);
    }

    private void updateProcessedStreamId(int streamId) {
        //server-initiated (push) streams have even identifiers and are not counted
        if (streamId % 2 == 0){
            return;
        }

        int processedStreamId = this.processedStreamId;
        if (streamId > processedStreamId){
            this.processedStreamId = streamId;
        }
    }

    /**
     * Http2 window update for data frame
     *
     * @throws IOException if window update fail
     */
    private void windowUpdateForDataFrame(Http2Frame frame) throws IOException {
        assert FrameUtil.isData(frame);
        int payloadLength = frame.getPayloadLength();
        // A zero-length DATA frame consumes no window, so nothing is sent.
        if (payloadLength == 0) return;

        // Connection and stream receive windows are each charged the length; each returns the
        // credit to give back, and only a positive amount produces a WINDOW_UPDATE frame.
        int windowToSend = http2Context.updateReceiveWindow(payloadLength);
        if (windowToSend > 0) {
            http2ConnectionOutputStream.writeWindowUpdate(0, windowToSend);
        }

        Http2Stream stream = frame.getStream();
        int streamId = frame.getStreamId();
        windowToSend = stream.updateReceiveWindow(payloadLength);
        if (windowToSend > 0) {
            http2ConnectionOutputStream.writeWindowUpdate(streamId, windowToSend);
        }
    }

    /**
     * Converts the read header to http1 style and sets it in the request
     *
     * @return true if the headers were converted successfully
     */
    private boolean convertHttp2HeadersToHttp1(Http2Stream http2Stream, Buffer headers) throws IOException {
        assert http2Stream != null;
        int streamId = http2Stream.getStreamId();

        Decoder decoder = this.decoder;
        // The decoder gets the client's MAX_HEADER_LIST_SIZE and the server's HEADER_TABLE_SIZE as
        // they are at the first header block; later SETTINGS do not resize it.
        if (decoder == null) {
            // SETTINGS_MAX_HEADER_LIST_SIZE, SETTINGS_HEADER_TABLE_SIZE
            decoder = new Decoder(clientSettings.getSetting(Http2Settings.MAX_HEADER_LIST_SIZE),
                    serverSettings.getSetting(Http2Settings.HEADER_TABLE_SIZE));
            this.decoder = decoder;
        }

        HeaderListenerImpl headerListenerImpl;
        try {
            headerListenerImpl = new HeaderListenerImpl(http2Stream.getRequestHeader(), socket, streamId);
            decoder.decode(new BufferInputStream(headers), headerListenerImpl);
        } catch (IOException | IllegalStateException e) {
            if (logger.isLoggable(_1928_LEVEL)){
                logger.log(_1928_LEVEL, _1928, http2Stream, socket, e);
            }
            closeConnection(9, true);
            return false;
        }

        // Ends the header block only after a successful decode.
        decoder.endHeaderBlock();

        // Validation of the decoded pseudo-headers and headers fails per stream: the stream is
        // reset and false stops scheduling.
        ErrorCodeAndMessage errorCodeAndMessage = headerListenerImpl.validateAndDoRemainingActions();

        int http2Code = errorCodeAndMessage.getHttp2Code();
        if (http2Code > 0) {
            if (logger.isLoggable(_1929_LEVEL)) {
                logger.log(_1929_LEVEL, _1929, socket, streamId, errorCodeAndMessage.getMessage());
            }

            resetStream(http2Stream.getStreamId(), http2Code);
            return false;
        }

        return true;
    }

    private void resetStream(int streamId, int errorCode) throws IOException {
        // The context forgets the stream before RST_STREAM is written straight to
        // nioStreamHandler, not through the write queue.
        http2Context.resetStream(streamId);

        if (logger.isLoggable(_1938_LEVEL)) {
            logger.log(_1938_LEVEL, _1938, streamId);
        }
        byte[] resetStreamFrame = FrameUtil.makeResetStreamFrame(streamId, errorCode);
        nioStreamHandler.write(resetStreamFrame);
    }

    /**
     * Send a goaway frame to close the current connection in graceful.
     *
     * @param errorCode : HTTP/2 error code
     * @param sendGoAwayFrame : send goaway frame
     */
    private void closeConnection(int errorCode, boolean sendGoAwayFrame) {
        // With sendGoAwayFrame false, the context is cleaned up and the socket closed at once.
        if(sendGoAwayFrame) {
            try {
                //Send the GoAway frame with the highest processed stream id.
                if (logger.isLoggable(_1926_LEVEL)) {
                    logger.log(_1926_LEVEL, _1926, processedStreamId);
                }
                // Set before the write so that process stops handling further frames at once.
                isGoAwaySent = true;
                //Even if goaway fails, there is no way to recover.
                nioStreamHandler.write(FrameUtil.makeGoAwayFrame(processedStreamId, errorCode),3000L, new CompletionHandler<Void>() {
                    @Override
                    public void completed(Void result) {
                        http2Context.cleanup();
                        try {
                            socket.close();
                        } catch (IOException ignore) {
                        }
                    }

                    @Override
                    public void failed(Throwable t) {
                        completed(null);
                    }
                });
            } catch (IOException e) {
                // An IOException thrown by the write call itself is only logged here.
                if (logger.isLoggable(_1910_LEVEL)) {
                    logger.log(_1910_LEVEL, _1910, socket);
                }
            }
        } else {
            http2Context.cleanup();
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Returns ParseResult.underflow with the number of bytes still needed, or null when the
     * connection is closed or processing stopped.
     */
    public Object process(Buffer readBuffer) throws IOException{
        // A closed socket returns before the flip, so the buffer is neither flipped nor compacted.
        if(socket.isClosed()) return null;

        if (needGracefulClose) {
            try {
                nioStreamHandler.write(FrameUtil.makeGoAwayFrame(http2Context.getOpenedLastStreamId(), FrameUtil.NO_ERROR));
            } catch (IOException e) {
                if (logger.isLoggable(_1910_LEVEL)) {
                    logger.log(_1910_LEVEL, _1910, socket, e);
                }
                closeConnection(0, false);
                return null;
            }
        }

        // The buffer arrives in write mode. Flipping it lets the loop read, and the compact in
        // finally moves unread bytes to the front for the next read.
        readBuffer.flip();

        try {
            while (true) {
                if (logger.isLoggable(_1903_LEVEL)) {
                    logger.log(_1903_LEVEL, _1903, socket.hashCode(), state,
                            http2Context.getConcurrentStreamCount());
                }
                switch (state) {
                    case STATE_READ_PRI:
                        int prefaceLength = HTTP2_CLIENT_PRI.length;
                        int remaining = readBuffer.remaining();
                        // Example: 20 bytes against the 24-byte preface returns underflow(4), and
                        // the partial bytes stay in the buffer.
                        if (remaining < prefaceLength) {
                            //There is not enough header
                            return ParseResult.underflow(prefaceLength - remaining);
                        }

                        //Check client preface and skip it
                        for (int i = 0; i < HTTP2_CLIENT_PRI.length; i++) {
                            if(readBuffer.get() != HTTP2_CLIENT_PRI[i]) {
                                //close connection
                                if (logger.isLoggable(_1901_LEVEL)) {
                                    logger.log(_1901_LEVEL, _1901, socket);
                                }
                                // A preface mismatch closes the socket directly, without a GOAWAY.
                                closeConnection(-1, false);
                                return null;
                            }
                        }
                        if (logger.isLoggable(_1964_LEVEL)){
                            logger.log(_1964_LEVEL, _1964, socket);
                        }
                        // Falls through, so the server SETTINGS follow the preface in the same
                        // call.
                        state = State.STATE_SEND_SETTINGS;
                    case STATE_SEND_SETTINGS:
                        nioStreamHandler.write(serverSettings.getServerSettingsFrame());
                        if (logger.isLoggable(_1963_LEVEL)){
                            logger.log(_1963_LEVEL, _1963, socket, serverSettings);
                        }

                        // start settings frame ack timer
                        socket.setTimeoutHandler(HttpTimeoutHandler.HTTP2_ACK_WAIT.getInstance());
                        int settingsAckTimeout = http2Descriptor.getSettingsTimeout();
                        nioStreamHandler.getSelector().updateTimeoutOfStreamHandler(nioStreamHandler, settingsAckTimeout);

                        // An upgraded request is relabelled as HTTP/2.0 and served as stream 1. It
                        // is half-closed (remote) because its body already arrived with the
                        // upgrade.
                        if (upgradeRequest != null) {
                            RequestHeaderAdaptor requestHeader = new RequestHeaderAdaptor(upgradeRequest);
                            requestHeader.getProtocolBytes().setString(ProtocolVersion.HTTP20.getString());

                            Http2Stream firstStream = new Http2Stream(1, bodySavingDirectory);
                            firstStream.setState(Http2Stream.State.HALF_CLOSED_REMOTE);
                            firstStream.setRequestHeader(requestHeader);
                            firstStream.appendData(upgradeRequest.getBodyBuffer());
                            http2Context.putStream(1, firstStream);

                            //serve stream
                            scheduleHttp2StreamSocket(firstStream);
                            firstStream.endStream(true);
                        }

                        // SETTINGS_INITIAL_WINDOW_SIZE
                        int updateWindow = Http2Context.CONNECTION_LEVEL_MAX_RECEIVE_WINDOW_SIZE -
                                serverSettings.getSetting(Http2Settings.INITIAL_WINDOW_SIZE);
                        if (updateWindow > 0) {
                            nioStreamHandler.write(FrameUtil.makeWindowUpdateFrame(0, updateWindow));
                        }

                        state = State.STATE_READ_FRAME_HEADER;
                        continue;
                    case STATE_READ_FRAME_HEADER:
                        remaining = readBuffer.remaining();
                        // frame header is 9 bytes
                        if (remaining < 9) {
                            //There is not enough header
                            return ParseResult.underflow(9 - remaining);
                        }

                        Http2Frame currentFrame = new Http2Frame(readBuffer);
                        this.currentFrame = currentFrame;
                        if (logger.isLoggable(_1904_LEVEL)){
                            logger.log(_1904_LEVEL, _1904, socket.hashCode(), currentFrame);
                        }

                        // checkFrame has already closed the connection when it returns false.
                        if (!checkFrame(currentFrame)) {//Check frame
                            return null;
                        }
                        // Falls through so the payload is read at once if it is already buffered.
                        state = State.STATE_READ_FRAME_PAYLOAD;
                    case STATE_READ_FRAME_PAYLOAD:
                        assert this.currentFrame != null;

                        int payloadLength = this.currentFrame.getPayloadLength();
                        remaining = readBuffer.remaining();
                        // The state stays at READ_FRAME_PAYLOAD, so the next call resumes with the
                        // stored currentFrame.
                        if (remaining < payloadLength) {
                            //There is not enough body
                            return ParseResult.underflow(payloadLength - remaining);
                        }

                        Buffer payload = readBuffer.slice(readBuffer.position(), readBuffer.position() + payloadLength);
                        // Advances past the payload so the next loop pass starts at the following
                        // frame header.
                        readBuffer.position(readBuffer.position() + payloadLength);
                        this.currentFrame.setPayload(payload);

                        int streamId = this.currentFrame.getStreamId();
                        Http2Stream stream = null;
                        // Frames on stream 0 concern the whole connection and carry no stream.
                        if (streamId != 0) {
                            stream = getStreamFromFrame(this.currentFrame);

                            if (stream != null) {
                                //Check the status of a stream
                                Http2Stream.Error error = stream.changeState(this.currentFrame, http2Context);
                                if (error.errorCode() > 0) {
                                    //if error occurred
                                    if (error.isConnectionError()) {
                                        closeConnection(error.errorCode(), true);
                                    } else {
                                        resetStream(streamId, error.errorCode());
                                    }
                                }

                                //Unconditionally check the number of concurrent stream.
                                int streamCount = http2Context.getConcurrentStreamCount();
                                // The count is checked on every frame for a stream, so a stream
                                // that raises it above the limit is refused.
                                if (streamCount > CONCURRENT_STREAMS_LIMIT_COUNT) {
                                    if (logger.isLoggable(_1922_LEVEL)) {
                                        logger.log(_1922_LEVEL, _1922, socket, streamId);
                                    }
                                    resetStream(streamId, FrameUtil.REFUSED_STREAM);
                                }
                            }
                        }

                        //If GoAway was sent and the current stream exists beyond the last processed stream id, stop processing.
                        if (isGoAwaySent && streamId > processedStreamId){
                            if (logger.isLoggable(_1937_LEVEL)){
                                logger.log(_1937_LEVEL, _1937, this.currentFrame);
                            }
                            return null;
                        }

                        if(!processFrame(this.currentFrame)) return null;

                        // The loop runs until an underflow or a stop; it never returns with a
                        // frame half handled.
                        state = State.STATE_READ_FRAME_HEADER;
                        continue;
                    default:
                        throw new IllegalStateException("internal code error");
                }
            }
        } finally {
            readBuffer.compact();
        }
    }

    private boolean checkFrame(Http2Frame frame) throws IOException {
        int streamId = frame.getStreamId();
        Http2Frame.Type type = frame.getType();
        int payloadLength = frame.getPayloadLength();
        int errorCode = 0;

        //4.1. Frame Format -> Frame Length
        // A frame size exceeding this maximum size MUST
        // be treated as a connection error
        // SETTINGS_MAX_FRAME_SIZE
        int maxFrameSize = serverSettings.getSetting(Http2Settings.MAX_FRAME_SIZE);
        // For an oversized frame, DATA, PRIORITY and the like on a nonzero stream get error code
        // 6, while HEADERS, CONTINUATION, SETTINGS, or any frame on stream 0 get error code 1. The
        // connection is closed in both cases.
        if (payloadLength > maxFrameSize) {
            if (!(FrameUtil.isContinuation(frame)
                    || FrameUtil.isHeaders(frame)
                    || FrameUtil.isSettings(frame))
                    && currentFrame.getStreamId() != 0) {
                closeConnection(6, true);
            } else {
                closeConnection(1, true);
            }
            return false;
        }

        //6.2 HEADER
        //  If the CONTINUATION frame is not sent immediately after the header,
        //  it is treated as a connection error PROTOCOL_ERROR.
        if (!http2Context.isEndHeaders() && !FrameUtil.isContinuation(frame)) {
            closeConnection(1, true);
            return false;
        }

        switch (type) {
            case DATA:
                if (streamId == 0) {
                    //6.1. DATA
                    //   DATA frames MUST be associated with a stream. If a
                    //   DATA frame is received whose stream identifier field is 0x0, the
                    //   recipient MUST respond with a connection error of type
                    //   PROTOCOL_ERROR.
                    if (logger.isLoggable(_1936_LEVEL)) {
                        logger.log(_1936_LEVEL, _1936, socket);
                    }
                    errorCode = 1;
                }
                break;
            case HEADERS:
                if (streamId == 0) {
                    //6.2 HEADER
                    //   If a HEADERS frame is received whose stream identifier field is 0x0, the recipient MUST respond with a connection error of type
                    //   PROTOCOL_ERROR.
                    if (logger.isLoggable(_1920_LEVEL)) {
                        logger.log(_1920_LEVEL, _1920, socket);
                    }
                    errorCode = 1;
                    break;
                }

                //since streamId is not 0 here.
                if (streamId % 2 == 0) {
                    if (logger.isLoggable(_1923_LEVEL)){
                        logger.log(_1923_LEVEL, _1923, socket, frame);
                    }
                    errorCode = 1;
                }
                break;
            case PRIORITY:
                if (streamId == 0) {
                    if (logger.isLoggable(_1954_LEVEL)){
                        logger.log(_1954_LEVEL, _1954, frame, socket);
                    }
                    errorCode = 1;
                    break;
                }
                // PRIORITY must carry exactly the 5-byte dependency and weight.
                if (payloadLength != 5) {
                    if (logger.isLoggable(_1957_LEVEL)){
                        logger.log(_1957_LEVEL, _1957, frame, socket);
                    }
                    errorCode = 6;
                }
                break;
            case RESET:
                if (streamId == 0) {
                    if (logger.isLoggable(_1950_LEVEL)){
                        logger.log(_1950_LEVEL, _1950, frame, socket);
                    }
                    errorCode = 1;
                    break;
                }

                // RST_STREAM must carry exactly a 4-byte error code.
                if (frame.getPayloadLength() != 4) {
                    if (logger.isLoggable(_1951_LEVEL)){
                        logger.log(_1951_LEVEL, _1951, frame, socket);
                    }
                    errorCode = 6;
                }
                break;
            case SETTINGS:
                if (streamId != 0) {
                    if (logger.isLoggable(_1915_LEVEL)){
                        logger.log(_1915_LEVEL, _1915, socket, frame);
                    }
                    errorCode = 1;
                    break;
                }

                // A SETTINGS ACK must be empty; a SETTINGS frame without ACK is checked for length
                // in processSettingsFrame.
                if (FrameUtil.hasAck(frame) && payloadLength != 0) {
                    if (logger.isLoggable(_1914_LEVEL)){
                        logger.log(_1914_LEVEL, _1914, socket, frame);
                    }
                    errorCode = 6;
                }
                break;
            case PUSH:
                //A client must not send PUSH_PROMISE.
                //Therefore, unexpected frame type is sent, which is a connection error PROTOCOL_ERROR.
                if (logger.isLoggable(_1933_LEVEL)){
                    logger.log(_1933_LEVEL, _1933, socket, type);
                }
                errorCode = 1;
                break;
            case PING:
                if (frame.getStreamId() != 0) {
                    if (logger.isLoggable(_1949_LEVEL)){
                        logger.log(_1949_LEVEL, _1949, frame, socket);
                    }
                    errorCode = 1;
                    break;
                }

                // PING must carry exactly 8 opaque bytes.
                if (frame.getPayloadLength() != 8) {
                    if (logger.isLoggable(_1948_LEVEL)){
                        logger.log(_1948_LEVEL, _1948, frame, socket);
                    }
                    errorCode = 6;
                }
                break;
            case GOAWAY:
                if (frame.getStreamId() != 0) {
                    if (logger.isLoggable(_1945_LEVEL)){
                        logger.log(_1945_LEVEL, _1945, frame, socket);
                    }
                    errorCode = 1;
                    break;
                }

                // GOAWAY needs at least the last-stream id and the error code, 8 bytes in total;
                // anything beyond is allowed.
                if (frame.getPayloadLength() < 8) {
                    if (logger.isLoggable(_1943_LEVEL)){
                        logger.log(_1943_LEVEL, _1943, frame, socket);
                    }
                    errorCode = 6;
                }
                break;
            case WINDOW:
                // An empty WINDOW_UPDATE gets error code 1; any other length besides 4 gets error
                // code 6.
                if (payloadLength == 0) {
                    //A WINDOW_UPDATE frame without payload is a connection error PROTOCOL_ERROR
                    if (logger.isLoggable(_1909_LEVEL)) {
                        logger.log(_1909_LEVEL, _1909, socket, type);
                    }
                    errorCode = 1;
                    break;
                }

                if (payloadLength != 4) {
                    if (logger.isLoggable(_1916_LEVEL)) {
                        logger.log(_1916_LEVEL, _1916, socket, payloadLength);
                    }
                    errorCode = 6;
                }
                break;
            case CONTINUATION:
                //6.10 CONTINUATION
                //   The CONTINUATION frame (type=0x9) is used to continue a sequence of
                //   header block fragments
                if (streamId == 0) {
                    //   If a CONTINUATION frame is received whose stream identifier field is 0x0,
                    //   the recipient MUST respond with a connection error of type PROTOCOL_ERROR.
                    if (logger.isLoggable(_1925_LEVEL)) {
                        logger.log(_1925_LEVEL, _1925, socket);
                    }
                    errorCode = 1;
                }

                // A CONTINUATION frame with no open header block is rejected. This can overwrite
                // the same code 1 set above.
                if (http2Context.isEndHeaders()) {
                    // The header block has already ended,
                    // --> receiving a CONTINUATION frame is invalid.
                    errorCode = 1;
                }
                break;
            default:
                break;
        }

        // Every rejection here closes the whole connection with a GOAWAY; no case only resets a
        // stream.
        if (errorCode > 0) {
            closeConnection(errorCode, true);
            return false;
        }
        return true;
    }

    public int getPushStreamId() {
        // Returns the current id and advances by 2, so concurrent pushes get distinct even ids.
        return pushStreamId.getAndAdd(2);
    }

    private Http2Stream getStreamFromFrame(Http2Frame frame) throws IOException{
        int streamId = frame.getStreamId();
        Http2Stream stream = null;

        int lastOpenedStreamId;
        // Parity chooses the bound: odd ids are compared with the last opened client stream, and
        // even ids with the next push id.
        if (streamId % 2 == 1) {
            //Stream from a request
            lastOpenedStreamId = http2Context.getOpenedLastStreamId();
        } else {
            //Stream from a server push
            lastOpenedStreamId = pushStreamId.get();
        }

        // An id above the bound opens a new stream in the context. For example, with last opened
        // 5, stream 7 is created, while stream 3 is looked up and may come back null.
        if (streamId > lastOpenedStreamId) {
            stream = new Http2Stream(streamId, bodySavingDirectory);
            http2Context.putStream(streamId, stream);
        } else {
            stream = http2Context.getStream(streamId);
        }

        // The stream, possibly null, is attached to the frame so that the handlers in processFrame
        // can reach it.
        frame.setStream(stream);
        return stream;
    }
}
