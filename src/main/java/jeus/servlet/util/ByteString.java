package jeus.servlet.util;

import java.nio.charset.StandardCharsets;

/**
 * A byte sequence seen through a view on an array (not copied), or a String, as the request parsers
 * fill it. The bytes are read as ISO-8859-1, one char per byte, as they came on the wire.
 */
public final class ByteString {
    private byte[] bytes;
    private int offset;
    private int length;
    private String string;

    public ByteString() {
    }

    public ByteString(byte[] bytes) {
        if (bytes != null) {
            setBytes(bytes, 0, bytes.length);
        }
    }

    public ByteString(byte[] bytes, int offset, int length) {
        setBytes(bytes, offset, length);
    }

    public void setBytes(byte[] bytes, int offset, int length) {
        this.bytes = bytes;
        this.offset = offset;
        this.length = length;
        this.string = null;
    }

    public void setString(String string) {
        this.string = string;
        this.bytes = null;
        this.offset = 0;
        this.length = string == null ? 0 : string.length();
    }

    /**
     * Adds bytes at the end. The result is copied into a new array, as the view may share its
     * array with other data.
     */
    public void append(byte[] b, int off, int len) {
        byte[] old = getBytes();
        int oldLength = old == null ? 0 : length;
        byte[] joined = new byte[oldLength + len];
        if (old != null) {
            System.arraycopy(old, offset, joined, 0, oldLength);
        }
        System.arraycopy(b, off, joined, oldLength, len);
        setBytes(joined, 0, joined.length);
    }

    /**
     * The array of the view (see getOffset and getLength); a String value is turned into bytes.
     */
    public byte[] getBytes() {
        if (bytes == null && string != null) {
            bytes = string.getBytes(StandardCharsets.ISO_8859_1);
            offset = 0;
            length = bytes.length;
        }
        return bytes;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }

    /**
     * Index of the first c, counted from the offset, or -1.
     */
    public int indexOf(char c) {
        if (bytes == null) {
            return string == null ? -1 : string.indexOf(c);
        }
        for (int i = 0; i < length; i++) {
            if ((char) (bytes[offset + i] & 0xff) == c) {
                return i;
            }
        }
        return -1;
    }

    public String getString() {
        return toString();
    }

    public void recycle() {
        bytes = null;
        string = null;
        offset = 0;
        length = 0;
    }

    /**
     * The value as a String (cached), or null when nothing is set.
     */
    @Override
    public String toString() {
        if (string == null && bytes != null) {
            string = new String(bytes, offset, length, StandardCharsets.ISO_8859_1);
        }
        return string;
    }
}
