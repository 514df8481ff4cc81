/*
 * Turns bytes read from an AJP13 connection into objects for the listener. While no worker owns
 * the socket, each call frames one AJP13 message. A CPing is answered directly with a CPong, and a
 * forward request is parsed under header count, header size, query-string and post size limits
 * taken from the connection descriptor. Once a worker owns the socket, every unread byte is
 * returned as a body slice instead.
 */
package jeus.servlet.connection.ajp13;

import java.nio.ByteBuffer;

import jeus.io.buffer.Buffer;
import jeus.io.handler.ParseResult;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.ServletLoggers;
import jeus.servlet.ajp13.Ajp13Message;
import jeus.servlet.ajp13.Ajp13MessageReader;
import jeus.servlet.ajp13.Ajp13MessageReaderException;
import jeus.servlet.ajp13.Ajp13ParsingPolicy;
import jeus.servlet.ajp13.Ajp13RequestParser;
import jeus.servlet.ajp13.Ajp13Util;
import jeus.servlet.connection.JeusListener;
import jeus.servlet.connection.ListenerContentReader;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.logging.JeusLogger;

public class Ajp13ListenerContentReader extends ListenerContentReader {
	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener.ajp13");

	private final Ajp13ListenerSocket socket;
	private final ConnectionDescriptor connectionDescriptor;
	private final Ajp13MessageReader ajp13MessageReader;
	private final Ajp13RequestParser ajp13RequestParser;
	private final Ajp13ParsingPolicy policy;

	public Ajp13ListenerContentReader(NIOStreamHandler streamHandler, JeusListener listener) {
		super(streamHandler, listener);

		socket = (Ajp13ListenerSocket) streamHandler.getSocket();
		connectionDescriptor = listener.getConnectionDescriptor();

		policy = new Ajp13ParsingPolicy.Builder()
				.maxHeaderCount(connectionDescriptor.getMaxHeaderCount())
				.maxHeaderSize(connectionDescriptor.getMaxHeaderSize())
				.maxQueryStringSize(connectionDescriptor.getMaxQueryStringSize())
				.maxPostSize(connectionDescriptor.getMaxPostSize())
				.build();

		ajp13MessageReader = new Ajp13MessageReader();
		ajp13RequestParser = new Ajp13RequestParser(policy);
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

		try {
			// The buffer arrives in write mode, so flip exposes the bytes read so far; the mark
			// then sits at position zero so the worker branch can rewind to the start.
			readBuffer.flip();
			readBuffer.mark();

			Buffer body = null;
			if (socket.isInWorker()) {
				// If in worker(ThreadPool), just slice bytes and send it to request processor.
				readBuffer.reset();
				// Slicing and then moving the position to the limit marks every byte as consumed,
				// so the compact in finally leaves the buffer empty for the next read.
				body = readBuffer.slice();
				readBuffer.position(readBuffer.limit());
				return body;
			}

			ParseResult parseResult = ajp13MessageReader.process(readBuffer);
			if (parseResult.getResult() == ParseResult.Result.UNDERFLOW) {
				// Not enough bytes for a whole message yet; the compact in finally keeps the bytes
				// from the current position on for the next read.
				return ParseResult.underflow(-1);
			}

			Ajp13Message message = (Ajp13Message) parseResult.getMessage();
			byte prefix = message.getType();
			switch (prefix) {
				case 10: // CPing
					// The CPing is answered on the stream here, and null means nothing is handed
					// to the listener; other message types also fall through to return null.
					streamHandler.write(ByteBuffer.wrap(Ajp13Util.CPONG_ARRAY));
					return null;
				case 2: // forward request
					parseResult = ajp13RequestParser.process(message);
					return ParseResult.done(parseResult).getMessage();
			}
		} catch (Ajp13MessageReaderException e) {
			// A framing error closes the connection; the buffer is still compacted and null is
			// returned.
			streamHandler.close(e);
		} finally {
			readBuffer.compact();
		}

		return null;
	}
}
