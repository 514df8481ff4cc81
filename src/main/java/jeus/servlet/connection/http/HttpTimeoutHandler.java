/*
 * Holds the timeout handlers that HttpListenerContentReader and others install on a socket
 * according to what the connection is waiting for. READ_HEADER and READ_BODY queue an error page
 * (408 and 500) on the system thread pool instead of writing on the calling thread. IN_WORKER does
 * nothing. HTTP2_ACK_WAIT sends an HTTP/2 GOAWAY and closes the connection. Each handler is an
 * eagerly created singleton with a private constructor, so getInstance always returns the same
 * object, and all of them share one logger.
 */
package jeus.servlet.connection.http;

import java.io.IOException;

import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.ServletLoggers;
import jeus.servlet.connection.TimeoutHandler;
import jeus.servlet.connection.WebAdaptor;
import jeus.servlet.connection.unified.http2.FrameUtil;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.pool.ManagedThreadPool;
import jeus.util.pool.ManagedThreadPoolFactory;

public class HttpTimeoutHandler {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener.http");

    /**
     * Installed while the request line, headers or trailers are being read.
     */
    public static class READ_HEADER extends TimeoutHandler {
        private static READ_HEADER instance = new READ_HEADER();

        private READ_HEADER() {
        }

        public static TimeoutHandler getInstance() {
            return instance;
        }

        @Override
        public void runTimeout(NIOStreamHandler streamHandler, WebAdaptor webAdaptor) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3368_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3368_LEVEL, JeusMessage_WebContainer2._3368,
                        webAdaptor.getId(), streamHandler.toString());
            }

            ManagedThreadPool threadPool = ManagedThreadPoolFactory.getSystemThreadPool();
            // The 408 page message includes the configured read timeout value.
            threadPool.submit(
                    new ErrorPageWriteTask(streamHandler,
                            408,
                            JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3334,
                                    new Object[]{Integer.valueOf(webAdaptor.getConnectionDescriptor().getReadTimeout())})));
        }
    }

    /**
     * Installed while the request body is being read.
     */
    public static class READ_BODY extends TimeoutHandler {
        private static READ_BODY instance = new READ_BODY();

        private READ_BODY() {
        }

        public static TimeoutHandler getInstance() {
            return instance;
        }

        @Override
        public void runTimeout(NIOStreamHandler streamHandler, WebAdaptor webAdaptor) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3369_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3369_LEVEL, JeusMessage_WebContainer2._3369,
                        webAdaptor.getId(), streamHandler.toString());
            }

            ManagedThreadPool threadPool = ManagedThreadPoolFactory.getSystemThreadPool();
            // The status is 500, not 408, and the message includes the configured POST data
            // timeout.
            threadPool.submit(
                    new ErrorPageWriteTask(streamHandler,
                            500,
                            JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3333,
                                    new Object[]{Integer.valueOf(webAdaptor.getConnectionDescriptor().getPostdataReadTimeout())})));
        }
    }

    public static class IN_WORKER extends TimeoutHandler {
        private static IN_WORKER instance = new IN_WORKER();

        private IN_WORKER() {
        }

        public static TimeoutHandler getInstance() {
            return instance;
        }

        /**
         * Does nothing when the timeout fires; the connection is left as it is.
         */
        @Override
        public void runTimeout(NIOStreamHandler streamHandler, WebAdaptor webAdaptor) {
        }
    }

    /**
     * Handles expiry of the wait for an HTTP/2 acknowledgement.
     */
    public static class HTTP2_ACK_WAIT extends TimeoutHandler {
        private static HTTP2_ACK_WAIT instance = new HTTP2_ACK_WAIT();

        private HTTP2_ACK_WAIT() {
        }

        public static TimeoutHandler getInstance() {
            return instance;
        }

        @Override
        public void runTimeout(NIOStreamHandler streamHandler, WebAdaptor webAdaptor) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3406_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3406_LEVEL, JeusMessage_WebContainer2._3406,
                        webAdaptor.getId(), streamHandler.toString());
            }

            // A failed write is ignored because the connection is closed right after either way.
            try {
                // GOAWAY on stream 0 with error code 4
                streamHandler.write(FrameUtil.makeGoAwayFrame(0, FrameUtil.SETTINGS_TIMEOUT));
            } catch (IOException e) {
            }

            streamHandler.close(null);
        }
    }
}
