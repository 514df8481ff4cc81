package jeus.servlet.connection;

import java.nio.channels.SelectionKey;

import jeus.io.buffer.Buffer;
import jeus.io.handler.StreamContentReader;
import jeus.io.impl.nio.handler.NIOStreamHandler;

/**
 * Hands the handler's socket back as the parse result instead of decoding bytes, so readBuffer is
 * never read here.
 */
public class ListenerContentReader implements StreamContentReader {
	protected final NIOStreamHandler streamHandler;
	protected final JeusListener jeusListener;

    public ListenerContentReader(NIOStreamHandler streamHandler,
	JeusListener jeusListener) {
	this.streamHandler = streamHandler;
	this.jeusListener = jeusListener;
    }

    public boolean hasOwnBuffer() {
	return true;
    }

    /**
	 * This reader does not parse the buffer. The socket of the handler is
	 * returned to be processed further.
	 */
    public Object parseMessage(Buffer readBuffer) throws Throwable {
	// A null result means nothing is dispatched. Both checks must pass before the socket is
	// returned.
	if ((streamHandler.getInterestEvents() & SelectionKey.OP_READ) == 0) {
	    // if read is not intended do nothing
	    return null;
	}
	if (!streamHandler.isRegistered()) {
	    // if the handler is not registered do nothing
	    return null;
	}
	return streamHandler.getSocket();
    }

    public void close() {
    }
}
