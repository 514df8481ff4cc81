package jeus.servlet.engine.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.util.IOUtil;
import jeus.util.message.JeusMessageBundles;

/**
 * Reads and writes the messages of a Tmax connection (see {@link TmaxHeader}).
 */
public final class TmaxUtil {
    /** Unregisters a connection; answered by 1105, or 2105 on error. */
    public static final int TM_TPROC_UNREG = 105;

    private TmaxUtil() {
    }

    /**
     * A new header with the magic number and the message type set, every other field 0.
     */
    public static byte[] makeHeader(TmaxHeader tmaxHeader, int msgtype) {
        byte[] header = new byte[tmaxHeader.TMAX_HEADER_SIZE()];
        writeInt(header, TmaxHeader.MAGIC, TmaxHeader.MAGIC_OFFSET);
        writeInt(header, msgtype, tmaxHeader.MSGTYPE_OFFSET());
        return header;
    }

    /**
     * The 4-byte big-endian int at offset.
     */
    public static int readInt(byte[] b, int offset) {
        return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16)
                | ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
    }

    public static void writeInt(byte[] b, int value, int offset) {
        b[offset] = (byte) (value >> 24);
        b[offset + 1] = (byte) (value >> 16);
        b[offset + 2] = (byte) (value >> 8);
        b[offset + 3] = (byte) value;
    }

    /**
     * Writes s into the name field at offset: its ISO-8859-1 bytes, cut to the field size, the
     * rest of the field zero.
     */
    public static void writeString(TmaxHeader tmaxHeader, byte[] b, String s, int offset) {
        int size = tmaxHeader.NAME_SIZE();
        Arrays.fill(b, offset, offset + size, (byte) 0);
        byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, b, offset, Math.min(bytes.length, size));
    }

    /**
     * Reads one whole header. The end of the stream before or within it, or a header without the
     * magic number, is an IOException.
     */
    public static byte[] recvHeader(TmaxHeader tmaxHeader, InputStream in) throws IOException {
        byte[] header = new byte[tmaxHeader.TMAX_HEADER_SIZE()];
        int size = IOUtil.readFully(in, header);
        if (size < header.length) {
            throw new EOFException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3171, size));
        }
        int magic = readInt(header, TmaxHeader.MAGIC_OFFSET);
        if (magic != TmaxHeader.MAGIC) {
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3172, magic));
        }
        return header;
    }

    /**
     * Reads exactly len bytes of message body; null for a length of 0 or less.
     */
    public static byte[] recvData(InputStream in, int len) throws IOException {
        if (len <= 0) {
            return null;
        }
        byte[] data = new byte[len];
        int size = IOUtil.readFully(in, data);
        if (size < len) {
            throw new EOFException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3165, size, len));
        }
        return data;
    }

    public static String byteArrayToHexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * Tells the peer that this connection leaves, with rcode as the reason. With waitReply, the
     * reply is read from in, and an error reply (2105) is an IOException.
     */
    public static void unregisterConnection(TmaxHeader tmaxHeader, OutputStream out, InputStream in,
                                            boolean waitReply, int rcode) throws IOException {
        byte[] header = makeHeader(tmaxHeader, TM_TPROC_UNREG);
        writeInt(header, rcode, tmaxHeader.RCODE_OFFSET());
        out.write(header);
        out.flush();
        if (waitReply) {
            byte[] reply = recvHeader(tmaxHeader, in);
            int msgtype = readInt(reply, tmaxHeader.MSGTYPE_OFFSET());
            if (msgtype != TM_TPROC_UNREG + 1000) {
                throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3920, msgtype));
            }
        }
    }
}
