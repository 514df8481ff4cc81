/*
 * Decodes WJPv2 frames from a byte buffer into message objects. process runs a two-state machine.
 * In HEADER it reads the fixed 12-byte header (magic, version, info byte, length, reserved) and
 * either returns a header-only message at once or stores a pending message and switches to
 * PAYLOAD. In PAYLOAD it waits until the declared payload is fully buffered, parses it and
 * switches back to HEADER. The pending message and the state carry over between calls, so after an
 * underflow result the same reader must be given the rest of the stream. HTTP request payloads
 * hold request line codes, attributes and headers, and these are checked against the parsing
 * policy limits.
 */
package jeus.servlet.webtob.v2;

import java.io.IOException;
import java.nio.charset.Charset;

import jeus.io.buffer.Buffer;
import jeus.servlet.engine.WJPV2Header;
import jeus.servlet.http.CaseInsensitiveHeaderNameMap;
import jeus.servlet.http.HttpRequest;
import jeus.servlet.http.RequestLine;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.util.ByteString;
import jeus.servlet.util.ParseResult;
import jeus.servlet.webtob.WJPMessageReader;
import jeus.servlet.webtob.WebtoBParsingPolicy;
import jeus.util.message.JeusMessageBundles;

public class WJPV2MessageReader  extends WJPMessageReader implements WJPV2Constants {

    /**
     * HEADER expects the next bytes to be a frame header; PAYLOAD means a header has been read and
     * its message still awaits its body.
     */
    protected enum State { HEADER, PAYLOAD }

    protected State state = State.HEADER;
    /**
     * Message whose header was read in HEADER state and whose payload is still pending; replaced
     * on each payload-bearing header.
     */
    private WJPV2Message message;

    public WJPV2MessageReader(WebtoBParsingPolicy policy) {
        super(policy);
    }

    /**
     * A null result from processHeader means either the state moved to PAYLOAD, so the payload is
     * parsed in this same call, or the type matched no branch. On an underflow result the state is
     * left as it is, so the next call resumes at the same step.
     */
    @Override
    public ParseResult process(Buffer buffer)  throws IOException {

        if (state == State.HEADER) {
            ParseResult result = processHeader(buffer);
            if (result != null) {
                return result;
            }
        }

        if (state == State.PAYLOAD) {
            return processPayload(buffer);
        }

        return null;
    }

    private ParseResult processHeader(Buffer buffer) {
        // A header is 12 bytes: 2 magic, 1 version, 1 info, 4 length and 4 reserved. Nothing is
        // consumed until all of them are present.
        if (buffer.remaining() < 12) {
            return ParseResult.underflow(12);
        }

        // process header
        // 1. MAGIC NUMBER
        int magic = buffer.getShort(); // HEADER.MAGIC_NUMBER

        // A wrong magic number or version ends the parse with an unchecked exception instead of a
        // ParseResult.
        if (magic != 5678) {
            throw new WJPV2MessageReaderException(
                    JeusMessageBundles.getMessage(
                            JeusMessage_WebContainer2._3361,
                            new Object[]{Integer.valueOf(magic)}
                    )
            );
        }

        // 2. VERSION
        byte version = buffer.get(); // HEADER.VERSION

        if (version != 2) {
            throw new WJPV2MessageReaderException(
                    JeusMessageBundles.getMessage(
                            JeusMessage_WebContainer2._3366,
                            new Object[]{Byte.valueOf(version)}
                    )
            );
        }

        // 3. CMD & FLAGS
        byte info = buffer.get(); // HEADER.CMD & HEADER.FLAGS
        // The low four bits give the message type, bit 0x80 gives last and bit 0x40 gives
        // closeClient. Example: info 0xC4 gives type 4 with both flags true.
        byte type = (byte) (info & 0x0f);
        boolean last = (info & 0x80) == 0x80;
        boolean closeClient = (info & 0x40) == 0x40;

        // 4. MESSAGE LENGTH
        int messageLength = buffer.getInt(); // HEADER.MESSAGE_LENGTH

        // 5. RESERVED
        int reserved = buffer.getInt(); // HEADER.RESERVED

        // Type 0 is a control message with no payload. Its control code is the top byte of the
        // length field, so 0x03000000 gives control type 3, and the reserved field is passed to
        // the message.
        if (type == 0) {
            byte controlType = (byte)((messageLength >> 24) & 0x000000ff);
            WJPV2Message message = new WJPV2Message.Control(controlType, reserved);
            return ParseResult.ok(message);
        }

        // Types 1, 4 and 10 carry a payload. They only store the message and switch state, so
        // processHeader returns null and process goes on to the payload.
        if (type == 1) {
            WJPV2Message message = new WJPV2Message.Registration(messageLength);
            // Transition to processPayload
            state = State.PAYLOAD;
            this.message = message;
        }

        // Type 2 is a ping with no body.
        if (type == 2) {
            WJPV2Message message = new WJPV2Message.Ping();
            return ParseResult.ok(message);
        }

        if (type == 4) {
            WJPV2Message message = new WJPV2Message.Request(type, messageLength);
            // Transition to processPayload
            state = State.PAYLOAD;
            this.message = message;
        }

        if (type == 10) {
            WJPV2Message message = new WJPV2Message.WebSocketRequest(messageLength);
            // Transition to processPayload
            state = State.PAYLOAD;
            this.message = message;
        }

        return null;
    }

    private ParseResult processPayload(Buffer buffer) throws IOException {
        assert message != null;

        // The whole payload must be buffered before any of it is read, so the field readers below
        // never run short in the middle of a message.
        if (buffer.remaining() < message.getPayloadLength()) {
            return ParseResult.underflow(message.getPayloadLength());
        }

        if (message.getType() == 4) {
            processHttpRequest(buffer, message);
        } else if (message.getType() == 10) {
            // For WebSocket frames the attributes come first and the rest of the payload is the
            // frame data. Example: a payload length of 100 with attributes taking 8 bytes leaves
            // 92 bytes, sliced from the current position.
            final int start = buffer.position();
            processAttribute(buffer, message, false);
            final int messageLength = message.getPayloadLength() - (buffer.position() - start);
            ((WJPV2Message.WebSocketRequest)message).setMessage(buffer.slice(buffer.position(), buffer.position() + messageLength));
        } else {
            processAttribute(buffer, message, false);
        }

        // Ready for the next frame; the old message is replaced when the next payload-bearing
        // header arrives.
        state = State.HEADER;
        return ParseResult.ok(message);
    }

    private void processHttpRequest(Buffer buffer, WJPV2Message message) throws IOException {

        WJPV2Message.Request request = (WJPV2Message.Request) message;

        // Consumes the 4-byte header length field; each field after it is read through its own
        // count or length prefix.
        int headerLength = buffer.getInt();
        // Wire order: method code, protocol code, request URI string, attribute block, header
        // count, then header name/value pairs.
        String method = readMethod(buffer);
        String protocol = readProtocol(buffer);
        String requestUri = readString(buffer);

        processAttribute(buffer, request, false);

        // Attribute id 12 holds the query string. If its length in characters exceeds the policy
        // limit, it is logged and rejected with an IOException.
        final String queryString = message.getAttribute((byte) 12) == null ? null : (String)message.getAttribute((byte) 12).value();
        if (policy != null && queryString != null && queryString.length() > policy.maxQueryStringSize()) {
            if(logger.isLoggable(JeusMessage_WebContainer2._3813_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3813_LEVEL, JeusMessage_WebContainer2._3813,
                        queryString.length(), policy.maxQueryStringSize(), requestUri);
            }
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3814));
        }

        // A positive policy maximum rejects requests that have more headers than it allows; a
        // maximum of zero or below turns the check off.
        final int headerNumber = buffer.getShort();
        if (policy != null) {
            final int maxHeaderCount = policy.maxHeaderCount();
            if (maxHeaderCount > 0 && headerNumber > maxHeaderCount) {
                if(logger.isLoggable(JeusMessage_WebContainer2._3801_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3801_LEVEL, JeusMessage_WebContainer2._3801, maxHeaderCount, requestUri);
                }
                throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3802));
            }
        }

        CaseInsensitiveHeaderNameMap<ByteString> headerMap = new CaseInsensitiveHeaderNameMap<>();
        for (int i = 0; i < headerNumber; i++) {
            String name = readHeaderName(buffer);
            ByteString value = readHeaderValue(buffer);
            if (policy != null) {
                final int maxHeaderSize = policy.maxHeaderSize();
                if (maxHeaderSize > 0) {
                    // The size is the name's bytes in the platform default charset, plus the value
                    // bytes, plus one. Example: Host with the value a.com counts 4 + 5 + 1 = 10.
                    final int size = name.getBytes().length + value.getLength() + 1;
                    if (size > maxHeaderSize) {
                        if(logger.isLoggable(JeusMessage_WebContainer2._3803_LEVEL)) {
                            logger.log(JeusMessage_WebContainer2._3803_LEVEL, JeusMessage_WebContainer2._3803, size, maxHeaderSize, requestUri);
                        }
                        throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3804));
                    }
                }
            }
            // An unknown header id gives a null name, which is not added to the map; its value has
            // already been read.
            if (name != null) {
                headerMap.put(name, value);
            }
        }

        RequestLine requestLine = new RequestLine(method, requestUri, protocol);
        requestLine.setQueryString(queryString);
        request.setHttpRequest(new HttpRequest(requestLine, headerMap));
    }

    /**
     * Reads a 16-bit attribute count followed by id, type and value entries; readAttributeLength
     * first skips a leading 16-bit length field.
     */
    private void processAttribute(Buffer buffer, WJPV2Message message, boolean readAttributeLength) {
        if (readAttributeLength) {
            // HEADER.ATTRIBUTE_LENGTH
            buffer.getShort();
        }

        // HEADER.ATTRIBUTE_NUMBER
        int attributesNumber = buffer.getShort();

        for (int i = 0; i < attributesNumber; i++) {
            // HEADER.ATTRIBUTE_ID
            byte attributeId = buffer.get();
            // VALUE.TYPE
            byte attributeType = buffer.get();
            // Type codes: 0 string, 1 byte, 2 short widened to int, 3 int, 4 long and 5 boolean,
            // where only a byte of 1 counts as true.
            if (attributeType == 4) {
                long value = buffer.getLong();
                message.putAttribute(attributeId, WJPAttribute.createLongAttribute(attributeId, value));
            }
            if (attributeType == 3) {
                int value = buffer.getInt();
                message.putAttribute(attributeId, WJPAttribute.createIntAttribute(attributeId, value));
            }
            if (attributeType == 2) {
                int value = buffer.getShort();
                message.putAttribute(attributeId, WJPAttribute.createIntAttribute(attributeId, value));
            }
            if (attributeType == 1) {
                byte value = buffer.get();
                message.putAttribute(attributeId, WJPAttribute.createByteAttribute(attributeId, value));
            }
            if (attributeType == 5) {
                boolean value = buffer.get() == 1;
                message.putAttribute(attributeId, WJPAttribute.createBooleanAttribute(attributeId, value));
            }
            if (attributeType == 0) {
                String value = readString(buffer);
                message.putAttribute(attributeId, WJPAttribute.createStringAttribute(attributeId, value));
            }
        }
    }

    /**
     * Code 0 means the method name follows as a length-prefixed string. Any other code indexes the
     * method table, and a code past its end is logged and gives null.
     */
    private String readMethod(Buffer buffer) {
        byte method = buffer.get();
        if (method == 0) {
            return readString(buffer);
        }

        if (method >= WJPV2Header.METHOD_ARRAY.length) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3374_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3374_LEVEL, JeusMessage_WebContainer2._3374, method);
            }
            return null;
        }

        return WJPV2Header.METHOD_ARRAY[method];
    }

    /**
     * Same scheme as readMethod, using the RequestLine version table.
     */
    private String readProtocol(Buffer buffer) {
        byte protocol = buffer.get();
        if (protocol == 0) {
            return readString(buffer);
        }
        if (protocol >= RequestLine.VERSION.length) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3374_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3374_LEVEL, JeusMessage_WebContainer2._3375, protocol);
            }
            return null;
        }

        return RequestLine.VERSION[protocol];
    }

    private String readHeaderName(Buffer buffer) {
        byte headerId = buffer.get();
        if (headerId == 0) {
            // Accept any header
            return readString(buffer);
        }

        if (headerId >= WJPV2Header.HTTP_HEADER_ARRAY.length) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3375_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3375_LEVEL, JeusMessage_WebContainer2._3375, headerId);
            }
            return null;
        }

        return WJPV2Header.HTTP_HEADER_ARRAY[headerId];
    }

    private ByteString readHeaderValue(Buffer buffer) {
        // The length prefix is read as unsigned 16-bit, so a value holds 0 to 65535 raw bytes.
        final byte[] value = new byte[buffer.getShort() & 0xffff];
        buffer.get(value, 0, value.length);

        return new ByteString(value);
    }

    /**
     * A string is an unsigned 16-bit length followed by that many bytes, decoded as ISO-8859-1 so
     * that each byte maps to one char. A length larger than what is left in the buffer throws
     * instead of reading.
     */
    private String readString(Buffer buffer) {
        int length = buffer.getShort() & 0xffff;
        if (length > buffer.remaining()) {
            throw new WJPV2MessageReaderException("Invalid string length: " + length
                    + " (remaining: " + buffer.remaining() + ")");
        }
        byte[] b = new byte[length];
        buffer.get(b, 0, length);
        return new String(b, 0, length, Charset.forName("ISO-8859-1"));
    }
}
