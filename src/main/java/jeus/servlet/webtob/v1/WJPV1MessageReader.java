/*
 * Decodes version-1 frames from a Buffer using a two-state machine. In HEADER it needs the full
 * 96-byte header, checks the magic number and reads every field. Most types yield a finished
 * message at once, but an HTTP request is kept and the state switches to PAYLOAD. In PAYLOAD it
 * waits until all encoded HTTP fields are buffered and turns them into a request line, a header
 * map and environment entries. It then attaches the result to the kept Request and returns to
 * HEADER. An underflow result consumes nothing, so the caller can call process again once more
 * bytes arrive.
 */
package jeus.servlet.webtob.v1;

import java.io.IOException;

import jeus.io.buffer.Buffer;
import jeus.servlet.http.CaseInsensitiveHeaderNameMap;
import jeus.servlet.http.HttpRequest;
import jeus.servlet.http.RequestLine;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.util.ByteString;
import jeus.servlet.util.ParseResult;
import jeus.servlet.util.StringUtil;
import jeus.servlet.webtob.WJPMessageReader;
import jeus.servlet.webtob.WebtoBParsingPolicy;
import jeus.util.message.JeusMessageBundles;

public class WJPV1MessageReader extends WJPMessageReader implements WJPV1Constants {
    protected enum State {HEADER, PAYLOAD}

    protected State state = State.HEADER;

    /**
     * When true, the upper 32 bits read at CONTENT_LENGTH_LONG_OFFSET and MSIZE_LONG_OFFSET are
     * joined with the lower fields to give 64-bit lengths.
     */
    private final boolean useLongType;
    /**
     * Holds the Request whose payload is still awaited. It is set when the state moves to PAYLOAD.
     */
    private WJPV1Message message;

    public WJPV1MessageReader(WebtoBParsingPolicy policy, boolean useLongType) {
        super(policy);
        this.useLongType = useLongType;
    }

    @Override
    public ParseResult process(Buffer buffer) throws IOException {
        if (state == State.HEADER) {
            ParseResult result = processHeader(buffer);
            // A null result means either an HTTP request, whose payload is then parsed in this
            // same call, or a type that processHeader does not handle.
            if (result != null) {
                return result;
            }
        }

        if (state == State.PAYLOAD) {
            return processPayload(buffer);
        }

        // Reached for an unhandled message type: its 96 header bytes have been consumed and no
        // message is produced.
        return null;
    }

    private ParseResult processHeader(Buffer buffer) throws IOException {
        // For example, with 40 bytes buffered this asks for 56 more.
        if (buffer.remaining() < HEADER_SIZE) {
            return ParseResult.underflow(HEADER_SIZE - buffer.remaining());
        }
        int magic = buffer.getInt();
        if (magic != MAGIC_NUMBER) {
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3361, magic));
        }
        buffer.getInt(); // seqno
        buffer.getInt(); // contype
        // The int at offset 12 has no named offset and is skipped.
        buffer.getInt();
        int messageType = buffer.getInt();
        int rcode = buffer.getInt();
        int clientId = buffer.getInt();
        buffer.getInt(); // etc
        // Read as a signed int and widened. Without long type, a size above 2^31-1 comes out
        // negative.
        long contentLength = buffer.getInt();
        int contentLengthUpper = buffer.getInt();
        buffer.getInt(); // thread threshold
        buffer.getInt(); // xidseqno
        int msizeUpper = buffer.getInt();
        // Skipping the 16-byte subtype and the 16-byte node name lands the next read on
        // MSIZE_OFFSET 84.
        buffer.position(buffer.position() + 16); // subtype

        buffer.position(buffer.position() + 16); // node name
        long payloadLength = buffer.getInt();
        int svciFlag = buffer.getInt();
        int svciCd = buffer.getInt();

        if (this.useLongType) {
            // Masking keeps the lower half unsigned. For example, upper 1 and lower 0x80000000
            // give 4294967296 + 2147483648 = 6442450944; without the mask, sign extension would
            // subtract 2^32.
            contentLength = (((long) contentLengthUpper << 32) + (contentLength & 0xFFFFFFFFL));
            payloadLength = (((long) msizeUpper << 32) + (payloadLength & 0xFFFFFFFFL));
        }

        if (messageType == WJPV1Constants.TM_PING_REQUEST) {
            WJPV1Message message = new WJPV1Message.Ping();
            return ParseResult.ok(message);
        } else if (messageType == WJPV1Constants.TM_HTTP_REG_REPLY) {
            WJPV1Message message = new WJPV1Message.Registration(rcode, clientId, svciFlag, svciCd);
            // A registration reply must carry no payload, so any positive size is an error.
            if (payloadLength > 0) {
                throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3348, payloadLength));
            }
            return ParseResult.ok(message);
        } else if (messageType == WJPV1Constants.TM_HTTP_REQUEST) {
            WJPV1Message message = new WJPV1Message.Request(payloadLength, contentLength);
            // Nothing is returned, so process goes straight on to processPayload with the bytes
            // that follow the header.
            this.state = State.PAYLOAD;
            this.message = message;
        } else if (messageType == WJPV1Constants.TM_DOWN_REQUEST) {
            // Only the low byte of svciFlag is kept as the shutdown reason.
            WJPV1Message message = new WJPV1Message.Down((byte) (svciFlag & 0xff));
            return ParseResult.ok(message);
        } else if (messageType == WJPV1Constants.TM_CLIENT_CLOSED) {
            WJPV1Message message = new WJPV1Message.ClientClosed();
            return ParseResult.ok(message);
        } else if (messageType == WJPV1Constants.TM_TPROC_UNREG_REPLY) {
            WJPV1Message message = new WJPV1Message.Unregister();
            return ParseResult.ok(message);
        } else if (messageType == WJPV1Constants.TM_TPROC_UNREG_EREPLY) {
            WJPV1Message message = new WJPV1Message.UnregisterError();
            return ParseResult.ok(message);
        }

        // Any other type leaves the state at HEADER and returns null after consuming the header.
        return null;
    }

    private ParseResult processPayload(Buffer buffer) throws IOException {
        assert (this.message != null);
        assert (this.message instanceof WJPV1Message.Request);

        WJPV1Message.Request request = (WJPV1Message.Request) this.message;
        // The encoded fields take the payload minus the body: messageSize 500 and contentLength
        // 120 leave 380 bytes to parse here. The body bytes are not read in this method.
        long headerSize = request.getMessageSize() - request.getContentLength();
        // Keeping the value within 0..Integer.MAX_VALUE makes the int cast below exact.
        if (headerSize < 0 || headerSize > Integer.MAX_VALUE) {
            throw new IOException("Invalid HTTP header size: " + headerSize);
        }
        int httpHeaderSize = (int) headerSize;
        // No bytes have been read yet, so the position is unchanged when this underflows.
        if (buffer.remaining() < httpHeaderSize) {
            return ParseResult.underflow(httpHeaderSize - buffer.remaining());
        }

        CaseInsensitiveHeaderNameMap<ByteString> headerMap = new CaseInsensitiveHeaderNameMap<>();
        String method = null;
        String requestUri = null;
        String protocol = null;

        int offset = buffer.position();
        // Each field is four ASCII decimal digits giving the value length, then a one-byte id,
        // then that many value bytes. For example, "0003" 'M' "GET" takes 8 bytes. The loop ends
        // once exactly httpHeaderSize bytes are consumed.
        while (buffer.position() - offset < httpHeaderSize) {
            // get size
            if (httpHeaderSize - (buffer.position() - offset) < 4) {
                throw new IOException("Truncated field size in HTTP header");
            }
            int fieldSize = getFieldSize(buffer);
            if (fieldSize < 0) {
                throw new IOException("Invalid field size in HTTP header");
            }
            // A zero size that ends exactly at the boundary acts as a terminator with no id byte.
            if (fieldSize == 0 && (buffer.position() - offset) == httpHeaderSize) {
                break;
            }
            // The id byte plus the value must fit in what is left, or the reads would run past the
            // fields.
            if (httpHeaderSize - (buffer.position() - offset) < 1 + fieldSize) {
                throw new IOException("Field size exceeds HTTP header size: " + fieldSize);
            }

            // get id
            byte id = buffer.get();
            String field = null;
            // Header values are copied as raw bytes below, so only the other ids are decoded as
            // strings here. Their value is skipped at once, which includes unknown ids that fall
            // to the default case.
            if (id != 'H') {
                field = StringUtil.byteArrayToString(buffer.array(), buffer.arrayOffset() + buffer.position(), fieldSize);
                buffer.position(buffer.position() + fieldSize);
            }

            switch (id) {
                case 'M': // Method
                    method = field;
                    break;
                case 'R': // Request URI
                    requestUri = field;
                    break;
                case 'P': // Protocol
                    protocol = field;
                    break;
                case 'H': // Header
                    // The value bytes are copied out of a slice, the slice is freed, and the main
                    // buffer's position is moved past the value.
                    Buffer temp = buffer.slice(buffer.position(), buffer.position() + fieldSize);
                    buffer.position(buffer.position() + fieldSize);
                    byte[] headerLine = new byte[temp.remaining()];
                    temp.get(headerLine);
                    temp.free();

                    // The first tab splits name from value. The value is kept as bytes without its
                    // tab.
                    int sep = indexOf(headerLine, '\t');

                    // continue goes on to the next field. The position is already past this value,
                    // so the loop stays in step.
                    if (sep == -1) {
                        if (logger.isLoggable(JeusMessage_WebContainer2._3359_LEVEL)) {
                            logger.log(JeusMessage_WebContainer2._3359_LEVEL, JeusMessage_WebContainer2._3359,
                                    StringUtil.byteArrayToString(headerLine, 0, headerLine.length));
                        }
                        continue;
                    }

                    String name = StringUtil.byteArrayToString(headerLine, 0, sep);
                    headerMap.put(name, new ByteString(headerLine, sep + 1, headerLine.length - sep - 1));
                    break;
                case 'E': // Environment
                    String nameValue = field;
                    // Environment entries are split on the first tab in the same way:
                    // "NAME\tvalue" becomes the name NAME and the value "value".
                    sep = nameValue.indexOf('\t');

                    if (sep == -1) {
                        if (logger.isLoggable(JeusMessage_WebContainer2._3358_LEVEL)) {
                            logger.log(JeusMessage_WebContainer2._3358_LEVEL, JeusMessage_WebContainer2._3358, nameValue);
                        }
                        continue;
                    }

                    request.addEnv(nameValue.substring(0, sep), nameValue.substring(sep + 1));
                    break;

                default:
            }
        }

        // Any of method, URI or protocol stays null if its field was absent.
        RequestLine requestLine = new RequestLine(method, requestUri, protocol);
        request.setHttpRequest(new HttpRequest(requestLine, headerMap));
        // Returning to HEADER makes the next call read a new frame header.
        this.state = State.HEADER;
        return ParseResult.ok(this.message);
    }

    private int getFieldSize(Buffer buffer) {
        int size = 0;
        boolean valid = true;
        for (int i = 0; i < 4; i++) {
            // Each byte minus '0' is one decimal digit, so "0123" gives 123. All four bytes are
            // always consumed, and any non-digit makes the result -1.
            int digit = buffer.get() - '0';
            if (digit < 0 || digit > 9) {
                valid = false;
            }
            size = size * 10 + digit;
        }
        return valid ? size : -1;
    }

    /**
     * Returns the index of the first byte equal to target, or -1 if there is none.
     */
    private int indexOf(byte[] array, int target) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == target) {
                return i;
            }
        }
        return -1;
    }
}
