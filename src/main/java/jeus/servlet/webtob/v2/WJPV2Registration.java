/*
 * Builds a WJPv2 registration frame from server and routing values. The Builder takes three
 * required names and holds defaults for the remaining fields, and build copies them all into a
 * registration. getAsByteBuffer writes the values as typed attributes after a 12-byte header with
 * command 1, the type the reader parses as a registration.
 */
package jeus.servlet.webtob.v2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class WJPV2Registration {

    private int connectionId;
    private int svri;
    private String serverName;
    private String serverGroupName;
    private String routingId;
    private String routingName;
    private int threadCount;
    private int sessionCountFlag;
    private int pushType;

    private WJPV2Registration() {}

    private WJPV2Registration(Builder builder) {
        this.connectionId = builder.connectionId;
        this.svri = builder.svri;
        this.serverName = builder.serverName;
        this.serverGroupName = builder.serverGroupName;
        this.routingId = builder.routingId;
        this.routingName = builder.routingName;
        this.threadCount = builder.threadCount;
        this.sessionCountFlag = builder.sessionCountFlag;
        this.pushType = builder.pushType;
    }

    /**
     * The buffer is allocated to the exact frame size, so its backing array holds the whole frame.
     */
    public byte[] getAsByteArray() {
        ByteBuffer byteBuffer = getAsByteBuffer();
        return byteBuffer.array();
    }

    /**
     * The attributes are built first because the header's length field needs their total size
     * before anything is written.
     */
    public ByteBuffer getAsByteBuffer() {
        // 1. BODY FIRST
        final List<WJPAttribute> attributes = new ArrayList<>();
        attributes.add(WJPAttribute.createUShortAttribute((byte) 1, connectionId));
        attributes.add(WJPAttribute.createIntAttribute((byte) 5, svri));
        attributes.add(WJPAttribute.createStringAttribute((byte) 3, serverName));
        // The server group name is optional; when it is null it is left out, and the attribute
        // count drops by one.
        if (serverGroupName != null) {
            attributes.add(WJPAttribute.createStringAttribute((byte) 2, serverGroupName));
        }
        attributes.add(WJPAttribute.createStringAttribute((byte) 4, routingId));
        attributes.add(WJPAttribute.createStringAttribute((byte) 7, routingName));
        attributes.add(WJPAttribute.createIntAttribute((byte) 8, threadCount));
        attributes.add(WJPAttribute.createIntAttribute((byte) 9, sessionCountFlag));
        attributes.add(WJPAttribute.createUShortAttribute((byte) 11, pushType));

        // The length covers the body only: the 2-byte attribute count, each attribute's size and a
        // trailing zero byte. Example: attributes totalling 60 bytes give 63, in a 75-byte buffer
        // with the header.
        int messageLength = 3; // 3: attribute number (2) + trailing '0x00' (1)
        for (WJPAttribute attr : attributes)
            messageLength += attr.size();

        final ByteBuffer buffer = ByteBuffer.allocate(12 + messageLength);
        buffer.order(ByteOrder.BIG_ENDIAN);

        // 2. HEADER
        buffer.putShort((short) WJPV2Constants.MAGIC_NUMBER);  // HEADER.MAGIC_NUMBER
        buffer.put(WJPV2Constants.VERSION);        // HEADER.VERSION
        buffer.put((byte) 0x01);        // HEADER.CMD
        buffer.putInt(messageLength);   // HEADER.MESSAGE_LENGTH
        buffer.putInt(0);               // HEADER.RESERVED

        // The count written here comes from the same list, so it matches whether or not the group
        // name was added.
        buffer.putShort((short) attributes.size()); // HEADER.ATTRIBUTE_NUMBER

        for (WJPAttribute attr : attributes) {
            attr.writeTo(buffer);
        }

        // The trailing zero byte, counted in the initial 3 of messageLength.
        buffer.put((byte) 0);

        // Flipping sets the limit to the bytes written and the position to 0, ready for reading or
        // sending.
        buffer.flip();
        return buffer;
    }

    /**
     * The required names are final and set in the constructor; each setter returns the builder so
     * calls can be chained.
     */
    public static class Builder {
        private int connectionId;
        private int svri;
        private final String serverName;
        private String serverGroupName;
        private final String routingId;
        private final String routingName;
        private int threadCount;
        private int sessionCountFlag;
        private int pushType;

        public Builder(String serverName, String routingId, String routingName) {
            this.serverName = serverName;
            this.routingId = routingId;
            this.routingName = routingName;

            // Optional Values
            this.connectionId = 0;
            // Defaults: svri -1, sessionCountFlag 1, and connectionId, threadCount and pushType 0.
            this.svri = -1;
            this.threadCount = 0;
            this.sessionCountFlag = 1;
            this.pushType = 0;
        }

        public WJPV2Registration build() {
            return new WJPV2Registration(this);
        }

        public Builder connectionId(int connectionId) {
            this.connectionId = connectionId;
            return this;
        }

        public Builder svri(int svri) {
            this.svri = svri;
            return this;
        }

        public Builder threadCount(int threadCount) {
            this.threadCount = threadCount;
            return this;
        }

        public Builder sessionCountFlag(int flag) {
            this.sessionCountFlag = flag;
            return this;
        }

        public Builder pushType(int pushType) {
            this.pushType = pushType;
            return this;
        }

        public Builder serverGroupName(String serverGroupName) {
            this.serverGroupName = serverGroupName;
            return this;
        }
    }
}
