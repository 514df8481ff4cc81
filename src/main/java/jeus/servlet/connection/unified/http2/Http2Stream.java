/*
 * Tracks one HTTP/2 stream: its protocol state, the header and data bytes received for it, and
 * both flow-control windows. changeState first checks whether an incoming frame is allowed in the
 * current state and then moves the state forward, returning an Error object that tells a stream
 * error from a connection error. Data arriving before an Http2StreamSocket is attached builds up
 * in dataFrameBuffer; setHttp2Socket hands it over, and from then on appendData and endStream feed
 * the socket directly. The send window is changed only under windowLock, while the receive window
 * is counted until half of it is used and is then reported for a WINDOW_UPDATE.
 */
package jeus.servlet.connection.unified.http2;

import java.io.File;
import java.io.IOException;

import jeus.io.buffer.Buffer;
import jeus.servlet.engine.ErrorCodeAndMessage;
import jeus.servlet.engine.ProtocolVersion;
import jeus.servlet.engine.RequestHeader;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.io.IOUtil;
import jeus.util.message.JeusMessageBundles;

public class Http2Stream {

    public enum State {
        IDLE,
        OPEN, RESERVED_LOCAL, HALF_CLOSED_LOCAL, HALF_CLOSED_REMOTE, CLOSED_BY_RST_STREAM, CLOSED_BY_END_STREAM,
    }

    private final int streamId;
    /**
     * Holds the header block fragments that appendHeader concatenates; freed by closeStream.
     */
    private Buffer headersFrameBuffer;
    private Buffer dataFrameBuffer;
    private State state;
    private Http2Priority priority;
    private boolean endHeaders;
    private boolean endStream;
    private File bodySavingDirectory;
    //header stuffs
    private RequestHeader requestHeader;
    //WINDOW_UPDATE stuffs
    private volatile int streamWindow;
    private Object windowLock;
    /**
     * Bytes received since the last WINDOW_UPDATE was due; see updateReceiveWindow.
     */
    private int receiveWindow;
    private int maxReceiveWindow;
    /**
     * Set by changeStateByEndStream when the server ends its side first, so that the client's
     * END_STREAM later closes the stream outright.
     */
    private boolean sendEndStream; //If the endstream is sent earlier than the endstream is received
    /**
     * Makes closeStream run its cleanup only once.
     */
    private boolean closed;
    private Http2StreamSocket http2Socket;

    public Http2Stream(int streamId, File bodySavingDirectory) {
        this.streamId = streamId;
        state = State.IDLE;
        priority = new Http2Priority();
        requestHeader = new RequestHeader();
        requestHeader.getProtocolBytes().setString(ProtocolVersion.HTTP20.getString());
        this.bodySavingDirectory = bodySavingDirectory;
        maxReceiveWindow = Http2Settings.DEFAULT_INITIAL_WINDOW_SIZE;
        windowLock = new Object();
    }

    /**
     * Buffer.append returns the combined buffer, which replaces the field; the caller receives the
     * accumulated block.
     */
    public Buffer appendHeader(Buffer header) {
        if (headersFrameBuffer == null) {
            headersFrameBuffer = header;
        } else {
            headersFrameBuffer = headersFrameBuffer.append(header);
        }
        return headersFrameBuffer;
    }

    /**
     * Once a socket is attached, data goes straight to its input stream and read listener, and the
     * argument itself is returned; before that, it is kept until setHttp2Socket.
     */
    public Buffer appendData(Buffer data) {
        if (http2Socket != null) {
            http2Socket.onRead(data);
            return data;
        }
        else if (dataFrameBuffer == null) {
            dataFrameBuffer = data;
        } else {
            dataFrameBuffer = dataFrameBuffer.append(data);
        }
        return dataFrameBuffer;
    }

    public int getStreamId() {
        return streamId;
    }

    public void setMaxReceiveWindow(int maxReceiveWindow) {
        this.maxReceiveWindow = maxReceiveWindow;
    }

    public RequestHeader getRequestHeader() {
        return requestHeader;
    }

    public void setRequestHeader(RequestHeader requestHeader) {
        this.requestHeader = requestHeader;
    }

    /**
     * Queues any data buffered before the socket existed, ahead of later onRead data; the input
     * stream skips a null buffer.
     */
    public void setHttp2Socket(Http2StreamSocket http2Socket) throws IOException {
        this.http2Socket = http2Socket;

        Http2StreamInputStream inputStream = (Http2StreamInputStream) http2Socket.getInputStream();
        inputStream.appendBuffer(dataFrameBuffer);
        if (endStream) {
            // the end came before the socket (HEADERS with END_STREAM): no later endStream tells it
            inputStream.appendBuffer(Buffer.wrap(new byte[0]));
        }
    }

    public Http2StreamSocket getHttp2Socket() {
        return http2Socket;
    }

    public long getContentLength() {
        if (requestHeader == null) {
            return -1;
        } else {
            return requestHeader.getContentLengthLong();
        }
    }

    /**
     * Adds consumed bytes and returns a non-zero increment only once half of maxReceiveWindow has
     * built up, then starts counting again. Example: with a maximum of 65536, reading 16384
     * returns 0; a second 16384 brings the total to 32768 ≥ 32768, returns 32768 and resets the
     * count to 0.
     */
    public int updateReceiveWindow(int window) {
        int windowToSend = 0;
        receiveWindow += window;
        if (receiveWindow >= maxReceiveWindow / 2) {
            windowToSend = receiveWindow;
            receiveWindow = 0;
        }

        return windowToSend;
    }

    /**
     * Applies a WINDOW_UPDATE increment, or any other signed change, under the lock; a result
     * below zero is reported as FLOW_CONTROL_ERROR with status 0, but the new value is kept.
     */
    public ErrorCodeAndMessage updateWindow(int window) {
        int currentWindow;
        synchronized (windowLock) {
            streamWindow += window;
            currentWindow = streamWindow;
        }

        if (currentWindow < 0) {
            // FLOW_CONTROL_ERROR
            return new ErrorCodeAndMessage(0, FrameUtil.FLOW_CONTROL_ERROR, JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1917, new Object[]{currentWindow, window}));
        }
        return ErrorCodeAndMessage.OK;
    }

    /**
     * Reports how much of the request could be taken right now without changing the window, using
     * a lock-free read.
     */
    public int tryTakeWindow(int window) {
        int currentWindow = streamWindow;
        if (currentWindow >= window) {
            return window;
        }
        return currentWindow;
    }

    /**
     * Takes the smaller of the request and the current window, and subtracts it under the lock.
     * Example: with a window of 1000 and a request for 4096, it returns 1000 and the window
     * becomes 0.
     */
    public int takeWindow(int window) {
        int takenWindow = 0;
        synchronized (windowLock) {
            if (streamWindow >= window) {
                takenWindow = window;
            } else {
                takenWindow = streamWindow;
            }
            streamWindow -= takenWindow;
        }
        return takenWindow;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Http2Priority getPriority() {
        return priority;
    }

    /**
     * Records the flag, and with an attached socket it also wakes readers; without a socket,
     * setHttp2Socket sends the end marker later.
     */
    public void endStream(boolean endStream) {
        this.endStream = endStream;
        if (http2Socket != null) {
            // an empty buffer signals that there is no more data to read
            http2Socket.onRead(Buffer.wrap(new byte[0]));
        }
    }

    public boolean isEndStream() {
        return endStream;
    }

    public void endHeaders(boolean endHeaders) {
        this.endHeaders = endHeaders;
    }

    public boolean isEndHeaders() {
        return endHeaders;
    }

    /**
     * Called when the server sends END_STREAM; if the client already ended its side, the stream is
     * closed now, otherwise the flag makes the client's END_STREAM close it in changeState.
     */
    public void changeStateByEndStream(Http2Context context) {
        if (state == State.HALF_CLOSED_REMOTE) {
            closeStream(context);
        } else {
            sendEndStream = true;
        }
    }

    //If an endpoint receives additional frames, other than WINDOW_UPDATE, PRIORITY, or RST_STREAM,
    // for a stream that is in this state, it MUST respond with a stream error of type STREAM_CLOSED.
    public Error changeState(Http2Frame frame, Http2Context context) {
        // The first switch rejects frames that are not allowed in the current state; the second
        // switch applies transitions. Only IDLE, HALF_CLOSED_REMOTE and the two closed states are
        // checked, so other states accept any frame.
        boolean hasEndStream = FrameUtil.hasEndStream(frame);

        switch (state) {
        case IDLE:
            if (!FrameUtil.isHeaders(frame) && !FrameUtil.isPriority(frame)) {
                //If an endpoint receives any frame other than HEADERS or PRIORITY on a stream in this state, it MUST respond with a connection error of type PROTOCOL_ERROR.
                return new Error(true, 1);
            }
            break;
        case HALF_CLOSED_REMOTE:
            if (!FrameUtil.isContinuation(frame) && !FrameUtil.isPriority(frame)
                    && !FrameUtil.isWindow(frame) && !FrameUtil.isReset(frame)) {
                // Stream error of type STREAM_CLOSED
                return new Error(false, 5);
            }
            break;
        case CLOSED_BY_END_STREAM:
            if (!FrameUtil.isPriority(frame) && !FrameUtil.isWindow(frame) && !FrameUtil.isReset(frame)) {
                // Connection error of type STREAM_CLOSED
                return new Error(true, 5);
            }
            break;
        case CLOSED_BY_RST_STREAM:
            if (!FrameUtil.isPriority(frame) && !FrameUtil.isWindow(frame) && !FrameUtil.isReset(frame)) {
                // Stream error of type STREAM_CLOSED
                return new Error(false, 5);
            }
        }

        switch (state) {
        case IDLE:
            if (FrameUtil.isHeaders(frame)) {
                // Opening a stream records it as the last opened id and counts it as concurrent,
                // even when END_STREAM moves it straight on to HALF_CLOSED_REMOTE.
                state = State.OPEN;
                context.setOpenedLastStreamId(streamId);
                context.incConcurrentStreamCount();
                if (hasEndStream) {
                    state = State.HALF_CLOSED_REMOTE;
                }
            }
            break;
        case OPEN:
            if (hasEndStream) {
                state = State.HALF_CLOSED_REMOTE;
                if (sendEndStream) {
                    state = State.CLOSED_BY_END_STREAM;
                }
            }
            // Checked after the END_STREAM handling, so a reset takes precedence over either
            // end-stream state.
            if (FrameUtil.isReset(frame)) {
                state = State.CLOSED_BY_RST_STREAM;
            }
            break;
        case HALF_CLOSED_REMOTE:
            if (FrameUtil.isReset(frame)) {
                state = State.CLOSED_BY_RST_STREAM;
            }
        }

        return Error.NO_ERROR;
    }

    /**
     * Synchronized and guarded by the closed flag, so concurrent or repeated calls clean up once:
     * the stream is removed from the context, both buffers are freed, and the socket is closed
     * quietly, which ends any blocked read on its input stream.
     */
    public synchronized void closeStream(Http2Context context) {
        if (closed) {
            return;
        }
        closed = true;
        context.removeStream(streamId);
        requestHeader = null;

        if (headersFrameBuffer != null) {
            headersFrameBuffer.free();
            headersFrameBuffer = null;
        }

        if (dataFrameBuffer != null) {
            dataFrameBuffer.free();
            dataFrameBuffer = null;
        }

        IOUtil.closeSilently(http2Socket);
    }

    public boolean isStateClosed() {
        return state == State.CLOSED_BY_END_STREAM || state == State.CLOSED_BY_RST_STREAM;
    }

    /**
     * Result of changeState; connectionError true means the whole connection fails, false means
     * only this stream does.
     */
    public static class Error {

        public static Error NO_ERROR = new Error(true, 0);
        private boolean connectionError;
        private int errorCode;

        public Error(boolean connection, int errorCode) {
            this.connectionError = connection;
            this.errorCode = errorCode;
        }

        public boolean isConnectionError() {
            return connectionError;
        }

        public int errorCode() {
            return errorCode;
        }
    }
}
