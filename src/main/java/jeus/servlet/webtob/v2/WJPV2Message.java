/*
 * Builds the protocol version 2 messages and serializes them with dump(). Every dump starts with
 * the same four bytes: a two-byte magic number, the version byte, and one byte that joins the last
 * flag with the message type. Control and Ping write only a fixed header. Request adds the payload
 * length and leaves the payload zeroed. Registration, WebSocketRequest and WebSocketClose append
 * an attribute count and the attributes held in the shared map. payloadLength must be set before
 * dump because it sizes the output array.
 */
package jeus.servlet.webtob.v2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.Objects;

import jeus.io.buffer.Buffer;
import jeus.servlet.http.HttpRequest;
import jeus.servlet.webtob.WJPMessage;

public abstract class WJPV2Message extends WJPMessage {
    protected boolean last;
    protected boolean closeClient;
    protected int payloadLength = 0;
    /**
     * Keyed by attribute id in insertion order, so dump writes attributes in the order they were
     * first put; putting an existing id replaces the value but keeps its position.
     */
    protected LinkedHashMap<Byte, WJPAttribute> attributes = new LinkedHashMap<>();

    public WJPV2Message(int type) {
        super(jeus.servlet.webtob.v2.WJPV2Constants.VERSION, type);
    }

    public int getPayloadLength() {
        return payloadLength;
    }

    public void putAttribute(byte id, WJPAttribute attribute) {
        attributes.put(id, attribute);
    }

    /**
     * Looks up by the same key that was passed to putAttribute and returns null when nothing was
     * put under it.
     */
    public WJPAttribute getAttribute(byte type) {
        return attributes.get(type);
    }

    public abstract byte[] dump();

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WJPV2Message)) {
            return false;
        }

        WJPV2Message o = (WJPV2Message) obj;

        // Compares only the shared flags, the payload length and the attribute map, not version or
        // type; subclasses add their own fields on top.
        return last == o.last && closeClient == o.closeClient && payloadLength == o.payloadLength
                && Objects.equals(attributes, o.attributes);
    }

    @Override
    public String toString() {
        return "WJPMessage[version=" + version + ", type=" + type + ", last=" + last + ", closeClient=" + closeClient + ", payloadLength=" + payloadLength + "]";
    }

    public static class Control extends WJPV2Message {
        private byte controlType;
        private int reserved;

        public Control(byte controlType, int reserved) {
            super(jeus.servlet.webtob.v2.WJPV2Constants.MESSAGE_TYPE_CONTROL);
            this.controlType = controlType;
            this.reserved = reserved;
            // Control messages are always marked last.
            last = true;
        }

        public byte getControlType() {
            return controlType;
        }

        public int getReserved() {
            return reserved;
        }

        @Override
        public boolean equals(Object obj) {
            if (!super.equals(obj)) {
                return false;
            }

            Control o = (Control) obj;

            // Adds controlType and reserved to the shared comparison.
            return controlType == o.controlType && reserved == o.reserved;
        }

        @Override
        public byte[] dump() {
            ByteBuffer message = ByteBuffer.wrap(new byte[WJPV2Constants.HEADER_SIZE]);
            message.order(ByteOrder.BIG_ENDIAN);
            message.putShort((short) WJPV2Constants.MAGIC_NUMBER);
            message.put(version);
            // The last flag and the type share one byte: the mask is added to the type when last
            // is true, otherwise the type is written alone.
            byte flagAndType = (byte) ((last ? WJPV2Constants.LAST_BIT_MASK : 0) + type);
            message.put(flagAndType);
            // Bytes 4 to 11 hold the control type, a zero byte, a zero short and the reserved int,
            // 12 bytes in all.
            message.put(controlType);
            message.put((byte) 0);
            message.putShort((short) 0);
            message.putInt(reserved);
            return message.array();
        }
    }

    public static class Ping extends WJPV2Message {
        public Ping() {
            super(jeus.servlet.webtob.v2.WJPV2Constants.MESSAGE_TYPE_PING);
        }

        @Override
        public byte[] dump() {
            ByteBuffer message = ByteBuffer.wrap(new byte[WJPV2Constants.HEADER_SIZE]);
            message.order(ByteOrder.BIG_ENDIAN);
            message.putShort((short) WJPV2Constants.MAGIC_NUMBER);
            message.put(version);
            // Only the first four bytes are written and the rest of the header stays zero; last
            // stays false because Ping never sets it.
            byte flagAndType = (byte) ((last ? WJPV2Constants.LAST_BIT_MASK : 0) + type);
            message.put(flagAndType);
            return message.array();
        }
    }

    public static class Registration extends WJPV2Message {
        public Registration(int payloadLength) {
            super(jeus.servlet.webtob.v2.WJPV2Constants.MESSAGE_TYPE_REGISTRATION);
            this.payloadLength = payloadLength;
        }

        @Override
        public byte[] dump() {
            // payloadLength must cover the two-byte attribute count plus every attribute's size(),
            // or the puts below overflow the array; for example an INTEGER attribute and the
            // string "abc" need 2 + 6 + 7 = 15. A larger value leaves zero bytes at the end.
            ByteBuffer message = ByteBuffer.wrap(new byte[jeus.servlet.webtob.v2.WJPV2Constants.HEADER_SIZE + payloadLength]);
            message.order(ByteOrder.BIG_ENDIAN);
            message.putShort((short) WJPV2Constants.MAGIC_NUMBER);
            message.put(version);
            byte flagAndType = (byte) ((last ? WJPV2Constants.LAST_BIT_MASK : 0) + type);
            message.put(flagAndType);
            // Bytes 4 to 7 carry the payload length and bytes 8 to 11 a zero int, which completes
            // the 12-byte header.
            message.putInt(payloadLength);
            message.putInt(0);
            // The attribute count is narrowed to a short.
            short numOfAttributes = (short) attributes.size();
            message.putShort(numOfAttributes);
            for (WJPAttribute attribute : attributes.values()) {
                attribute.writeTo(message);
            }
            return message.array();
        }
    }

    public static class Request extends WJPV2Message {
        private HttpRequest httpRequest;

        public Request(byte type, int payloadLength) {
            super(type);
            this.payloadLength = payloadLength;
        }

        public void setHttpRequest(HttpRequest httpRequest) {
            this.httpRequest = httpRequest;
        }

        public HttpRequest getHttpRequest() {
            return httpRequest;
        }

        @Override
        public byte[] dump() {
            // Only the header is written; the payloadLength bytes after it stay zero in the
            // returned array.
            ByteBuffer message = ByteBuffer.wrap(new byte[WJPV2Constants.HEADER_SIZE + payloadLength]);
            message.order(ByteOrder.BIG_ENDIAN);
            message.putShort((short) WJPV2Constants.MAGIC_NUMBER);
            message.put(version);
            byte flagAndType = (byte) ((last ? WJPV2Constants.LAST_BIT_MASK : 0) + type);
            message.put(flagAndType);
            message.putInt(payloadLength);
            message.putInt(0);
            return message.array();
        }

        @Override
        public boolean equals(Object obj) {
            if (!super.equals(obj)) {
                return false;
            }

            Request o = (Request) obj;

            return Objects.equals(httpRequest, o.httpRequest);
        }
    }

    public static abstract class WebSocketMessage extends WJPV2Message {
        Buffer message;

        protected WebSocketMessage(int type, int payloadLength) {
            super(type);
            this.payloadLength = payloadLength;
        }

        int getClientId() {
            // Throws NullPointerException when no client id attribute was put, and
            // ClassCastException unless its value is an Integer, as INTEGER and USHORT attributes
            // hold.
            return (Integer) attributes.get(WJPV2Constants.REQUEST_ATTRIBUTE_ID_CLIENT_ID).value();
        }

        Buffer getMessage() {
            return message;
        }
    }

    public static class WebSocketRequest extends WebSocketMessage {
        public WebSocketRequest(int payloadLength) {
            super(WJPV2Constants.MESSAGE_TYPE_WEBSOCKET_REQUEST, payloadLength);
        }

        void setMessage(Buffer message) {
            this.message = message;
        }

        @Override
        public byte[] dump() {
            // Same layout as Registration.dump (header, attribute count, then the attributes), so
            // payloadLength must again cover their sizes.
            ByteBuffer message = ByteBuffer.wrap(new byte[WJPV2Constants.HEADER_SIZE + payloadLength]);
            message.order(ByteOrder.BIG_ENDIAN);
            message.putShort((short) WJPV2Constants.MAGIC_NUMBER);
            message.put(version);
            byte flagAndType = (byte) ((last ? WJPV2Constants.LAST_BIT_MASK : 0) + type);
            message.put(flagAndType);
            message.putInt(payloadLength);
            message.putInt(0);
            short numOfAttributes = (short) attributes.size();
            message.putShort(numOfAttributes);
            for (WJPAttribute attribute : attributes.values()) {
                attribute.writeTo(message);
            }
            return message.array();
        }
    }

    public static class WebSocketClose extends WebSocketMessage {
        /**
         * One buffer shared by every WebSocketClose instance; getMessage returns this same object
         * each time.
         */
        static final Buffer WEBSOCKET_CLOSE = Buffer.wrap(new byte[]{-120, -126, 0, 0, 0, 0, 0x3, (byte) 0xE9 /*1001 Endpoint going away*/});

        public WebSocketClose(int payloadLength) {
            super(WJPV2Constants.MESSAGE_TYPE_WEBSOCKET_CLOSE, payloadLength);
        }

        @Override
        Buffer getMessage() {
            return WEBSOCKET_CLOSE;
        }

        @Override
        public byte[] dump() {
            ByteBuffer message = ByteBuffer.wrap(new byte[WJPV2Constants.HEADER_SIZE + payloadLength]);
            message.order(ByteOrder.BIG_ENDIAN);
            message.putShort((short) WJPV2Constants.MAGIC_NUMBER);
            message.put(version);
            byte flagAndType = (byte) ((last ? WJPV2Constants.LAST_BIT_MASK : 0) + type);
            message.put(flagAndType);
            message.putInt(payloadLength);
            message.putInt(0);
            short numOfAttributes = (short) attributes.size();
            message.putShort(numOfAttributes);
            for (WJPAttribute attribute : attributes.values()) {
                attribute.writeTo(message);
            }
            return message.array();
        }
    }
}
