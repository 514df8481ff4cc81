/*
 * Parses incoming bytes into TcpRequest objects for a TCP listener and adjusts the socket's idle
 * timeout and timeout handler to match the reader's parsing state. The constructor builds a
 * TcpRequestReader from the listener's dispatcher config and the size limits in the connection
 * descriptor. parseMessage flips the shared read buffer, lets the request reader consume it, and
 * returns either an underflow result or a completed message whose body is appended to the socket's
 * input stream. The buffer is always compacted afterwards so that unread bytes carry over to the
 * next call.
 */
package jeus.servlet.connection.tcp;

import jeus.io.buffer.Buffer;
import jeus.io.handler.ParseResult;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.ServletLoggers;
import jeus.servlet.connection.JeusListener;
import jeus.servlet.connection.ListenerContentReader;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.io.ListenerInputStream;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.tcp.TCPDispatcherConfigWrapper;
import jeus.servlet.tcp.TcpParsingPolicy;
import jeus.servlet.tcp.TcpRequest;
import jeus.servlet.tcp.TcpRequestReader;
import jeus.util.logging.JeusLogger;

public class TcpListenerContentReader extends ListenerContentReader {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener.tcp");

    private TCPDispatcherConfigWrapper configWrapper;
    private final TcpListenerSocket socket;
    private final ConnectionDescriptor connectionDescriptor;
    private TcpRequestReader requestReader;

    public TcpListenerContentReader(NIOStreamHandler streamHandler, JeusListener jeusListener) {
        super(streamHandler, jeusListener);
        // Requires that the stream handler's socket be a TcpListenerSocket.
        this.socket = (TcpListenerSocket)streamHandler.getSocket();
        this.connectionDescriptor = jeusListener.getConnectionDescriptor();
        // The wrapper is read once here, so TcpListener.init must already have run or the request
        // reader receives null.
        this.configWrapper = ((TcpListener) jeusListener).getTCPDispatcherConfigWrapper();
        // Header count, header size, query string size and post size limits all come from the
        // connection descriptor.
        TcpParsingPolicy parsingPolicy = new TcpParsingPolicy.Builder()
                .maxHeaderCount(connectionDescriptor.getMaxHeaderCount())
                .maxHeaderSize(connectionDescriptor.getMaxHeaderSize())
                .maxQueryStringSize(connectionDescriptor.getMaxQueryStringSize())
                .maxPostSize(connectionDescriptor.getMaxPostSize())
                .build();
        this.requestReader = new TcpRequestReader(configWrapper, parsingPolicy);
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

        ListenerInputStream listenerInputStream = (ListenerInputStream)socket.getInputStream();
        try {
            // flip switches the buffer from filling to draining before parsing; the compact in
            // finally keeps any unconsumed bytes at the start for the next read.
            readBuffer.flip();
            ParseResult result = requestReader.process(readBuffer);

            TcpRequestReader.State state = requestReader.getState();
            // While the header is being read, the read timeout and READ_HEADER handler apply;
            // after the body state, the post-data timeout and READ_BODY handler apply; in IDLE the
            // socket is marked at end of stream.
            if (state == TcpRequestReader.State.HEADER) {
                socket.setIdleTimeout(connectionDescriptor.getReadTimeout());
                socket.setTimeoutHandler(TcpTimeoutHandler.READ_HEADER.getInstance());
            } else if (state == TcpRequestReader.State.BODY_COMPLETE) {
                socket.setIdleTimeout(connectionDescriptor.getPostdataReadTimeout());
                socket.setTimeoutHandler(TcpTimeoutHandler.READ_BODY.getInstance());
                if (result.getResult() == ParseResult.Result.UNDERFLOW) {
                    logger.log("###");
                }
            } else if (state == TcpRequestReader.State.IDLE) {
                socket.eof();
            }

            // UNDERFLOW means more bytes are needed, so the partial result is returned before any
            // message is taken.
            if (result.getResult() == ParseResult.Result.UNDERFLOW) {
                return result;
            }

            Object message = result.getMessage();
            if (message instanceof TcpRequest) {
                TcpRequest tcpRequest = (TcpRequest) message;
                // Makes the parsed body bytes available to the servlet through the socket's input
                // stream.
                listenerInputStream.appendBuffer(tcpRequest.getBodyBuffer());
            }
            return result;
        } catch (Exception e) {
            streamHandler.close(e);
            return null;
        } finally {
            readBuffer.compact();
        }
    }
}
