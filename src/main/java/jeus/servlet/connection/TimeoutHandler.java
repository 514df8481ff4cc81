/*
 * Decides what happens when the selector reports a listener connection idle for too long. IDLE
 * logs the listener id and handler, then closes the handler with no cause; NO_TIMEOUT ignores the
 * event. Each variant is one shared instance from getInstance, so a socket can switch between them
 * without allocating.
 */
package jeus.servlet.connection;

import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.ServletLoggers;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.logging.JeusLogger;

public abstract class TimeoutHandler {

    protected static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener");

    public static class NO_TIMEOUT extends TimeoutHandler {
        private static TimeoutHandler.NO_TIMEOUT instance = new TimeoutHandler.NO_TIMEOUT();

        private NO_TIMEOUT() {
        }

        public static TimeoutHandler getInstance() {
            return instance;
        }

        @Override
        public void runTimeout(NIOStreamHandler streamHandler, WebAdaptor webAdaptor) {
            // do nothing
        }
    }

    public static class IDLE extends TimeoutHandler {
        private static TimeoutHandler.IDLE instance = new TimeoutHandler.IDLE();

        /**
         * Unlike NO_TIMEOUT's constructor, this one is protected, so IDLE can be subclassed.
         */
        protected IDLE() {
        }

        public static TimeoutHandler getInstance() {
            return instance;
        }

        @Override
        public void runTimeout(NIOStreamHandler streamHandler, WebAdaptor webAdpator) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3367_LEVEL)) {
    
                logger.log(JeusMessage_WebContainer2._3367_LEVEL, JeusMessage_WebContainer2._3367, webAdpator.getId(), streamHandler.toString());
            }
            streamHandler.close(null);
        }
    }

    public abstract void runTimeout(NIOStreamHandler streamHandler, WebAdaptor webAdaptor);
}
