/*
 * Builds outgoing WJPv2 frames as big-endian ByteBuffers, each flipped so it can be read from
 * position 0. Every frame starts with the 12-byte header layout the reader expects. The WebSocket
 * frames add a body with one int attribute holding the client id. For push and close frames, the
 * header length also counts a payload that the buffer itself does not contain.
 */
package jeus.servlet.webtob.v2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jeus.servlet.webtob.WJPResponse;

/**
 * Writes WJPv2 Messages.
 */
public class WJPV2Response implements WJPResponse, WJPV2Constants {

    /**
     * Pong frame built once when the class loads: a header only, with command 3 and length 0.
     */
    public static final ByteBuffer PONG = writePong();

    public static ByteBuffer writePong() {
        ByteBuffer buffer = ByteBuffer.allocate(12);
        buffer.order(ByteOrder.BIG_ENDIAN);

        // HEADER
        buffer.putShort((short) MAGIC_NUMBER);  // HEADER.MAGIC_NUMBER
        buffer.put(VERSION);           // HEADER.VERSION
        buffer.put((byte) 3);           // HEADER.CMD
        buffer.putInt(0);               // HEADER.MESSAGE_LENGTH
        buffer.putInt(0);               // HEADER.RESERVED

        buffer.flip();
        return buffer;
    }

    public static ByteBuffer writeWebSocketPush(int clientId, boolean last, int payloadLength) {

        // 1. BODY FIRST
        final WJPAttribute attrClientId = WJPAttribute.createIntAttribute((byte) 1, clientId);

        // Room for the header, the 2-byte attribute count and the client id attribute; the payload
        // is not in this buffer.
        final ByteBuffer buffer = ByteBuffer.allocate(12 +
                2 + /* ATTRIBUTE_NUMBER - 2 */
                attrClientId.size());

        buffer.order(ByteOrder.BIG_ENDIAN);

        // HEADER
        buffer.putShort((short) MAGIC_NUMBER);  // HEADER.MAGIC_NUMBER
        buffer.put(VERSION);           // HEADER.VERSION
        // The info byte is 0x80 when last, plus type 0x0c. Example: last true gives 0x8c, and last
        // false gives 0x0c.
        byte info = 0;
        if (last)   info += 0x80;
        info += (byte) 0x0c;
        buffer.put(info);    // HEADER.INFO
        // The length counts payloadLength bytes that this buffer does not hold, so the caller has
        // to send that many bytes right after it.
        buffer.putInt(2 + attrClientId.size() + payloadLength); // HEADER.MESSAGE_LENGTH
        buffer.putInt(0);                                       // HEADER.RESERVED

        // BODY
        buffer.putShort((short) 1);                         // HEADER.ATTRIBUTE_NUMBER
        // The attribute is written as its id, its type and then its int value.
        buffer.put(attrClientId.id());
        buffer.put(attrClientId.type());
        buffer.putInt((Integer) attrClientId.value());

        buffer.flip();
        return buffer;
    }

    public static ByteBuffer writeWebSocketClose(int clientId, int payloadLength) {

        // 1. BODY FIRST
        final WJPAttribute attrClientId = WJPAttribute.createIntAttribute((byte) 1, clientId);

        final ByteBuffer buffer = ByteBuffer.allocate(12 +
                2 + /* ATTRIBUTE_NUMBER - 2 */
                attrClientId.size());

        buffer.order(ByteOrder.BIG_ENDIAN);

        // HEADER
        buffer.putShort((short) MAGIC_NUMBER);  // HEADER.MAGIC_NUMBER
        buffer.put(VERSION);           // HEADER.VERSION
        // -0x80 plus 0x0d gives 0x8d, so a close frame always has the final bit set.
        byte info = -0x80;  // Fin
        info += (byte) 0x0d;
        buffer.put(info);    // HEADER.INFO
        buffer.putInt(2 + attrClientId.size() + payloadLength); // HEADER.MESSAGE_LENGTH
        buffer.putInt(0);                                       // HEADER.RESERVED

        // BODY
        buffer.putShort((short) 1);                         // HEADER.ATTRIBUTE_NUMBER
        buffer.put(attrClientId.id());
        buffer.put(attrClientId.type());
        buffer.putInt((Integer) attrClientId.value());

        buffer.flip();
        return buffer;
    }

    /*
        To notify that the request is complete.
     */
    public static ByteBuffer writeWebSocketRequestDone(int clientId) {

        // 1. BODY FIRST
        final WJPAttribute attrClientId = WJPAttribute.createIntAttribute((byte) 1, clientId);

        final ByteBuffer buffer = ByteBuffer.allocate(12 +
                2 + /* ATTRIBUTE_NUMBER - 2 */
                attrClientId.size());

        buffer.order(ByteOrder.BIG_ENDIAN);

        // HEADER
        buffer.putShort((short) MAGIC_NUMBER);  // HEADER.MAGIC_NUMBER
        buffer.put(VERSION);           // HEADER.VERSION
        // The info byte is 0x8b: the final bit plus type 0x0b. Unlike push and close, the length
        // has no payload part.
        byte info = -0x80;
        info += (byte) 0x0b;
        buffer.put(info);    // HEADER.INFO
        buffer.putInt(2 + attrClientId.size()); // HEADER.MESSAGE_LENGTH
        buffer.putInt(0);                                       // HEADER.RESERVED

        // BODY
        buffer.putShort((short) 1);                         // HEADER.ATTRIBUTE_NUMBER
        buffer.put(attrClientId.id());
        buffer.put(attrClientId.type());
        buffer.putInt((Integer) attrClientId.value());

        buffer.flip();
        return buffer;
    }

}
