/*
 * Cuts an incoming byte stream into AJP13 packets with a state kept between calls: read the
 * four-byte header (magic 0x1234 and payload length), wait for the full payload, then hand out a
 * slice of it as an Ajp13Message.
 */
package jeus.servlet.ajp13;

import jeus.io.buffer.Buffer;
import jeus.io.handler.ParseResult;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.message.JeusMessageBundles;

public class Ajp13MessageReader {
	public enum State {
		IDLE, HEADER, PAYLOAD
	};

	State state = State.IDLE;

	private int payloadLength;

	public ParseResult process(Buffer buffer) {
		if (state == State.IDLE) {
			state = State.HEADER;
		}

		if (state == State.HEADER) {
			// With 1 byte left this returns underflow(3); nothing is consumed, so the whole header
			// is read again on the next call.
			if (buffer.remaining() < 4) {
				return ParseResult.underflow(4 - buffer.remaining());
			}

			int magic = buffer.getShort();

			// packets from the web server start with 0x1234
			if (magic != 0x1234) {
				throw new Ajp13MessageReaderException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3732,
						new Object[]{Integer.toHexString(magic)}));
			}

			payloadLength = buffer.getShort();

			state = State.PAYLOAD;
		}

		if (state == State.PAYLOAD) {
			if (buffer.remaining() < payloadLength) {
				return ParseResult.underflow(payloadLength - buffer.remaining());
			}

			// The slice covers exactly the payload, and moving the position past it leaves any
			// following packet's bytes in the buffer for the next call.
			int limit = buffer.position() + payloadLength;
			Buffer payload = buffer.slice(buffer.position(), limit);
			buffer.position(limit);
			Ajp13Message ajp13Message = new Ajp13Message(payload);

			try {
				return ParseResult.done(ajp13Message);
			} finally {
				state = State.IDLE;
			}
		}

		return null;
	}

}
