/*
 * Drives the parsing of an HTTP request over repeated process() calls, in this order: request
 * line, headers, then either a Content-Length body or chunked data, with optional trailers at the
 * end. The state field records where to resume, and each sub-reader keeps its own partial state
 * between calls. Once the headers are complete, the HttpRequest is returned first; later calls
 * return body pieces. The reader resets to IDLE at the end of a request and after any failure, so
 * one instance can parse successive requests on a connection.
 */
package jeus.servlet.http;

import java.io.IOException;

import jeus.io.buffer.Buffer;
import jeus.io.handler.ParseResult;
import jeus.servlet.ServletLoggers;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class HttpRequestReader {
    public static final int HEADER_BUFFER_SIZE = 1024;

    public enum State {
        IDLE,
        REQUEST_LINE,
        HEADER,
        CHUNKED_BODY,
        FIRST_BODY,
        BODY,
        TRAILER,
    }

    private final static JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener");

    private final HttpParsingPolicy policy;
    private final RequestLineReader requestLineReader;
    private final HeaderReader headerReader;
    private ChunkedBodyReader chunkedBodyReader;
    private RequestLine requestLine;
    private HttpRequest request;
    private TrailerReader trailerReader;
    /**
     * Body bytes still expected from Content-Length, reduced by each processBody call.
     */
    private long remainingContent;
    /**
     * Set once the zero-size chunk has been seen, so that the trailer or the reset step runs.
     */
    private boolean chunkEnd;

    State state = State.IDLE;

    public HttpRequestReader(HttpParsingPolicy policy) {
        this.policy = policy;
        this.requestLineReader = new RequestLineReader(policy);
        this.headerReader = new HeaderReader(policy);
        this.chunkedBodyReader = new ChunkedBodyReader();
        this.trailerReader = new TrailerReader(policy);
    }

    public HttpParsingPolicy getHttpParsingPolicy() {
        return policy;
    }

    public ParseResult process(Buffer buffer) throws IOException {
        try {
            if (state == State.IDLE) {
                state = State.REQUEST_LINE;
            }

            if (state == State.REQUEST_LINE) {
                jeus.servlet.util.ParseResult result = requestLineReader.process(buffer);
                if (result.getResult() == jeus.servlet.util.ParseResult.Result.UNDERFLOW) {
                    return ParseResult.underflow(result.getValue());
                } else {
                    requestLine = (RequestLine) result.getMessage();
                    state = State.HEADER;
                }
            }

            if (state == State.HEADER) {
                jeus.servlet.util.ParseResult result = headerReader.process(buffer);
                if (result.getResult() == jeus.servlet.util.ParseResult.Result.UNDERFLOW) {
                    return ParseResult.underflow(result.getValue());
                } else {
                    request = new HttpRequest(requestLine, (CaseInsensitiveHeaderNameMap) result.getMessage());
                    long contentLength = request.getContentLength();
                    WebProperties properties = PropertyUtil.getContextPropertiesFromCurrentThread();
                    // A request that sends both Transfer-Encoding and a positive Content-Length is
                    // rejected with status 400 unless the context property allows it.
                    if (request.hasTransferEncodingHeader() && contentLength > 0 &&
                            !properties.ALLOW_CONTENT_LENGTH_AND_TRANSFER_ENCODING_SIMULTANEOUSLY.value) {
                        throw new HttpRequestReaderException(
                                JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1054),
                                400);
                    }

                    // For a chunked request, the request is returned alone, and chunks are read on
                    // later calls.
                    if (request.isChunked()) {
                        state = State.CHUNKED_BODY;
                        return ParseResult.done(request);
                    } else if (contentLength <= 0) {
                        try {
                            return ParseResult.done(request);
                        } finally {
                            reset();
                        }
                    }

                    long maxPostSize = policy.maxPostSize();
                    // A maxPostSize of -1 turns the limit off; a body of 2048 bytes against a
                    // limit of 1024 fails with status 413.
                    if (maxPostSize > -1 && contentLength > maxPostSize) {
                        throw new HttpRequestReaderException(
                                JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3809,
                                        new Object[]{Long.valueOf(contentLength), Long.valueOf(maxPostSize)}),
                                413);
                    }

                    remainingContent = contentLength;
                    state = State.FIRST_BODY;

                    // With Expect: 100-continue, the request is returned before any body is read,
                    // and the body is read in FIRST_BODY on a later call.
                    if (request.isExpect100Continue()) {
                        return ParseResult.done(request);
                    }
                }
            }

            // Body bytes already available are attached to the request itself, and the request is
            // returned; after this, BODY returns bare HttpBody pieces.
            if (state == State.FIRST_BODY) {
                jeus.servlet.util.ParseResult result = processBody(buffer);
                HttpBody body = (HttpBody) result.getMessage();
                request.appendBodyBuffer(body.getBuffer());
                state = State.BODY;

                if (remainingContent <= 0) {
                    try {
                        return ParseResult.done(request);
                    } finally {
                        reset();
                    }
                } else {
                    return ParseResult.done(request);
                }
            }

            if (state == State.CHUNKED_BODY) {
                jeus.servlet.util.ParseResult result = processChunk(buffer, request);
                if (result.getResult() == jeus.servlet.util.ParseResult.Result.UNDERFLOW) {
                    return ParseResult.underflow(result.getValue());
                } else {
                    // After the last chunk, a Trailer header sends parsing to TRAILER; without one
                    // the reader resets, while the last chunk data is still returned below.
                    if (chunkEnd) {
                        if (request.getHeader("Trailer") != null) {
                            state = State.TRAILER;
                        } else {
                            reset();
                        }
                    }

                    return ParseResult.done(result.getMessage());
                }
            }

            if (state == State.TRAILER) {
                jeus.servlet.util.ParseResult result = trailerReader.process(buffer);
                if (result.getResult() == jeus.servlet.util.ParseResult.Result.UNDERFLOW) {
                    return ParseResult.underflow(result.getValue());
                } else {
                    reset();
                    return ParseResult.done(result.getMessage());
                }
            }

            if (state == State.BODY) {
                jeus.servlet.util.ParseResult result = processBody(buffer);
                if (remainingContent <= 0) {
                    try {
                        return ParseResult.done(result.getMessage());
                    } finally {
                        reset();
                    }
                } else {
                    return ParseResult.done(result.getMessage());
                }
            }
        } catch (HttpRequestReaderException e) {
            reset();
            throw e;
        } catch (Exception e) {
            reset();
            throw new IOException(e);
        }
        return ParseResult.done(null);
    }

    private jeus.servlet.util.ParseResult processBody(Buffer buffer) {
        // The cast is safe because the minimum cannot exceed buffer.remaining(). With 100 bytes
        // expected and 60 available, 60 are taken and 40 stay pending; with 10 expected and 60
        // available, 50 bytes stay in the buffer.
        int remain = (int) Math.min(buffer.remaining(), remainingContent);
        Buffer newBuffer = buffer.slice(buffer.position(), buffer.position() + remain);
        buffer.position(buffer.position() + remain);

        remainingContent -= remain;

        return jeus.servlet.util.ParseResult.ok(new HttpBody(newBuffer));
    }

    /**
     * Reads as many chunks as the buffer holds and joins their data into one HttpChunk. Underflow
     * is reported only when no data was gathered, and a zero-size chunk is returned by itself only
     * when it arrives first.
     */
    private jeus.servlet.util.ParseResult processChunk(Buffer buffer, HttpRequest request) {
        Buffer chunkBuffer = null;

        boolean noMoreChunk = false;
        while (buffer.hasRemaining() && !noMoreChunk) {
            jeus.servlet.util.ParseResult result = chunkedBodyReader.process(buffer, request);
            if (result.getResult() == jeus.servlet.util.ParseResult.Result.UNDERFLOW) {
                noMoreChunk = true;
                if (chunkBuffer == null) {
                    return jeus.servlet.util.ParseResult.underflow(result.getValue());
                }
            } else {
                HttpChunk chunk = (HttpChunk) result.getMessage();
                if (chunk.size() == 0) { // last chunk
                    noMoreChunk = true;
                    chunkEnd = true;
                    if (chunkBuffer == null) {
                        return jeus.servlet.util.ParseResult.ok(chunk);
                    }
                } else {
                    if (chunkBuffer == null) {
                        chunkBuffer = chunk.getBuffer();
                    } else {
                        chunkBuffer = chunkBuffer.append(chunk.getBuffer());
                    }
                }
            }
        }

        return jeus.servlet.util.ParseResult.ok(new HttpChunk(chunkBuffer));
    }

    /**
     * Resets the request line, header and chunk readers along with this reader's own fields.
     */
    protected void reset() {
        state = State.IDLE;
        remainingContent = 0;
        chunkEnd = false;
        request = null;
        requestLine = null;
        requestLineReader.reset();
        headerReader.reset();
        chunkedBodyReader.reset();
    }

    public State getState() {
        return state;
    }
}
