package jeus.servlet.connection.unified.http2;

import java.util.Map;

import jeus.util.io.IOUtil;

/**
 * This class provides helper methods to generate HTTP/2 frames and determine frame types.
 *
 */
public class FrameUtil {
	// Frame header size is 9 bytes
	public static final int FRAME_HEADER_SIZE = 9;
	
	// RST_STREAM frame payload size. Always has 4 bytes.
	public static final int RST_STREAM_FRAME_PAYLOAD_SIZE = 4;
	
	// WINDOW_UPDATE frame payloadSize. Always has 4 bytes.
	public static final int WINDOW_UPDATE_FRAME_PAYLOAD_SIZE = 4;
	
	// GOAWAY frame payload size.
	public static final int GOAWAY_FRAME_PAYLOAD_SIZE = 8;
	
	// PING frame payload size is 8 bytes.
	public static final int PING_FRAME_PAYLOAD_SIZE = 8;
	
	// flags for Data, Headers, Settings and Ping frames
	static final int FLAG_ACK = 0x1; // In a SETTINGS or PING frame flag
	/**
	 * END_STREAM has the same bit as FLAG_ACK (0x1). hasEndStream and hasAck tell them apart by
	 * checking the frame type first.
	 */
	public static final int FLAG_END_STREAM = 0x1;
	public static final int FLAG_END_HEADERS = 0x4;
	public static final int FLAG_PADDED = 8;
	public static final int FLAG_PRIORITY = 0x20;
	
	// error codes defined for GOAWAY and RST_STREAM frames
	static final int NO_ERROR = 0x0;
	public static final int PROTOCOL_ERROR = 0x1;
	public static final int INTERNAL_ERROR = 0x2;
	public static final int FLOW_CONTROL_ERROR = 0x3;
	public static final int SETTINGS_TIMEOUT = 0x4;
	public static final int STREAM_CLOSED = 0x5;
	public static final int FRAME_SIZE_ERROR = 0x6;
	public static final int REFUSED_STREAM = 0x7;
	public static final int COMPRESSION_ERROR = 0x9;
	
	// Default SETTINGS acknowledging frame.
	static final byte[] CLIENT_SETTINGS_ACK_FRAME = new byte[FRAME_HEADER_SIZE];
	
	static {
		// Generate the frame header for SETTINGS ACK frame.
		setFrameHeader(CLIENT_SETTINGS_ACK_FRAME, 0, 0, Http2Frame.Type.SETTINGS.value, 0, FLAG_ACK);
	}
	
	/* This method includes an algorithm for writing the HTTP/2 frame header.
	 *
	 *
	 *    0                   8                   16                  24                  32
	 *    +---------------------------------------------------------------------------------+
	 *    |                         Length (24)                           |   Type (8)      |
	 *    +---------------------------------------------------------------------------------+
	 *    |  Flags (8)      | Reserved |
	 *    +--------------------------------------+
	 *    | Stream Identifier(31)                                                           |
	 *    +---------------------------------------------------------------------------------+ */
	public static void setFrameHeader(byte[] frame, int offset, int payloadLength, int type, int streamId, int flag, int... flags) {
		// The length goes into the upper 24 bits and the type into the low 8. The type is added,
		// not ORed, so it must be 0..255, and payloadLength must be below 2^24 or its high bits
		// are lost. For example, length 12 and type 4 give 0x00000C04.
		final int lengthAndType = (payloadLength << 8) + type;
		IOUtil.writeInt(frame, offset, lengthAndType);
		offset += 4;
		// The extra varargs flags are ORed into the first one, so callers can combine flags such
		// as END_STREAM | PADDED.
		int allFlags = flag;
		for (int f : flags) {
			allFlags |= f;
		}
		// Only the low 8 bits of the combined flags are written.
		frame[offset++] = (byte) allFlags;
		// The stream id fills the last 4 bytes, reserved bit included, so it must be non-negative.
		// The frame must hold offset + 9 bytes.
		IOUtil.writeInt(frame, offset, streamId);
	}
	
	/* This method generates a SETTINGS frame. */
	public static byte[] makeSettingsFrame(Map<Integer, Integer> settings) {
		// Each setting takes a 2-byte identifier and a 4-byte value. For example, 3 entries give
		// an 18-byte payload and a 27-byte frame. An empty map yields a header-only SETTINGS
		// frame.
		final int payloadLength = settings.size() * Http2Settings.PAIR_LEN;
		final byte[] frame = new byte[FRAME_HEADER_SIZE + payloadLength];
		int offset = 0;
		// Stream 0 because SETTINGS applies to the connection. Flags are 0, so this is not an ACK.
		setFrameHeader(frame, 0, payloadLength, Http2Frame.Type.SETTINGS.value, 0, 0);
		offset += FRAME_HEADER_SIZE;
		for (Map.Entry<Integer, Integer> entry : settings.entrySet()) {
			IOUtil.writeShort(frame, offset, entry.getKey());
			offset += 2;
			IOUtil.writeInt(frame, offset, entry.getValue());
			offset += 4;
		}
		return frame;
	}
	
	/* This method generates a GOAWAY frame. */
	public static byte[] makeGoAwayFrame(int lastStreamId, int errorCode) {
		final byte[] frame = new byte[FRAME_HEADER_SIZE + GOAWAY_FRAME_PAYLOAD_SIZE];
		int offset = 0;
		// GOAWAY is sent on stream 0. The payload is the last stream id followed by the error
		// code.
		setFrameHeader(frame, offset, GOAWAY_FRAME_PAYLOAD_SIZE, Http2Frame.Type.GOAWAY.value, 0, 0);
		offset += FRAME_HEADER_SIZE;
		IOUtil.writeInt(frame, offset, lastStreamId);
		offset += 4;
		IOUtil.writeInt(frame, offset, errorCode);
		return frame;
	}
	
	/* This method generates an RST_STREAM frame. */
	public static byte[] makeResetStreamFrame(int streamId, int errorCode) {
		final byte[] frame = new byte[FRAME_HEADER_SIZE + RST_STREAM_FRAME_PAYLOAD_SIZE];
		int offset = 0;
		// The header carries the id of the stream being reset.
		setFrameHeader(frame, offset, RST_STREAM_FRAME_PAYLOAD_SIZE, Http2Frame.Type.RESET.value, streamId, 0);
		offset += FRAME_HEADER_SIZE;
		IOUtil.writeInt(frame, offset, errorCode);
		return frame;
	}
	
	/*
	 * This method generates a WINDOW_UPDATE frame.
	 *
	 *    +-+-------------------------------------------------------------+
	 *    |R|                       Window Size Increment (31)            |
	 *    +-+-------------------------------------------------------------+
	 *    Window Size Increment
	 *    The number of bytes the sender can transmit in addition to the existing flow-control window.
	 *    Total size: 4 bytes
	 */
	public static byte[] makeWindowUpdateFrame(int streamId, int increment) {
		final byte[] frame = new byte[FRAME_HEADER_SIZE + WINDOW_UPDATE_FRAME_PAYLOAD_SIZE];
		int offset = 0;
		// A streamId of 0 updates the connection window instead of a single stream's window.
		setFrameHeader(frame, offset, WINDOW_UPDATE_FRAME_PAYLOAD_SIZE, Http2Frame.Type.WINDOW.value, streamId, 0);
		offset += FRAME_HEADER_SIZE;
		IOUtil.writeInt(frame, offset, increment);
		return frame;
	}
	
	/* This method generates a PONG frame. */
	public static byte[] makePongFrame(byte[] payload) {
		final byte[] frame = new byte[FRAME_HEADER_SIZE + PING_FRAME_PAYLOAD_SIZE];
		int offset = 0;
		setFrameHeader(frame, offset, PING_FRAME_PAYLOAD_SIZE, Http2Frame.Type.PING.value, 0, FLAG_ACK);
		offset += FRAME_HEADER_SIZE;
		// A payload longer than 8 bytes throws. A shorter one leaves zero bytes at the end,
		// because the header still declares 8.
		System.arraycopy(payload, 0, frame, offset, payload.length);
		return frame;
	}
	
	/* This method checks whether the frame is a HEADERS frame. */
	public static boolean isHeaders(Http2Frame frame) {
		return frame.getType() == Http2Frame.Type.HEADERS;
	}
	
	/* This method checks whether the frame is a CONTINUATION frame. */
	public static boolean isContinuation(Http2Frame frame) {
		return frame.getType() == Http2Frame.Type.CONTINUATION;
	}
	
	/* This method checks whether the frame is a DATA frame. */
	public static boolean isData(Http2Frame frame) {
		return frame.getType() == Http2Frame.Type.DATA;
	}
	
	/* This method checks whether the frame is a RESET frame. */
	public static boolean isReset(Http2Frame frame) {
		return frame.getType() == Http2Frame.Type.RESET;
	}
	
	/* This method checks whether the frame is a SETTINGS frame. */
	public static boolean isSettings(Http2Frame frame) {
		return frame.getType() == Http2Frame.Type.SETTINGS;
	}
	
	/* This method checks whether the frame is a PRIORITY frame. */
	public static boolean isPriority(Http2Frame frame) {
		return frame.getType() == Http2Frame.Type.PRIORITY;
	}
	
	/* This method checks whether the frame is a PING frame. */
	public static boolean isPing(Http2Frame frame) {
		return frame.getType() == Http2Frame.Type.PING;
	}
	
	/* This method checks whether the frame is a WINDOW_UPDATE frame. */
	public static boolean isWindow(Http2Frame frame) {
		return frame.getType() == Http2Frame.Type.WINDOW;
	}
	
	/* Flags for HEADERS, PUSH_PROMISE, CONTINUATION frames */
	
	/* This method checks whether the frame has END_HEADERS flag. */
	public static boolean hasEndHeaders(Http2Frame frame) {
		return ((frame.getFlags() & FLAG_END_HEADERS) == FLAG_END_HEADERS);
	}
	
	/* This method checks whether the frame has PADDED flag. */
	public static boolean hasPadding(Http2Frame frame) {
		return (frame.getFlags() & FLAG_PADDED) == FLAG_PADDED;
	}
	
	/* This method checks whether the frame has PRIORITY flag. */
	public static boolean hasPriority(Http2Frame frame) {
		return (frame.getFlags() & FLAG_PRIORITY) == FLAG_PRIORITY;
	}
	
	/* This method checks whether the frame has END_STREAM flag. */
	public static boolean hasEndStream(Http2Frame frame) {
		// DATA, HEADERS
		return (isData(frame) || isHeaders(frame)) && (frame.getFlags() & FLAG_END_STREAM) == FLAG_END_STREAM;
	}
	
	/* This method checks whether the frame has ACK flag. */
	public static boolean hasAck(Http2Frame frame) {
		// ACK SETTINGS, ACK PING
		return (isSettings(frame) || isPing(frame)) && (frame.getFlags() & FLAG_ACK) == FLAG_ACK;
	}
}
