/*
 * Models typed attributes that are written into a ByteBuffer as an id byte, then a type byte, then
 * an encoded value. Callers build them through the static factories. Each factory picks one of six
 * private subclasses, each with a type code from 0 to 5. Later the caller passes a buffer with at
 * least size() bytes left to writeTo. Each subclass keeps size() in step with the bytes its
 * writeTo emits. value() hands back the boxed value as whatever type the caller asks for.
 */
package jeus.servlet.webtob.v2;

import java.nio.ByteBuffer;
import java.util.Objects;

public abstract class WJPAttribute {
    /**
     * Written as the first byte of every serialized attribute.
     */
    protected final byte id;
    /**
     * Written as the second byte; each subclass fixes it in its constructor, so it tells a reader
     * which value encoding follows.
     */
    protected final byte type;

    protected WJPAttribute(byte id, byte type) {
        this.id = id;
        this.type = type;
    }

    public byte id() {
        return id;
    }

    public byte type() {
        return type;
    }

    /**
     * Counts every byte writeTo emits, the two leading bytes included, so callers can size a
     * buffer before writing.
     */
    public abstract int size();

    /**
     * The cast to T is unchecked, so asking for the wrong type fails with ClassCastException at
     * the caller's assignment, not inside this method.
     */
    public abstract <T> T value();

    public static WJPAttribute createStringAttribute(byte id, String value) {
        return new STRING(id, value);
    }

    public static WJPAttribute createByteAttribute(byte id, byte value) {
        return new BYTE(id, value);
    }

    public static WJPAttribute createIntAttribute(byte id, int value) {
        return new INTEGER(id, value);
    }

    public static WJPAttribute createLongAttribute(byte id, long value) {
        return new LONG(id, value);
    }

    public static WJPAttribute createBooleanAttribute(byte id, boolean value) {
        return new BOOLEAN(id, value);
    }

    public static WJPAttribute createUShortAttribute(byte id, int value) {
        return new USHORT(id, value);
    }

    /**
     * Writes at the buffer's current position in the buffer's own byte order; the message classes
     * in this package set big-endian before calling it.
     */
    public abstract void writeTo(ByteBuffer buffer);

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WJPAttribute)) {
            return false;
        }

        WJPAttribute o = (WJPAttribute) obj;

        // Attributes match only if id, type code, size and boxed value all agree, so an INTEGER
        // and a USHORT that both hold 5 differ by type code.
        return id == o.id && type == o.type && size() == o.size() && Objects.equals(value(), o.value());
    }

    @SuppressWarnings("unchecked")
    private static class STRING extends WJPAttribute {
        private final String value;

        private STRING(byte id, String value) {
            super(id, (byte) 0);
            // A null string is stored as empty, so size() is 4 and writeTo emits a zero length
            // followed by no bytes.
            this.value = value != null ? value : "";
        }

        @Override
        public int size() {
            // The size is id (1) + type (1) + length short (2) + one per encoded byte. For example,
            // "abc" gives 7.
            return 4 + value.getBytes().length;
        }

        @Override
        public <T> T value() {
            return (T) value;
        }

        @Override
        public void writeTo(ByteBuffer buffer) {
            buffer.put(id());
            buffer.put(type());
            // getBytes uses the platform default charset both here and in size(), so the two agree
            // on the length.
            byte[] bytes = ((String) value()).getBytes();
            // The byte length is narrowed to a short and written before the raw bytes.
            buffer.putShort((short) bytes.length);
            buffer.put(bytes);
        }
    }

    @SuppressWarnings("unchecked")
    private static class BYTE extends WJPAttribute {
        private final Byte value;

        private BYTE(byte id, byte value) {
            super(id, (byte) 1);
            this.value = value;
        }

        @Override
        public int size() {
            return 3;
        }

        @Override
        public <T> T value() {
            return (T) value;
        }

        @Override
        public void writeTo(ByteBuffer buffer) {
            buffer.put(id());
            buffer.put(type());
            buffer.put((Byte) value());
        }
    }

    @SuppressWarnings("unchecked")
    private static class USHORT extends WJPAttribute {
        private final Integer value;

        private USHORT(byte id, int value) {
            super(id, (byte) 2);
            this.value = value;
        }

        @Override
        public int size() {
            return 4;
        }

        @Override
        public <T> T value() {
            return (T) value;
        }

        @Override
        public void writeTo(ByteBuffer buffer) {
            buffer.put(id());
            buffer.put(type());
            // Only the low 16 bits are written, so values from 0 to 65535 fit; 65535 goes out as
            // two 0xFF bytes.
            buffer.putShort(value.shortValue());
        }
    }

    @SuppressWarnings("unchecked")
    private static class INTEGER extends WJPAttribute {
        private final Integer value;

        private INTEGER(byte id, int value) {
            super(id, (byte) 3);
            this.value = value;
        }

        @Override
        public int size() {
            return 6;
        }

        @Override
        public <T> T value() {
            return (T) value;
        }

        @Override
        public void writeTo(ByteBuffer buffer) {
            buffer.put(id());
            buffer.put(type());
            buffer.putInt(value);
        }
    }

    @SuppressWarnings("unchecked")
    private static class LONG extends WJPAttribute {
        private final Long value;

        private LONG(byte id, long value) {
            super(id, (byte) 4);
            this.value = value;
        }

        @Override
        public int size() {
            // Two leading bytes plus an eight-byte long.
            return 10;
        }

        @Override
        public <T> T value() {
            return (T) value;
        }

        @Override
        public void writeTo(ByteBuffer buffer) {
            buffer.put(id());
            buffer.put(type());
            buffer.putLong(value);
        }
    }

    @SuppressWarnings("unchecked")
    private static class BOOLEAN extends WJPAttribute {
        private final Boolean value;

        private BOOLEAN(byte id, boolean value) {
            super(id, (byte) 5);
            this.value = value;
        }

        @Override
        public int size() {
            return 3;
        }

        @Override
        public <T> T value() {
            return (T) value;
        }

        @Override
        public void writeTo(ByteBuffer buffer) {
            buffer.put(id());
            buffer.put(type());
            // true is sent as the byte 1 and false as 0.
            buffer.put(value ? (byte) 1 : 0);
        }
    }
}
