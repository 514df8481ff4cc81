package jeus.servlet.ajp13;

import java.nio.charset.StandardCharsets;

import jeus.io.buffer.Buffer;
import jeus.servlet.engine.Ajp13ServletRequest;
import jeus.servlet.engine.io.Ajp13InputStream;

/**
 * Reads the AJP13 wire types from a message payload: strings are a 2-byte length, the bytes and a
 * trailing 0, with length 0xFFFF for null; common header names and methods come as codes.
 */
public final class Ajp13Util {

    /** The CPong reply to a CPing: "AB", length 1, type 9. */
    public static final byte[] CPONG_ARRAY = Ajp13InputStream.CPONG_ARRAY;

    private Ajp13Util() {
    }

    /**
     * The method name of an AJP method code (1 = OPTIONS ... 27 = MKACTIVITY), or null if unknown.
     */
    public static String getMethod(byte code) {
        int index = (code & 0xff) - 1;
        String[] methods = Ajp13ServletRequest.METHOD_ARRAY;
        return index >= 0 && index < methods.length ? methods[index] : null;
    }

    public static byte[] getStringByteArray(Buffer buf) {
        int length = buf.getShort() & 0xffff;
        if (length == 0xffff) {
            return null;
        }
        byte[] bytes = new byte[length];
        buf.get(bytes);
        buf.get(); // trailing 0
        return bytes;
    }

    public static String getString(Buffer buf) {
        byte[] bytes = getStringByteArray(buf);
        return bytes == null ? null : new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /**
     * A header name: 0xA0nn codes a common header (see Ajp13ServletRequest.HEADER_ARRAY), any
     * other value is the length of a string.
     */
    public static String getHeaderName(Buffer buf) {
        int position = buf.position();
        int code = buf.getShort() & 0xffff;
        if ((code & 0xff00) == 0xa000) {
            int index = (code & 0xff) - 1;
            String[] names = Ajp13ServletRequest.HEADER_ARRAY;
            return index >= 0 && index < names.length ? names[index] : null;
        }
        buf.position(position);
        return getString(buf);
    }
}
