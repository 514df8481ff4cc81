/*
 * Models one HTTP/2 frame header, either parsed from wire bytes or built from fields, plus a
 * payload and stream that can be attached later. The output classes parse their own freshly
 * written headers with it only to produce debug log text.
 */
package jeus.servlet.connection.unified.http2;

import jeus.io.buffer.Buffer;

public class Http2Frame {
    private final int payloadLength;
	private final Type type;
	private final int flags;
    private final int streamId;
	private Buffer payload;
	private Http2Stream stream;

	/**
	 * Reads the header from the buffer's current position and advances it. The first int packs a
	 * 24-bit length above an 8-bit type: 0x00400001 gives length 16384 and HEADERS. Then come one
	 * flags byte and a stream id with its top reserved bit masked off.
	 */
	public Http2Frame(Buffer frame) {
		int lengthAndType = frame.getInt();
		payloadLength = (lengthAndType >> 8) & 0x00FFFFFF;
		type = Type.type(lengthAndType & 0xFF);
		flags = frame.get();
		int id = frame.getInt();
		streamId = id & 0x7FFFFFFF;
	}

    Http2Frame(int payloadLength, int type, int flags, int streamId) {
        this.payloadLength = payloadLength;
        this.type = Type.type(type);
        this.flags = flags;
        this.streamId = streamId;
    }

    public void setPayload(Buffer payload) {
        this.payload = payload;
    }

    public int getPayloadLength() {
        return payloadLength;
    }

    public int getStreamId() {
        return streamId;
    }

    public Type getType() {
        return type;
    }

    public int getFlags() {
        return flags;
    }

    @Override
    public String toString() {
        return "HTTP2Frame[" +
                "payloadLength=" + payloadLength +
                ", type=" + type.name() +
                ", flags=0x" + Integer.toHexString(flags) +
                ", streamId=" + streamId + ']';
    }

    public Buffer getPayload() {
		return payload;
	}

	public void setStream(Http2Stream stream) {
    	this.stream = stream;
	}

	public Http2Stream getStream() {
		return stream;
	}

	public enum Type {
		DATA(0), HEADERS(1), PRIORITY(2), RESET(3), SETTINGS(4), PUSH(5), PING(6), GOAWAY(7), WINDOW(8), CONTINUATION(9), UNKNOWN(255);

		int value;

		Type(int value) {
			this.value = value;
		}

		/**
		 * Codes outside 0 to 9 map to UNKNOWN rather than failing.
		 */
		public static Type type(int t) {
			switch (t) {
				case 0:
					return DATA;
				case 1:
					return HEADERS;
				case 2:
					return PRIORITY;
				case 3:
					return RESET;
				case 4:
					return SETTINGS;
				case 5:
					return PUSH;
				case 6:
					return PING;
				case 7:
					return GOAWAY;
				case 8:
					return WINDOW;
				case 9:
					return CONTINUATION;
				default:
					return UNKNOWN;
			}
		}
	}
}
