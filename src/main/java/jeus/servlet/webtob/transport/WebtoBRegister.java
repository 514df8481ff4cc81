/*
 * Runs the registration exchange on a freshly connected socket. regist gives the connection a
 * sequential id and builds a stream handler whose receiver waits for the reply. It registers that
 * handler with the selector, then writes a WJPV2 registration carrying the server name, routing id
 * and name, push type and id. A Registration reply unregisters the handler and passes the
 * RegisteredConnectionHandler a WJPV2 built from the reply plus config values. Any other message
 * closes the stream, and receive exceptions go to handler.failed.
 */
package jeus.servlet.webtob.transport;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import jeus.io.Selector;
import jeus.io.buffer.Buffer;
import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamContentReader;
import jeus.io.handler.StreamContentReceiver;
import jeus.io.handler.StreamContentWriter;
import jeus.io.handler.StreamHandler;
import jeus.io.handler.TimeoutAction;
import jeus.io.helper.IOComponentCreator;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.connection.webtob.RegisteredConnectionHandler;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.logger.message.JeusMessage_WebContainer5;
import jeus.servlet.webtob.v2.WJPV2;
import jeus.servlet.webtob.v2.WJPV2Message;
import jeus.servlet.webtob.v2.WJPV2Registration;
import jeus.util.io.IOUtil;
import jeus.util.logging.JeusLogger;

/**
 *
 * WebtoBRegister to register After connecting from the WebServer
 *
 * @see RegisteredConnectionHandler
 */
public class WebtoBRegister {
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger(WebtoBRegister.class);
    private final Selector selector;
    private final IOComponentCreator creator;
    private final WebtoBTransportConfig config;
    /**
     * Ids start at 0 and rise by one per regist call. getAndIncrement is atomic, so concurrent
     * calls get distinct ids.
     */
    private final AtomicInteger webtobConnectionIdGenerator = new AtomicInteger(0);

    public WebtoBRegister(Selector selector, IOComponentCreator creator, WebtoBTransportConfig config) {
        this.selector = selector;
        this.creator = creator;
        this.config = config;
    }

    public void regist(Socket socket, final long timeout, final RegisteredConnectionHandler handler) {
        try {
            // The id is taken before anything can fail, so attempts that later throw still use up
            // an id.
            final int connectionId = webtobConnectionIdGenerator.getAndIncrement();
            NIOStreamHandler registration = creator.createStreamHandler(
                socket,
                new RegistrationContentReceiver(handler, connectionId),
                new RegistrationContentHandlerCreator());
            // Registration with the selector comes before the write, so reading is already set up
            // by the time the peer can answer.
            registration.registerTo(selector);

            WJPV2Registration.Builder builder = new WJPV2Registration.Builder(config.getServerName(), config.getRoutingId(), config.getRoutingName());
            builder.pushType(config.getPushType());
            builder.connectionId(connectionId);
            WJPV2Registration wjpRegistration = builder.build();
            // The timeout bounds only this write; waiting for the reply is not limited by it.
            registration.write(new ByteBuffer[] {wjpRegistration.getAsByteBuffer()}, timeout);
        } catch (IOException e) {
            if (logger.isLoggable(JeusMessage_WebContainer5._5704_LEVEL)) {
                logger.log(JeusMessage_WebContainer5._5704_LEVEL, JeusMessage_WebContainer5._5704, socket, e);
            }
            // On this path the socket is closed and the RegisteredConnectionHandler is not called.
            IOUtil.closeSilently(socket);
        }
    }

    public WebtoBTransportConfig getWebtobTransportConfig() {
        return config;
    }

    private class RegistrationContentReceiver implements StreamContentReceiver {
        private final RegisteredConnectionHandler handler;
        private final int connectionId;

        public RegistrationContentReceiver(RegisteredConnectionHandler handler, int connectionId) {
            this.handler = handler;
            this.connectionId = connectionId;
        }

        /**
         * Registration replies are handled one at a time for this connection.
         */
        public boolean requireSequentialProcess() {
            return true;
        }

        public void receiveContent(Object obj, StreamHandler reader, byte[] contentLengthDelimiter) {
            if (obj instanceof WJPV2Message.Registration) {
                WJPV2Message.Registration reply = (WJPV2Message.Registration) obj;
                // The registration handler is unregistered before the socket is handed on, so it
                // stops reading from that connection.
                reader.unregister();
                if (logger.isLoggable(JeusMessage_WebContainer2._3383_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3383_LEVEL, JeusMessage_WebContainer2._3383, reader.getSocket());
                }
                if (handler != null) {
                    // The reply attribute keyed 5 is read as an Integer and wrapped as the
                    // WJPV2Reply. Id, push type, routing id and server name then come from this
                    // connection and the config. If the handler is null, the reply is consumed and
                    // nobody is told.
                    final WJPV2.WJPV2Reply wjpv2Reply = new WJPV2.WJPV2Reply((Integer) reply.getAttribute((byte) 5).value());
                    final WJPV2 wjp = new WJPV2(wjpv2Reply);
                    wjp.connectionId(connectionId);
                    wjp.pushType(config.getPushType());
                    wjp.setRoutingId(config.getRoutingId());
                    wjp.setServerName(config.getServerName());

                    handler.completed((NIOStreamHandler) reader, wjp);
                }
            } else {
                // Any message other than a Registration ends the exchange by closing the stream
                // with an IOException.
                reader.close(new IOException());
            }
        }

        @Override
        public void receiveException(Exception reason, StreamHandler streamHandler) {
            if (logger.isLoggable(JeusMessage_WebContainer5._5704_LEVEL)) {
                logger.log(JeusMessage_WebContainer5._5704_LEVEL, JeusMessage_WebContainer5._5704, streamHandler.getSocket(), reason);
            }
            // Without a handler the failure is only logged.
            if (handler != null) {
                handler.failed(reason);
            }
        }
    }

    /**
     * Pairs the WJP reader with heap-allocated buffers. The writer and timeout action are returned
     * as null.
     */
    private static class RegistrationContentHandlerCreator implements StreamContentHandlerCreator {
        public StreamContentReader createContentReader(StreamHandler streamHandler, int selectorId) throws IOException {
            return new WebtoBStreamContentReader();
        }

        public StreamContentWriter createContentWriter(StreamHandler streamHandler, int selectorId) {
            return null;
        }

        public ByteBuffer createByteBuffer(int size) {
            return ByteBuffer.allocate(size);
        }

        public Buffer createBuffer(int size) {
            return Buffer.allocate(size);
        }

        public TimeoutAction createTimeoutAction() {
            return null;
        }
    }
}
