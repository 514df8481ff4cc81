/*
 * Parses and builds the fixed 96-byte frames exchanged with a WebtoB web server under the first
 * WJP protocol version. parseHeader must run first: it checks the magic number and caches the
 * message type, sizes and routing integers in fields that the predicates, getters and
 * readHttpRequest then read. readHttpRequest consumes the length-prefixed HTTP request information
 * that follows the header and fills a WebtoBServletRequest, leaving the request body on the
 * stream. writeWjpResponseHeader writes a response frame, copying the request's sequence number,
 * client id, etc value and svci values into the same offsets parseHeader reads them from.
 */
package jeus.servlet.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import jeus.io.buffer.Buffer;
import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.io.ResponseInfo;
import jeus.servlet.engine.io.WebtoBOutputStream;
import jeus.servlet.exception.NotAllowedRequestException;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.util.ByteString;
import jeus.servlet.webtob.v1.WJPV1Constants;
import jeus.util.StringUtil;
import jeus.util.io.IOUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class WJPV1Header implements WJPV1Constants, WJPHeader {
    private final static JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.request.webtob");

    /**
     * Decides how a frame is handled: the predicates below treat 203 as ping, 108 as shutdown, 140
     * as client closed, 1105 and 2105 as unregister replies and 1124 as a suspend reply.
     */
    private int messageType;

    /**
     * Size of everything after the 96-byte header, i.e. the HTTP request information plus the
     * body, so subtracting contentLength gives the request-information length readHttpRequest
     * reads.
     */
    private long webtobBodySize;
    /**
     * Length of the HTTP body alone; readHttpRequest returns it so the caller knows how many body
     * bytes still wait on the stream.
     */
    private long contentLength;

    private int webtobSequenceNumber;

    private int webtobClientId;
    private int webtobEtc;

    private int webtobSvciFlags;
    private int webtobSvciCd;
    /**
     * Assigned only for type 108, so on any other message it keeps its previous value, 0 on a new
     * instance.
     */
    private byte shutdownReason = 0;

    @Override
    public void parseHeader(byte[] header, boolean isLongTypeLengthBodySupported) throws IOException {
        // A wrong magic means the stream is not positioned on a frame start, so parsing stops
        // before any field is assigned.
        int magic = IOUtil.readInt(header, 0);
        if (magic != 9999) {
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3361,
                    new Object[]{magic}));
        }
        messageType = IOUtil.readInt(header, 16);
        webtobSequenceNumber = IOUtil.readInt(header, 4);

        webtobClientId = IOUtil.readInt(header, 24);
        webtobEtc = IOUtil.readInt(header, 28);
        webtobSvciFlags = IOUtil.readInt(header, 88);
        webtobSvciCd = IOUtil.readInt(header, 92);

        if (isLongTypeLengthBodySupported) {
            // The low word is masked so its sign bit is not extended: high word 1 and low word
            // read as -2147483648 give 4294967296 + 2147483648 = 6442450944.
            contentLength = ((long) IOUtil.readInt(header, 36) << 32) + (IOUtil.readInt(header, 32)
                    & 0xFFFFFFFFL);
            webtobBodySize = ((long) IOUtil.readInt(header, 48) << 32) + (IOUtil.readInt(header,
                    84) & 0xFFFFFFFFL);
        } else {
            // Without long support both sizes are plain signed 32-bit values and the upper words
            // at 36 and 48 are not read.
            contentLength = IOUtil.readInt(header, 32);
            webtobBodySize = IOUtil.readInt(header, 84);
        }

        // shutdown message carries the reason in the low byte of the svci flags
        if (messageType == 108) {
            shutdownReason = (byte) (webtobSvciFlags & 0xFF);
        }

    }

    @Override
    public long getContentLength() {
        return contentLength;
    }

    @Override
    public int getMessageType() {
        return messageType;
    }

    @Override
    public int getHeaderSize() {
        return 96;
    }

    @Override
    public boolean isSystemMessage() {
        // True for exactly the types matched by isWebtoBShutdown, isClientClosed,
        // isUnregisterReply and isSuspendReply; a ping (203) is not counted.
        int webtobMessageType = messageType;
        if (webtobMessageType == 2105 ||
                webtobMessageType == 1105 ||
                webtobMessageType == 108 ||
                webtobMessageType == 1124 ||
                webtobMessageType == 140) {
            return true;
        } else
            return false;
    }

    @Override
    public byte[] makePongMessage(byte[] header, boolean sendJeusInformation) {
        // message type 1203
        header[16] = 0;
        header[17] = 0;
        // Bytes 16 to 19 become 0, 0, 4, 179 (-77 as an unsigned byte), which is 4*256+179 = 1203
        // big-endian; the received header array is changed in place and returned, so every other
        // field, such as the sequence number, goes back unchanged.
        header[18] = 0x4;
        header[19] = -77;

        return header;
    }

    @Override
    public long readHttpRequest(InputStream inputStream,
                                WebtoBServletRequest requestImpl) throws IOException, NotAllowedRequestException {

        // Example: a body size of 1200 with a content length of 1000 leaves 200 bytes of request
        // information to read here.
        long httpHeaderLength = webtobBodySize - contentLength;
        // A negative difference means the content length exceeds the body, and anything above
        // Integer.MAX_VALUE cannot size a byte array.
        if (httpHeaderLength < 0 || httpHeaderLength > Integer.MAX_VALUE) {
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3357));
        }
        int httpHeaderSize = (int) httpHeaderLength;
        byte[] buf = new byte[httpHeaderSize];

        //read whole HTTP infomation
        int size = jeus.servlet.util.IOUtil.readFully(inputStream, buf);
        // A short count means the stream ended before the whole request information arrived.
        if (size != httpHeaderSize) {
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3354,
                    new Object[]{size, httpHeaderSize}));
        }

        // mark is the parse cursor into buf; headerCount counts only 'H' entries, for the
        // header-count limit.
        int mark = 0;
        int headerCount = 0;
        //parsing HTTP request information
        for (; mark < httpHeaderSize; ) {
            // Each entry is four ASCII digits giving the value length, one id byte, then the
            // value; for example "0003MGET" gives fieldSize 3, id 'M', value "GET", and advances
            // mark by 8.
            if (mark + 4 > httpHeaderSize) {
                throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3357));
            }
            int fieldSize = (buf[mark++] - '0') * 1000
                    + (buf[mark++] - '0') * 100
                    + (buf[mark++] - '0') * 10
                    + buf[mark++] - '0';

            // Bytes outside '0' to '9' can drive the sum negative, and such a length is rejected.
            if (fieldSize < 0) {
                throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3355,
                        new Object[]{fieldSize}));
            }

            // "0000" ending exactly at the buffer end is the terminator; a zero length anywhere
            // else still needs its id byte and is processed with an empty value.
            if (fieldSize == 0 && mark == httpHeaderSize) {
                break;
            }

            // The id byte plus the value must fit in what remains of buf.
            if ((long) mark + 1 + fieldSize > httpHeaderSize) {
                throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3357));
            }

            byte id = buf[mark++];

            String str = null;
            ByteString mb = new ByteString();

            // Non-header entries are decoded as ISO-8859-1 so each byte maps to one char; header
            // entries stay as bytes in a ByteString and reach addHeader without string decoding.
            if (id != 'H') {
                try {
                    str = new String(buf, mark, fieldSize, "ISO-8859-1");
                } catch (UnsupportedEncodingException uee) {
                    // Falls back to the platform default charset.
                    str = new String(buf, mark, fieldSize);
                }
            } else {
                mb.setBytes(buf, mark, fieldSize);
            }

            mark += fieldSize;

            switch (id) {

                case 'M': {
                    requestImpl.setMethod(str);
                    break;
                }
                case 'R': {
                    // Example: "/a?x=1" gives URI "/a" and query length 6 - 2 - 1 = 3, which is
                    // compared with the limit.
                    int indexQ = str.indexOf('?');
                    int rLen = str.length();
                    // split off the query string if there is a '?'
                    if ((indexQ > -1) && (indexQ < rLen)) {
                        String requestUri = str.substring(0, indexQ);
                        requestImpl.setOriginalRequestURI(requestUri);
                        int maxQueryStringSize = requestImpl.getMaxQueryStringSize();
                        // A limit of zero or less disables the query-length check.
                        if (maxQueryStringSize > 0) {
                            int lenQuery = str.length() - requestUri.length() - 1;
                            if (lenQuery > maxQueryStringSize) { // 414 Error
                                if (logger.isLoggable(JeusMessage_WebContainer2._3813_LEVEL)) {
                                    logger.log(JeusMessage_WebContainer2._3813_LEVEL, JeusMessage_WebContainer2._3813,
                                            lenQuery, maxQueryStringSize, str);
                                }
                                throw new NotAllowedRequestException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3814), 414);
                            }
                        }
                        // Everything after the first '?' becomes the query string, so "/a?" yields
                        // an empty one.
                        requestImpl.setQueryString(str.substring(indexQ + 1, rLen));

                    } else {
                        requestImpl.setOriginalRequestURI(str);
                    }
                    break;
                }
                case 'P': {
                    requestImpl.setProtocol(str);
                    break;
                }
                case 'H': {
                    //name and value are separated by a tab
                    int pos = mb.indexOf('\t');
                    // A missing tab or a tab in first position (empty name) makes the entry be
                    // logged and skipped; pos is used as the name length counted from the
                    // ByteString's offset.
                    if (pos > 0) {
                        String name;

                        int offset = mb.getOffset();

                        try {
                            name = new String(mb.getBytes(), offset, pos, "ISO-8859-1");
                        } catch (UnsupportedEncodingException uee) {
                            name = new String(mb.getBytes(), offset, pos);
                        }

                        ByteString value = new ByteString();
                        value.setBytes(mb.getBytes(), offset + pos + 1, mb.getLength() - pos - 1);

                        int maxHeaderSize = requestImpl.getMaxHeaderSize();
                        if (maxHeaderSize > 0) {
                            int headerLength = name.getBytes().length + value.getLength() + 1;
                            if (headerLength > maxHeaderSize) {
                                if (logger.isLoggable(JeusMessage_WebContainer2._3803_LEVEL)) {
                                    logger.log(JeusMessage_WebContainer2._3803_LEVEL, JeusMessage_WebContainer2._3803,
                                            headerLength, maxHeaderSize, requestImpl.getDecodedRequestURI());
                                }
                                throw new NotAllowedRequestException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3804));
                            }
                        }
                        requestImpl.addHeader(name, value, true);

                        // The count is checked after addHeader, so the first header past the limit
                        // is stored before the request fails.
                        headerCount++;
                        int maxHeaderCount = requestImpl.getMaxHeaderCount();
                        if (maxHeaderCount > 0 && headerCount > maxHeaderCount) {
                            if (logger.isLoggable(JeusMessage_WebContainer2._3801_LEVEL)) {
                                logger.log(JeusMessage_WebContainer2._3801_LEVEL, JeusMessage_WebContainer2._3801,
                                        maxHeaderCount, requestImpl.getDecodedRequestURI());
                            }
                            throw new NotAllowedRequestException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3802));
                        }

                        // pos > 0 guarantees a non-empty name, so charAt(0) cannot fail; only
                        // names starting with 'W' are inspected further, all others are just
                        // stored.
                        switch (name.charAt(0)) {
                            case 'W':
                                if ("WJP-SSL-SESSION-ID".equals(name)) {
                                    requestImpl.getSSLAttributes().put("javax.servlet.request.ssl_session",
                                            value.toString());
                                } else if ("WJP-SSL-CIPHER".equals(name)) {
                                    requestImpl.getSSLAttributes().put("javax.servlet.request.cipher_suite", value.toString());
                                } else if ("WJP-SSL-CIPHER-USEKEYSIZE".equals(name)) {
                                    try {
                                        // A non-numeric key size is logged with the whole entry
                                        // and the attribute stays unset; the request continues.
                                        requestImpl.getSSLAttributes().put("javax.servlet.request.key_size",
                                                Integer.valueOf(value.toString()));
                                    } catch (NumberFormatException e) {
                                        if (logger.isLoggable(
                                                JeusMessage_WebContainer2._3359_LEVEL)) {
                                            logger.log(JeusMessage_WebContainer2._3359_LEVEL,
                                                    JeusMessage_WebContainer2._3359, mb.toString());
                                        }
                                    }

                                } else if ("WJP-SSL-CLIENT-CERT".equals(name)) {
                                    requestImpl.setClientCertificates(value.toString());
                                }
                                break;
                        }

                    } else {

                        if (logger.isLoggable(JeusMessage_WebContainer2._3359_LEVEL)) {
                            logger.log(JeusMessage_WebContainer2._3359_LEVEL, JeusMessage_WebContainer2._3359, mb.toString());
                        }
                    }
                    break;
                }

                case 'S': {
                    requestImpl.setWebServerName(str);
                    break;
                }
                // The value bytes were already skipped by the mark advance above.
                case 'C': {
                    //ignored
                    break;
                }

                case 'E': {
                    // Environment entries carry name and value separated by a tab, like header
                    // entries.
                    int pos = str.indexOf('\t');
                    if (pos > 0) {
                        String name = str.substring(0, pos);
                        String value = str.substring(pos + 1);
                        if (name.equals("REMOTE_ADDR")) {
                            requestImpl.setRemoteAddr(value);
                        } else if (name.equals("REMOTE_HOST")) {
                            requestImpl.setRemoteHost(value);
                        } else if (name.equals("REMOTE_PORT")) {
                            try {
                                // A malformed remote port is ignored and the port is left as it
                                // was.
                                requestImpl.setRemotePort(Integer.parseInt(value));
                            } catch (NumberFormatException e) {
                            }
                        } else if (name.equals("SERVER_PORT")) {
                            // No catch here, so a non-numeric SERVER_PORT throws
                            // NumberFormatException out of this method.
                            requestImpl.setWebServerPort(Integer.parseInt(value));
                        } else if (name.equals("REMOTE_USER")) {
                            //nothing for remote user
                        } else if (name.equals("REQUEST_SCHEME")) {
                            requestImpl.setScheme(StringUtil.toLowerCase(value));
                        } else if (name.equals("AUTH_TYPE") && !value.isEmpty()) {
                            String authType;
                            //auth type may arrive in lower case
                            if (value.equalsIgnoreCase("basic")) {
                                authType = "BASIC";
                            } else if (value.equalsIgnoreCase("digest")) {
                                authType = "DIGEST";
                            } else {
                                authType = value;
                            }

                            requestImpl.setAuthType(authType);
                        }
                    } else {
                        //no tab separator
                        if (logger.isLoggable(JeusMessage_WebContainer2._3358_LEVEL)) {
                            logger.log(JeusMessage_WebContainer2._3358_LEVEL, JeusMessage_WebContainer2._3358, str);
                        }
                    }

                    break;
                }
                default: {
                    // An unknown id aborts the whole request; the id appears as a signed decimal,
                    // so 'X' prints as 88.
                    throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3356,
                            new Object[]{new Byte(id).toString()}));
                }
            }

        }
        // Guards the cursor after the loop in case an entry moved it past the end.
        if (mark > httpHeaderSize) {
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3357));
        }
        // Only the request information was consumed; the body bytes counted here remain on the
        // stream for the caller.
        return contentLength;

    }

    @Override
    public boolean isPing() {
        return messageType == 203;
    }

    @Override
    public boolean isWebtoBShutdown() {
        return messageType == 108;
    }

    @Override
    public byte getShutdownReason() {
        return shutdownReason;
    }

    @Override
    public boolean isClientClosed() {
        return messageType == 140;
    }

    @Override
    public boolean isUnregisterReply() {
        return messageType == 1105 || messageType == 2105;
    }

    @Override
    public boolean isSuspendReply() {
        return messageType == 1124;
    }

    @Override
    public boolean isLast() {
        return true;
    }

    @Override
    public int getRequestSequenceNumber() {
        return webtobSequenceNumber;
    }

    @Override
    public int getClientId() {
        return webtobClientId;
    }

    @Override
    public int getEtcFlag() {
        return webtobEtc;
    }

    @Override
    public int getSvciFlags() {
        return webtobSvciFlags;
    }

    @Override
    public int getSvciCd() {
        return webtobSvciCd;
    }

    @Override
    public void writeWjpResponseHeader(byte[] buf, int off, int messageSize,
                                       long httpBodyLength, boolean last, boolean committed,
                                       WebtoBServletRequest wjpRequest, WebtoBOutputStream webtoBOutputStream) {

        // Bytes 0 to 3 become 0, 0, 39, 15, which is 39*256+15 = 9999 big-endian, the magic
        // parseHeader checks.
        buf[off + 0] = 0;
        buf[off + 1] = 0;

        buf[off + 2] = 39;
        buf[off + 3] = 15;

        //webtob size
        buf[off + 84] = (byte) (messageSize >> 24);
        // Only 32 bits of messageSize are written, at 84; offset 48 is left as the buffer already
        // held it.
        buf[off + 84 + 1] = (byte) (messageSize >> 16);
        buf[off + 84 + 2] = (byte) (messageSize >> 8);
        buf[off + 84 + 3] = (byte) messageSize;

        int type;

        // Type choice: HTTP/0.9 gives 5301 or 5302 by last; buffered mode gives 5301 when not
        // last, and when last 2301 if the client must be closed, else 5302; non-buffered output
        // always gives 1301, whatever last is.
        if (wjpRequest.getProtocolVersion() == ProtocolVersion.HTTP09) {
            type = (last) ? 5302 : 5301;
        } else if (webtoBOutputStream.isBufferedMode()) {
            //HTTP/1.0 or HTTP/1.1
            if (last) {
                if (webtoBOutputStream.needClientClosed()) {
                    type = 2301;
                } else {
                    type = 5302;
                }
            } else {
                type = 5301;
            }
        } else {
            type = 1301;
        }

        // Every integer field in this frame is written big-endian with the same four-shift
        // pattern.
        buf[off + 16] = (byte) (type >> 24);
        buf[off + 16 + 1] = (byte) (type >> 16);
        buf[off + 16 + 2] = (byte) (type >> 8);
        buf[off + 16 + 3] = (byte) type;

        int value = wjpRequest.getRequestSequenceNumber();
        buf[off + 4] = (byte) (value >> 24);
        buf[off + 4 + 1] = (byte) (value >> 16);
        buf[off + 4 + 2] = (byte) (value >> 8);
        buf[off + 4 + 3] = (byte) value;

        // The HTTP status goes at 20; for example 404 becomes 0, 0, 1, 148 since 256 + 148 = 404.
        value = wjpRequest.getResponse().getStatus();
        buf[off + 20] = (byte) (value >> 24);
        buf[off + 20 + 1] = (byte) (value >> 16);
        buf[off + 20 + 2] = (byte) (value >> 8);
        buf[off + 20 + 3] = (byte) value;

        value = wjpRequest.getWebtobClientId();
        buf[off + 24] = (byte) (value >> 24);
        buf[off + 24 + 1] = (byte) (value >> 16);
        buf[off + 24 + 2] = (byte) (value >> 8);
        buf[off + 24 + 3] = (byte) value;

        value = wjpRequest.getWebtobEtc();
        buf[off + 28] = (byte) (value >> 24);
        buf[off + 28 + 1] = (byte) (value >> 16);
        buf[off + 28 + 2] = (byte) (value >> 8);
        buf[off + 28 + 3] = (byte) value;

        value = wjpRequest.getWebtobSvciFlags();
        buf[off + 88] = (byte) (value >> 24);
        buf[off + 88 + 1] = (byte) (value >> 16);
        buf[off + 88 + 2] = (byte) (value >> 8);
        buf[off + 88 + 3] = (byte) value;

        value = wjpRequest.getWebtobSvciCd();
        buf[off + 92] = (byte) (value >> 24);
        buf[off + 92 + 1] = (byte) (value >> 16);
        buf[off + 92 + 2] = (byte) (value >> 8);
        buf[off + 92 + 3] = (byte) value;

        //bytes:  44, 45, 46, 47
        // for active JEUS session
        value = wjpRequest.getWebContainerManager().getAllWebSessionSize();
        // The container's total web session count fills offset 44.
        buf[off + 44] = (byte) (value >> 24);
        buf[off + 44 + 1] = (byte) (value >> 16);
        buf[off + 44 + 2] = (byte) (value >> 8);
        buf[off + 44 + 3] = (byte) value;

        //length only contains "byte of HTTP body".
        if (last) {
            // The 64-bit body length is split as parseHeader reads it in long mode: 5368709120
            // gives high word 1 at 36 and low word 0x40000000 at 32; non-last frames leave both
            // words as the buffer already held them.
            buf[off + 36] = (byte) (httpBodyLength >> 56);
            buf[off + 36 + 1] = (byte) (httpBodyLength >> 48);
            buf[off + 36 + 2] = (byte) (httpBodyLength >> 40);
            buf[off + 36 + 3] = (byte) (httpBodyLength >> 32);

            //write response body size
            buf[off + 32] = (byte) (httpBodyLength >> 24);
            buf[off + 32 + 1] = (byte) (httpBodyLength >> 16);
            buf[off + 32 + 2] = (byte) (httpBodyLength >> 8);
            buf[off + 32 + 3] = (byte) httpBodyLength;
        }
    }

    @Override
    public int writeResponseAttributes(byte[] httpHeader, int webServerHeaderSize,
                                       ResponseInfo responseHeaderInfo, int httpHeaderLen, boolean checkCacheable) {
        return 0;
    }

    @Override
    public int getResponseAttributesLen() {
        return 0;
    }

    @Override
    public boolean isWebSocket() {
        return false;
    }

    @Override
    public boolean isHttp2() {
        return false;
    }

    @Override
    public Buffer readWebSocketRequest(InputStream inputStream) throws IOException {
        return null;
    }
}
