package jeus.servlet.engine.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.Ajp13ServletRequest;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.util.ByteString;
import jeus.servlet.util.IOUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

/**
 * AJP 13 server-side input stream
 */
public class Ajp13InputStream extends InputStream implements Ajp13Constants {
    /**
     * While true, the next body read takes the packet header straight from the socket without
     * sending GET_BODY_CHUNK first. It is cleared after that first read.
     */
    private boolean first = true;

    // ------------------------------------------------------------- Properties

    private Ajp13ServletRequest request;

    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener");

    private final static byte[] GET_BODY_CHUNK = {65, 66, 0, 3, 6, 31, -6};

    public static final byte[] CPONG_ARRAY = {65, 66, 0, 1, 9};


    private final static String JVM_DEFAULT_CHARSET_NAME = Charset.defaultCharset().name();

    // ----------------------------------------------------------- Constructors

    private final InputStream is;
    private final byte[] ajp13Header;

    /**
     * Construct an input stream for reading an HTTP request.
     *
     * @param is input stream
     */
    public Ajp13InputStream(InputStream is) {
        this.is = is;
        // Sized to the 7-byte body-packet prefix, but readAjp13PacketHeader fills only its first 4
        // bytes.
        ajp13Header = new byte[7];
    }

    // ------------------------------------------------------ Internal Methods

    /**
     * Set the request to which this input stream is connected.
     */
    public void setRequest(Ajp13ServletRequest request) {
        this.request = request;
    }

    private Ajp13OutputStream out;

    public void setOutputStream(Ajp13OutputStream out) {
        this.out = out;
    }

    public void clear() {
        // Resets only the per-packet parse state. remainedMessageBodyLength is set again by
        // readAjp13PacketHeader.
        httpHeaderPos = 0;
        payloadLength = 0;

    }

    private byte getOPCode() throws IOException {
        byte opcode = (byte) is.read();
        // The opcode byte counts against the payload, so the remaining count stays in step with
        // what has been taken from the socket.
        remainedMessageBodyLength--;
        return opcode;
    }

    private void readAjp13PacketHeader() throws IOException {
        // Reads the 2-byte magic and the 2-byte payload length. Any first short other than 4660 is
        // rejected.
        if (IOUtil.readFully(is, ajp13Header, 0, PACKET_HEADER_SIZE) < 0) {
            throw new EOFException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3731));
        }
        int magic = getHeaderShort(0);
        if (magic != 4660) {
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3732,
                    new Object[]{Integer.toHexString(magic)}));
        }
        int payloadLength = getHeaderShort(2);
        this.payloadLength = payloadLength;
        // The payload length excludes these 4 header bytes, so remainedMessageBodyLength counts
        // what is still unread of the payload.
        remainedMessageBodyLength = payloadLength;
        if (payloadLength < 0) {
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3733,
                    new Object[]{Integer.valueOf(payloadLength)}));
        }
    }

    private void requestNextBody() throws IOException {
        clear();
        // The command is written and flushed before the header read blocks, so the peer has
        // something to answer.
        out.writeCommand(GET_BODY_CHUNK);
        readAjp13PacketHeader();
    }

    /**
     * Read a single byte from the input stream.
     *
     * @return next byte in the stream or -1 if none available
     * @exception IOException An I/O error occurred
     */
    public int read() throws IOException {
        final byte[] b = new byte[1];
        final int rc = read(b, 0, 1);
        // Masks to 0..255 so a data byte of 0xFF is not mistaken for end of stream (-1).
        return (rc > 0) ? b[0] & 0xff : rc;
    }

    /**
     * Read bytes from the input stream.
     *
     * @param b   byte array into which we're to read
     * @param off offset into the array at which to start reading
     * @param len maximum number of bytes to be read
     * @return number of bytes actually read or -1 for end-of-stream
     * @exception IOException An I/O error occurred
     */
    public int read(byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        } else if ((off < 0) || (len < 0) || (len > (b.length - off))) {
            throw new IndexOutOfBoundsException();
        }

        // Zero or less means the current packet is used up, so a new one is needed before any more
        // data can be returned.
        if (remainedMessageBodyLength <= 0) {
            if (first && request.getContentLength() > 0) {
                first = false;
                // 在调用API前，用户调用HttpServletRequest.getInputStream()时，
                // 容器会先读取InputStream
                // 最终会读取到Header中的Content-length，因为接下来就是要读取Body
                readAjp13PacketHeader();
            } else {
                if (request.getContentLength() == 0) {
                    // 若Content-length为0，不用发"GET BODY"命令
                    closed = true;
                } else {
                    if (request.isClearPostData()) {
                        return -1;
                    }
                    // 若用户通过API读取结束后再次调用read的情况，则发"GET BODY"命令
                    requestNextBody();
                }
            }
            // An empty payload marks the end of the body. This read and later ones return -1.
            if (remainedMessageBodyLength == 0) {
                closed = true;
            }
            if (remainedMessageBodyLength <= 0) {
                return -1;
            }
            // The payload starts with a 2-byte chunk length. After skipping it, the remainder
            // equals the data bytes: payload 102 leaves 100.
            removeDataLength();
            // A chunk of length 0 (payload 2, as mod_proxy_ajp ends a chunked body) ends it too.
            if (remainedMessageBodyLength <= 0) {
                closed = true;
                return -1;
            }
        }

        // Capped at what is left in the packet so a read never consumes the next packet's header.
        // Callers may get fewer than len bytes.
        int numRead = Math.min(remainedMessageBodyLength, len);
        int read = is.read(b, off, numRead);
        if (read > 0)
            remainedMessageBodyLength -= read;

        if (read == -1)
        {
            is.close();
        }
        return read;
    }


    /**
     * Returns the number of bytes that can be read
     *
     * @return the number of remained message body size
     * @exception IOException An I/O error occurred
     */
    public int available() throws IOException {
        return remainedMessageBodyLength;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }

    /**
     * Skips the 2-byte data length that precedes the body chunk data.
     */
    private void removeDataLength() throws IOException {
        is.read();
        is.read();
        remainedMessageBodyLength -= 2;
    }

    /**
     * Set when the request body has been fully consumed.
     */
    protected volatile boolean closed;

    // ---------------------------------------------------- Non-public methods

    /**
     * Get an unsigned 16-bit integer value from the AJP packet header.
     *
     * @return the value read
     */
    private int getHeaderShort(int pos) {
        // Big-endian and unsigned: bytes 0x01 0x02 give 258. The result is never negative.
        final int b1 = ajp13Header[pos] & 0xff;
        final int b2 = ajp13Header[pos + 1] & 0xff;

        return (b1 << 8) + b2;
    }


    // ---------------------------------------------------- Header Access

    private int httpHeaderPos;
    private int payloadLength;
    int remainedMessageBodyLength;

    /**
     * Get an unsigned 16-bit integer value from the AJP 1.3 header.
     *
     * @return The value read
     */
    public int getShort(byte[] buf) {
        // Every getter advances httpHeaderPos and lowers remainedMessageBodyLength by the same
        // count, so both track one read position.
        final int result = peekShort(buf);
        httpHeaderPos += 2;
        remainedMessageBodyLength -= 2;
        return result;
    }

    public int peekShort(byte[] buf) {
        // Reads without moving httpHeaderPos.
        final int b1 = buf[httpHeaderPos] & 0xff;
        final int b2 = buf[httpHeaderPos + 1] & 0xff;

        return (b1 << 8) + b2;
    }

    /**
     * Get a byte value from the AJP 1.3 header.
     *
     * @return The value read
     */
    public byte getByte(byte[] buf) {
        final byte res = buf[httpHeaderPos];
        httpHeaderPos++;
        remainedMessageBodyLength--;
        return res;
    }

    /**
     * Get a boolean (8-bit) value from an HTTP header.
     *
     * @return The value read
     */
    public boolean getBool(byte[] buf) {
        return getByte(buf) == 1;
    }

    /**
     * Get a String value from an AJP 1.3 header.
     *
     * @return The value read
     */
    public String getString(byte[] buf) {
        return getString(buf, JVM_DEFAULT_CHARSET_NAME);
    }

    /**
     * Get a String value from an AJP 1.3 header.
     *
     * @return The value read
     */
    public String getString(byte[] buf, String enc) {
        // Wire layout is a 2-byte length, the bytes, then a trailing 0. A length of 0xFFFF marks
        // null.
        final int length = getShort(buf);

        // Not a length...
        if ((length == 0xFFFF) || (length == -1)) {
            return null;
        }

        validatePos(httpHeaderPos + length + 1);
        String s;
        try {
            s = new String(buf, httpHeaderPos, length, enc);
        } catch (UnsupportedEncodingException uee) {
            // An unknown encoding name falls back to the platform default instead of failing.
            s = new String(buf, httpHeaderPos, length);
        }
        httpHeaderPos += length;
        httpHeaderPos++; // For trailing \0
        remainedMessageBodyLength -= length;
        remainedMessageBodyLength--;
        return s;
    }

    /**
     * Get a byte chunk (uncopied) with a String value from an AJP 1.3 header.
     */
    public void getBytes(byte[] buf, ByteString mb) {
        final int length = getShort(buf);

        // Not a length...
        if ((length == 0xFFFF) || (length == -1)) {
            // The null marker leaves mb empty instead of pointing at earlier bytes.
            mb.recycle();
            return;
        }

        validatePos(httpHeaderPos + length + 1);
        mb.setBytes(buf, httpHeaderPos, length);
        mb.toString();

        httpHeaderPos += length;
        remainedMessageBodyLength -= length;

        httpHeaderPos++; // For trailing \0
        remainedMessageBodyLength--;
    }

    private void validatePos(int posToTest) {
        // buf holds the 4-byte packet header plus the payload, so the end position may be at most
        // payloadLength + 4. With payload 100, position 104 passes and 105 throws.
        if (posToTest > payloadLength + PACKET_HEADER_SIZE) {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    public int getPayloadLength() {
        return payloadLength;
    }

}
