/*
 * Holds one AJP13 packet payload and its first byte as the packet type.
 */
package jeus.servlet.ajp13;

import jeus.io.buffer.Buffer;

public class Ajp13Message {
	protected final Buffer payload;
	private final byte type;

	public Ajp13Message(Buffer payload) {
		this.payload = payload;

		// Mark and reset peek the type byte, leaving it in place for parsers; an empty payload
		// gets type 0.
		if (this.payload.hasRemaining()) {
			this.payload.mark();
			this.type = this.payload.get();
			this.payload.reset();
		} else {
			this.type = 0;
		}
	}

	public byte getType() {
		return type;
	}

	public Buffer getPayload() {
		return this.payload;
	}
}
