/*
 * Turns bytes read from an HTTP listener connection into messages for dispatch. If the socket has
 * an upgrade handler, every call goes to that handler. Otherwise the first data is checked once
 * for the HTTP/2 client preface, and a match switches the connection to an Http2MessageReader for
 * the rest of its life. All other traffic is parsed as HTTP/1.1, and the parse state sets the
 * socket's idle timeout and timeout handler. Expect: 100-continue and h2c upgrades are handled
 * here, and parse failures become error pages written on the system thread pool. Each call flips
 * the buffer for reading and compacts it afterwards, so unread bytes stay for the next call.
 */
package jeus.servlet.connection.http;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import jeus.io.buffer.Buffer;
import jeus.io.handler.ParseResult;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.ServletLoggers;
import jeus.servlet.connection.JeusListener;
import jeus.servlet.connection.ListenerContentReader;
import jeus.servlet.connection.UpgradeHandler;
import jeus.servlet.connection.unified.http2.Http2MessageReader;
import jeus.servlet.connection.unified.http2.Http2Settings;
import jeus.servlet.connection.unified.http2.Http2WriteProcessor;
import jeus.servlet.engine.ErrorCodeAndMessage;
import jeus.servlet.engine.descriptor.HttpConnectionDescriptor;
import jeus.servlet.http.HttpParsingPolicy;
import jeus.servlet.http.HttpRequest;
import jeus.servlet.http.HttpRequestReader;
import jeus.servlet.http.HttpRequestReaderException;
import jeus.servlet.http.util.HeaderUtil;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.logging.JeusLogger;
import jeus.util.pool.ManagedThreadPool;
import jeus.util.pool.ManagedThreadPoolFactory;

public class HttpListenerContentReader extends ListenerContentReader {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener.http");
    private static final boolean DUMP_PACKETS = Boolean.getBoolean("jeus.servlet.http.dumpBody");

    private final HttpListenerSocket socket;
    private final HttpConnectionDescriptor connectionDescriptor;
    private final Http2Settings serverSettings;
    private final Http2WriteProcessor http2WriteProcessor;

    /**
     * Sets its checked flag after the first conclusive result, so preface detection runs only
     * until one is reached.
     */
    private Http2Checker http2Checker;
    /**
     * Non-null once the connection has switched to HTTP/2, either by preface or by h2c upgrade;
     * from then on every call goes to it.
     */
    private Http2MessageReader http2MessageReader;
    private HttpRequestReader requestReader;

    public HttpListenerContentReader(NIOStreamHandler streamHandler, JeusListener jeusListener) {
        super(streamHandler, jeusListener);
        this.socket = (HttpListenerSocket) streamHandler.getSocket();
        this.connectionDescriptor = (HttpConnectionDescriptor) jeusListener.getConnectionDescriptor();
        this.serverSettings = ((HttpListener) jeusListener).getHttp2Settings();
        this.http2WriteProcessor = ((HttpListener) jeusListener).getHttp2WriteProcessor();
        this.http2Checker = new Http2Checker();

        // Limits from the connection descriptor bound what the HTTP/1.1 reader will accept for
        // headers, query string and POST body.
        HttpParsingPolicy policy = new HttpParsingPolicy.Builder()
                .maxHeaderCount(connectionDescriptor.getMaxHeaderCount())
                .maxHeaderSize(connectionDescriptor.getMaxHeaderSize())
                .maxQueryStringSize(connectionDescriptor.getMaxQueryStringSize())
                .maxPostSize(connectionDescriptor.getMaxPostSize())
                .build();

        this.requestReader = new HttpRequestReader(policy);
    }

    @Override
    public boolean hasOwnBuffer() {
        return false;
    }

    @Override
    public Object parseMessage(Buffer readBuffer) throws Throwable {
        if (logger.isLoggable(JeusMessage_WebContainer0._1601_LEVEL)) {
            logger.log(JeusMessage_WebContainer0._1601_LEVEL, JeusMessage_WebContainer0._1601, streamHandler);
        }

        // An installed upgrade handler takes over all buffer handling, including flip and compact.
        UpgradeHandler upgradeHandler = socket.getUpgradeHandler();
        if (upgradeHandler != null) {
            ParseResult result = upgradeHandler.process(readBuffer);
            // A position above zero after the handler returns means bytes are still in the buffer,
            // so the selector is told to deliver another read for them.
            if (readBuffer.position() > 0) {
                if (result == null || result.getMessage() != null) {
                    streamHandler.notifySelectorAboutPendingRead();
                }
            }

            return result;
        }

        if (!http2Checker.isChecked()) {
            try {
                // The mark is set at the start of the readable data so reset() can rewind to it if
                // the preface check must be undone.
                readBuffer.flip();
                readBuffer.mark();
                ParseResult result = http2Checker.process(readBuffer);
                // For example, with only two bytes available the checker reports underflow(1), and
                // those two bytes are kept for the next read.
                if (result.getResult() == ParseResult.Result.UNDERFLOW) {
                    readBuffer.reset(); // keep the partial preface for the next read
                    return result;
                }

                Http2Checker.Result checkResult = (Http2Checker.Result) result.getMessage();
                // On HTTP2 the preface bytes stay consumed, so the HTTP/2 reader starts right
                // after them.
                if (checkResult == Http2Checker.Result.HTTP2) {
                    this.http2MessageReader = new Http2MessageReader(serverSettings, streamHandler, socket, http2WriteProcessor);
                } else if (checkResult != Http2Checker.Result.ERROR) {
                    readBuffer.reset(); // move to mark position
                }

            } finally {
                // Runs on every path, including underflow, so kept bytes are moved to the buffer
                // start for the next read.
                readBuffer.compact();
            }
        }

        if (http2MessageReader != null) {
            // The buffer is passed in the state compact leaves it, not flipped.
            return http2MessageReader.process(readBuffer);
        }

        try {
            readBuffer.flip();

            ParseResult result = requestReader.process(readBuffer);
            // The reader's state after this call sets which timeout and timeout handler guard the
            // next wait. Header phases get the read timeout with READ_HEADER (408), and body
            // phases get the POST data timeout with READ_BODY (500).
            HttpRequestReader.State state = requestReader.getState();
            if (state == HttpRequestReader.State.IDLE) {
                socket.eof();
            } else if (state == HttpRequestReader.State.REQUEST_LINE ||
                    state == HttpRequestReader.State.HEADER) {
                socket.setIdleTimeout(connectionDescriptor.getReadTimeout());
                socket.setTimeoutHandler(HttpTimeoutHandler.READ_HEADER.getInstance());
            } else if (state == HttpRequestReader.State.BODY ||
                    state == HttpRequestReader.State.FIRST_BODY ||
                    state == HttpRequestReader.State.CHUNKED_BODY) {
                /* Setting 500 Internal Server Error for body read timeout */
                socket.setIdleTimeout(connectionDescriptor.getPostdataReadTimeout());
                socket.setTimeoutHandler(HttpTimeoutHandler.READ_BODY.getInstance());
            } else if (state == HttpRequestReader.State.TRAILER) {
                socket.setIdleTimeout(connectionDescriptor.getReadTimeout());
                socket.setTimeoutHandler(HttpTimeoutHandler.READ_HEADER.getInstance());
                socket.eof();
            }

            // Underflow returns only after the timeouts above are set, so a stalled client is
            // timed out under the right handler.
            if (result.getResult() == ParseResult.Result.UNDERFLOW) {
                return result;
            }

            Object message = result.getMessage();
            if (message instanceof HttpRequest) {
                HttpRequest httpRequest = (HttpRequest) message;
                // 100 Continue is sent at most once per request, and not at all when the request
                // asks for an h2c upgrade.
                if (!socket.isSend100Continue() && httpRequest.isExpect100Continue()) {
                    // A request that qualifies for h2c upgrade gets no 100 Continue.
                    if (!upgradeHeaderCheck(httpRequest)) {
                        // write response "HTTP/1.1 100 Continue"
                        streamHandler.write(jeusListener.getWebContainerManager().get100ContinueByteArray());
                        if (logger.isLoggable(JeusMessage_WebContainer0._1621_LEVEL)) {
                            logger.log(JeusMessage_WebContainer0._1621_LEVEL, JeusMessage_WebContainer0._1621,
                                    Integer.valueOf(httpRequest.hashCode()));
                        }

                        // Recording this stops a later pass over the same request from sending a
                        // second 100 Continue.
                        socket.setSend100Continue();
                        /*
                         * If body is chunked, "readBuffer" can contain the first chunk body.
                         * So, return doneAndBusy result so that it is handled later (handler thread)
                         */
                        if (httpRequest.isChunked()) {
                            return ParseResult.doneAndBusy(message);
                        }

                        // For a non-chunked body no message is handed on from this call.
                        return null;
                    }
                }

                if (httpRequest.getBodyBuffer() != null) {
                    // The socket gets the request's body buffer so body bytes can be read through
                    // it later.
                    socket.setBodyBuffer(httpRequest.getBodyBuffer());
                }


                // An h2c upgrade happens only when HTTP/2 settings are configured and the headers
                // pass upgradeHeaderCheck, and only once the whole body is read (RFC 7540 3.2: frames
                // follow it); a request whose body is still coming is served as HTTP/1.1.
                if (serverSettings != null && upgradeHeaderCheck(httpRequest)
                        && requestReader.getState() == HttpRequestReader.State.IDLE) {
                    // A new HTTP/2 reader is created before the settings header is parsed, because
                    // it is the reader that parses that header.
                    this.http2MessageReader = new Http2MessageReader(serverSettings, streamHandler, socket, http2WriteProcessor);

                    ErrorCodeAndMessage errorCodeAndMessage =
                            http2MessageReader.parseHttp2SettingsHeader(httpRequest.getHeader("HTTP2-Settings"));
                    // A positive code means the HTTP2-Settings header was rejected. An error page
                    // is queued, and the upgrade is not started.
                    if (errorCodeAndMessage.getCode() > 0) {
                        ManagedThreadPool threadPool =
                                ManagedThreadPoolFactory.getSystemThreadPool();
                        threadPool.submit(
                                new ErrorPageWriteTask(streamHandler, errorCodeAndMessage.getCode(), errorCodeAndMessage.getMessage()));
                        // Clearing the reader keeps the connection on HTTP/1.1 for later reads.
                        this.http2MessageReader = null;
                        return null;
                    }

                    // The upgrade request goes to the HTTP/2 reader, and null is returned so it is
                    // not also dispatched as an HTTP/1.1 message.
                    http2MessageReader.startWithUpradeRequest(httpRequest);

                    return null;
                }
            }

            // Non-HTTP requests and requests that are not upgraded are handed on as a completed,
            // busy result.
            return ParseResult.doneAndBusy(message);
        } catch (HttpRequestReaderException e) {
            // A reader exception carries its own status code for the error page; any other
            // exception gives 500. Both paths return null, so nothing is dispatched.
            ManagedThreadPool threadPool =
                    ManagedThreadPoolFactory.getSystemThreadPool();
            threadPool.submit(
                    new ErrorPageWriteTask(streamHandler, e.getErrorCode(), e.getMessage()));
            return null;
        } catch (Exception e) {
            ManagedThreadPool threadPool =
                    ManagedThreadPoolFactory.getSystemThreadPool();
            threadPool.submit(
                    new ErrorPageWriteTask(streamHandler, 500, e.getMessage()));
            return null;
        } finally {
            // Runs on every path, so bytes the reader left unread are kept at the buffer start.
            readBuffer.compact();
        }
    }

    /**
     * Returns true only when the Connection values include both "upgrade" and "http2-settings",
     * Upgrade starts with "h2c", and there is exactly one HTTP2-Settings header. For example, two
     * HTTP2-Settings headers give false.
     */
    private boolean upgradeHeaderCheck(HttpRequest httpRequest) throws IOException {
        Set<String> connectionValues = HeaderUtil.getHeaderValueSet(httpRequest.getHeaderList("Connection"), true);
        if (connectionValues.contains("upgrade") && connectionValues.contains("http2-settings")) {
            String upgrade = httpRequest.getHeader("Upgrade");
            // A prefix match, so any Upgrade value beginning with "h2c" passes.
            if (upgrade != null && upgrade.startsWith("h2c")) {
                List<String> headers = httpRequest.getHeaderList("HTTP2-Settings");
                if (headers.size() == 1) {
                    if (logger.isLoggable(JeusMessage_WebContainer0._1900_LEVEL)) {
                        logger.log(JeusMessage_WebContainer0._1900_LEVEL, JeusMessage_WebContainer0._1900,
                                Integer.valueOf(socket.hashCode()));
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Detects the HTTP/2 client preface in two stages. The first three bytes are compared with
     * "PRI" so an HTTP/1.1 request is recognised without waiting for the full preface; only then
     * are the remaining preface bytes compared.
     */
    private static class Http2Checker {
        enum Result {
            HTTP2, HTTP1, ERROR
        }

        private final byte[] pri = "PRI".getBytes();
        /**
         * Holds the bytes read so far, sized to the full client preface so it can be compared
         * whole with Arrays.equals.
         */
        private byte[] preface = new byte[Http2MessageReader.HTTP2_CLIENT_PRI.length];
        private boolean checked;

        public ParseResult process(Buffer buffer) {
            int remaining = buffer.remaining();
            if (remaining < pri.length) {
                // Asks for the missing count; for example, with one byte available it returns
                // underflow(2).
                return ParseResult.underflow(pri.length - remaining);
            }

            // get() advances the buffer position, so on underflow the caller must reset to the
            // mark to re-read these bytes.
            buffer.get(preface, 0, pri.length);
            if (!arrayEquals(preface, pri, pri.length)) {
                checked = true;
                return ParseResult.done(Result.HTTP1);
            }

            // remaining was taken before the three bytes were read, so it is compared with the
            // full preface length and the shortfall is reported against the whole preface.
            if (remaining < preface.length) {
                return ParseResult.underflow(preface.length - remaining);
            }

            // The rest of the preface is read into the array after the three bytes already there.
            buffer.get(preface, pri.length, preface.length - pri.length);
            if (!Arrays.equals(preface, Http2MessageReader.HTTP2_CLIENT_PRI)) {
                checked = true;
                return ParseResult.done(Result.ERROR);
            }

            checked = true;
            return ParseResult.done(Result.HTTP2);
        }

        public boolean isChecked() {
            return checked;
        }

        /**
         * Compares only the first length bytes; both arrays must be at least that long.
         */
        private boolean arrayEquals(byte[] a, byte b[], int length) {
            for (int i = 0; i < length; i++) {
                if (a[i] != b[i]) {
                    return false;
                }
            }

            return true;
        }
    }
}
