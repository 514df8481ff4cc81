/*
 * Incrementally parses a TCP request from buffers: a header of configured length, then a body
 * whose length the header declares. Each process call returns either underflow, with how many more
 * bytes are needed, or done, with the finished TcpRequest; reset then returns the reader to IDLE.
 * The state, header bytes, request under construction and remaining body count persist between
 * calls, so one stream's bytes must be fed in order. Any exception, including an oversized body,
 * is rethrown as IOException.
 */
package jeus.servlet.tcp;

import java.io.IOException;

import jeus.io.buffer.Buffer;
import jeus.io.handler.ParseResult;
import jeus.servlet.http.RequestLine;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.message.JeusMessageBundles;

public class TcpRequestReader {
    private TCPDispatcherConfigWrapper configWrapper;

    /**
     * State definitions.
     */
    public enum State {
        /**
         * BODY_COMPLETE is the state set while body bytes remain to be collected.
         */
        IDLE, HEADER, BODY_COMPLETE
    }

    State state = State.IDLE;
    private final TcpParsingPolicy policy;
    private byte[] headerBuffer;
    private TcpRequest tcpRequest;
    /**
     * Body bytes still expected. It is a long so bodies beyond int range can be tracked.
     */
    private long remainingContent;

    /**
     * Creates a new reader using the dispatcher config and the policy.
     * @param configWrapper Dispatcher config.
     * @param policy Parsing policy.
     */
    public TcpRequestReader(TCPDispatcherConfigWrapper configWrapper, TcpParsingPolicy policy) {
        this.configWrapper = configWrapper;
        this.policy = policy;
    }

    public ParseResult process(Buffer buffer) throws IOException {
        try {
            if (state == State.IDLE) {
                state = State.HEADER;
            }
            if (state == State.HEADER) {
                int headerLength = configWrapper.getHeaderLength();
                // Underflow reports the missing count: a header length of 64 with 20 bytes
                // available asks for 44 more. Nothing is consumed, so the same bytes must be
                // offered again.
                if (buffer.remaining() < headerLength)
                    return ParseResult.underflow(headerLength - buffer.remaining());

                headerBuffer = new byte[headerLength];
                buffer.get(headerBuffer);

                String contextPath = configWrapper.getContextPath(headerBuffer);
                String servletPath = configWrapper.getServletPath(headerBuffer);
                if (servletPath != null && !servletPath.startsWith("/")) servletPath = "/" + servletPath;
                String pathInfo = configWrapper.getPathInfo(headerBuffer);

                // Null servlet path or path info contribute nothing, so "/app", "svc" and null
                // give "/app/svc".
                String requestURI = contextPath + (servletPath != null ? servletPath : "") + (pathInfo != null ? pathInfo : "");
                RequestLine requestLine = new RequestLine(TCPServletRequest.TCP_SERVLET_METHOD, requestURI, TCPServletRequest.TCP_SERVLET_PROTOCOL);

                tcpRequest = new TcpRequest(requestLine, headerBuffer);

                long contentLength = -1;
                // The wrapper flag selects the long getter for bodies beyond int range.
                if(configWrapper.useBodyLengthLong())
                    contentLength = configWrapper.getBodyLengthLong(headerBuffer);
                else
                    contentLength = configWrapper.getBodyLength(headerBuffer);
                if (contentLength > 0) {
                    long maxPostSize = policy.maxPostSize();
                    // Any negative maxPostSize disables the limit. With a limit of 1024, a
                    // 2048-byte body is rejected before any body byte is read.
                    if (maxPostSize > -1 && contentLength > maxPostSize) {
                        throw new TcpRequestReaderException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1718,
                                new Object[]{contentLength, maxPostSize}));
                    }
                }
                tcpRequest.setContentLength(contentLength);
                // With no body the request is complete right after the header. The finally resets
                // the reader once the result already holds the request.
                if (contentLength <= 0) {
                    try {
                        return ParseResult.done(tcpRequest);
                    } finally {
                        reset();
                    }
                } else {
                    remainingContent = contentLength;
                    state = State.BODY_COMPLETE;
                }
            }
            if (state == State.BODY_COMPLETE) {
                // Reached in the same call right after the header when body bytes follow, or on
                // later calls.
                jeus.servlet.util.ParseResult result = processBody(buffer);
                if (result.getResult() == jeus.servlet.util.ParseResult.Result.UNDERFLOW) {
                    // underflow(0) from processBody means this buffer had no body bytes.
                    return ParseResult.underflow(result.getValue());
                } else {
                    TcpBody body = (TcpBody) result.getMessage();
                    tcpRequest.appendBodyBuffer(body.getBuffer());
                    if (remainingContent <= 0) {
                        try {
                            return ParseResult.done(tcpRequest);
                        } finally {
                            reset();
                        }
                    } else {
                        // Each slice is appended as it arrives, and the remaining count, capped at
                        // Integer.MAX_VALUE, is what the caller should supply next.
                        return ParseResult.underflow(remainingContent > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) remainingContent);
                    }
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        return ParseResult.done(null);
    }

    private jeus.servlet.util.ParseResult processBody(Buffer buffer) {
        // Takes at most the bytes this request still needs and leaves any following bytes in the
        // buffer. With 100 bytes available and 30 remaining, it slices 30 and advances the
        // position by 30.
        long remain = Math.min(buffer.remaining(), remainingContent);
        if (remain > 0) {
            int r = remain > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) remain;
            Buffer newBuffer = buffer.slice(buffer.position(), buffer.position() + r);
            buffer.position(buffer.position() + r);
            remainingContent -= r;
            return jeus.servlet.util.ParseResult.ok(new TcpBody(newBuffer));
        } else return jeus.servlet.util.ParseResult.underflow(0);
    }

    /**
     * Reset internal members.
     */
    protected void reset() {
        state = State.IDLE;
        remainingContent = 0L;
        tcpRequest = null;
        headerBuffer = null;
    }

    /**
     * Returns the current state.
     */
    public State getState() {
        return state;
    }
}
