/*
 * Groups three singleton timeout handlers that the TCP content reader and listener swap onto a
 * socket according to the request phase. READ_HEADER and READ_BODY log at their own message levels
 * with the listener id and handler, then close the stream without a cause. IN_WORKER does nothing,
 * so a timeout while a worker processes the request leaves the connection open.
 */
package jeus.servlet.connection.tcp;

import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.ServletLoggers;
import jeus.servlet.connection.TimeoutHandler;
import jeus.servlet.connection.WebAdaptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.logging.JeusLogger;

public class TcpTimeoutHandler {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener.tcp");

    /**
     * Installed while a request header is read; a timeout closes the connection.
     */
    public static class READ_HEADER extends TimeoutHandler {
        private static READ_HEADER instance = new READ_HEADER();

        private READ_HEADER() {
        }

        public static TimeoutHandler getInstance() {
            return instance;
        }

        @Override
        public void runTimeout(NIOStreamHandler streamHandler, WebAdaptor webAdpator) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3368_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3368_LEVEL, JeusMessage_WebContainer2._3368, webAdpator.getId(), streamHandler.toString());
            }
            streamHandler.close(null);
        }
    }

    /**
     * Installed after the body state is reached, together with the post-data read timeout.
     */
    public static class READ_BODY extends TimeoutHandler {
        private static READ_BODY instance = new READ_BODY();

        private READ_BODY() {
        }

        public static TimeoutHandler getInstance() {
            return instance;
        }

        @Override
        public void runTimeout(NIOStreamHandler streamHandler, WebAdaptor webAdpator) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3369_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3369_LEVEL, JeusMessage_WebContainer2._3369, webAdpator.getId(), streamHandler.toString());
            }
            streamHandler.close(null);
        }
    }

    /**
     * Installed when a request is handed to a processor.
     */
    public static class IN_WORKER extends TimeoutHandler {
        private static IN_WORKER instance = new IN_WORKER();

        private IN_WORKER() {
        }

        public static TimeoutHandler getInstance() {
            return instance;
        }

        @Override
        public void runTimeout(NIOStreamHandler streamHandler, WebAdaptor webAdpator) {
        }
    }
}
