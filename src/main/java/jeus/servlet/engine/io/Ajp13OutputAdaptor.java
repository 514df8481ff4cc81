/*
 * Turns a buffered servlet response into AJP 1.3 packets written to the raw output stream.
 * internalFlush drives it: the first flush builds the send-headers packet in httpHeader through
 * prepareHeader and marks the response committed. Each flush then sends the content held in
 * httpBody after its reserved webServerHeaderSize prefix as one or more body-chunk packets. The
 * last flush adds the end packet. The inherited counters bufferCount, headerCount and contentCount
 * and the committed flag hold the state between calls, and reset, resetContent and reset0 put them
 * back to the empty-buffer positions.
 */
package jeus.servlet.engine.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.ApplicationCallTrace;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.StringUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.logging.message.ErrorMsgManager;
import jeus.util.message.JeusMessageBundles;

/**
 * AJP 1.3 OutputBuffer
 */
public class Ajp13OutputAdaptor extends ProtocolOutputAdaptor implements Ajp13Constants {
    protected static final JeusLogger logger =
            ServletLoggers.getLogger("jeus.servlet.engine.response.ajp");

    public static final int SC_RESP_CONTENT_TYPE = 0xA001; // Status code to indicate content type in AJP13 packet.
    public static final int SC_RESP_CONTENT_LANGUAGE = 0xA002; // Status code to indicate content language in AJP13 packet.
    public static final int SC_RESP_CONTENT_LENGTH = 0xA003; // Status code to indicate content length in AJP13 packet.
    public static final int SC_RESP_DATE = 0xA004; // Status code to indicate Date header in AJP13 packet.
    public static final int SC_RESP_LAST_MODIFIED = 0xA005;
    public static final int SC_RESP_LOCATION = 0xA006; // Status code to indicate redirect in AJP13 packet.
    public static final int SC_RESP_SET_COOKIE = 0xA007;
    public static final int SC_RESP_SET_COOKIE2 = 0xA008;
    public static final int SC_RESP_SERVLET_ENGINE = 0xA009;
    public static final int SC_RESP_STATUS = 0xA00A;
    public static final int SC_RESP_WWW_AUTHENTICATE = 0xA00B;


    /**
     * Caps the size of a body-chunk packet; content longer than this less the prefix and trailing
     * zero is split across several packets.
     */
    private final static int EIGHT_KILOBYTES = 8 * 1024;

    /**
     * End packet.
     */
    public static final byte[] END_RESPONSE_ARRAY = {65, 66, 0, 2, 5, 1};


    public Ajp13OutputAdaptor(OutputStream out, WebServerOutputStream webServerOutputStream,
                              byte[] httpHeader, byte[] httpBody) {
        super(out, webServerOutputStream, httpHeader, httpBody, 0, false);
    }

    /**
     * return available buffer size except header size and room
     *
     * @param min minimum space required
     * @throws IOException if the required space is not available even after flushing
     */
    @Override
    protected int prepareBuffer(int min, long max) throws IOException {

        // One byte beyond bufferCount is held back for the zero that internalFlush appends after
        // the content of a single-packet chunk.
        int freeSpace = bufferSize - bufferCount - 1;
        // When space is short, one forced, non-final flush is tried. For example, with bufferSize
        // 8192, bufferCount 8000 and min 500 there are 191 free bytes, so the buffer is flushed
        // and bufferCount drops back to webServerHeaderSize before the space is checked again.
        if (freeSpace < min) {
            flush(true, false);
        }
        freeSpace = bufferSize - bufferCount - 1;
        // Still too small after flushing means min can never fit in this buffer, so the caller
        // gets an IOException rather than an overrun.
        if (freeSpace < min) {
            final String errorMsg = JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3100,
                    new Object[]{Integer.valueOf(min), Integer.valueOf(freeSpace)});
            throw new IOException(errorMsg);
        }
        return freeSpace;
    }

    /**
     * Writes out the http response status line and headers.
     */
    @Override
    protected void prepareHeader(boolean last) throws IOException {
        // A headerCount above the reserved prefix means the header packet is already built, so
        // later calls leave it alone; reset and reset0 set headerCount back to webServerHeaderSize
        // so it can be rebuilt.
        if (headerCount > webServerHeaderSize) {
            return;
        }
        // The header packet starts from byte 0: a magic value, a length placeholder that is
        // patched once all fields are appended, then the packet type byte.
        headerCount = 0;
        // Magic
        appendHeaderShort(16706);

        // Reserve the length, must be filled later on.
        appendHeaderShort(0);

        httpHeader[headerCount++] = JK_AJP13_SEND_HEADERS;

        ResponseInfo responseInfo = webServerOutputStream.getResponseInfo();
        String encoding = responseInfo.getEncoding();

        appendHeaderShort(responseInfo.getStatus());
        appendHeaderString(responseInfo.getStatusMessage(), encoding);

        // The list alternates name and value, so half its size is the header count, and the loop
        // below takes two entries per turn.
        List<String> resh = getHeaderList(responseInfo);
        int num_hdr = resh.size() / 2;

        // Add complement headers
        appendHeaderShort(num_hdr);

        for (Iterator<String> it = resh.iterator(); it.hasNext(); ) {
            String name = it.next();
            String value = it.next();
            // Well-known names go out as a two-byte code; any other name goes as a
            // length-prefixed, zero-terminated string.
            int sc = headerNameToSc(name);
            if (sc != -1) {
                appendHeaderShort(sc);
            } else {
                appendHeaderString(name, encoding);
            }
            appendHeaderString(value, encoding);
        }
        // Set the length in the length header
        setShort(httpHeader, 2, headerCount - PACKET_HEADER_SIZE);

        // The multi-line status and header dump is only built when that log level is enabled, so
        // normal requests pay nothing for it.
        if (logger.isLoggable(JeusMessage_WebContainer2._3270_LEVEL)) {
            StringBuilder buf = new StringBuilder("\n");

            buf.append("\tSTATUS : ").append(responseInfo.getStatus()).append(' ').append(responseInfo.getStatusMessage()).append(
                    StringUtil.lineSeparator);

            buf.append("\tHEADERS :\n");

            for (Iterator<String> it = resh.iterator(); it.hasNext(); ) {
                String name = it.next();
                String value = it.next();
                buf.append('\t').append(name).append(": ").append(value).append(StringUtil.lineSeparator);
            }

            logger.log(JeusMessage_WebContainer2._3270_LEVEL, JeusMessage_WebContainer2._3270, buf.toString());
        }

    }

    /**
     * Flattens the headers into name, value pairs, repeating the name for each value; a header
     * with values a and b gives name, a, name, b. Custom headers follow the standard ones, and a
     * null custom map adds nothing.
     */
    private List<String> getHeaderList(ResponseInfo responseHeaderInfo) {
        List<String> result = new ArrayList<String>();
        Map<String, List<String>> headers = responseHeaderInfo.getHeaderMap();

        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String key = entry.getKey();
            List<String> values = entry.getValue();
            for (String value : values) {
                result.add(key);
                result.add(value);
            }
        }

        Map<String, List<String>> customHeaders = responseHeaderInfo.getCustomHeaderMap();

        if (customHeaders != null) {
            Iterator<Map.Entry<String, List<String>>> it = customHeaders.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<String, List<String>> entry = it.next();
                List<String> values = entry.getValue();
                for (String value : values) {
                    result.add(entry.getKey());
                    result.add(value);
                }
            }
        }
        return result;
    }

    private int headerNameToSc(String name) {
        // Switching on the first character limits the case-insensitive comparisons to a few names.
        // Any name not matched returns -1 and is sent as a string.
        switch (name.charAt(0)) {
            case 'C':
            case 'c':
                if (name.equalsIgnoreCase("Content-Type")) {
                    return Ajp13OutputAdaptor.SC_RESP_CONTENT_TYPE;
                }

                if (name.equalsIgnoreCase("Content-Language")) {
                    return Ajp13OutputAdaptor.SC_RESP_CONTENT_LANGUAGE;
                }

                if (name.equalsIgnoreCase("Content-Length")) {
                    return Ajp13OutputAdaptor.SC_RESP_CONTENT_LENGTH;
                }

                break;
            case 'D':
            case 'd':
                if (name.equalsIgnoreCase("Date")) {
                    return Ajp13OutputAdaptor.SC_RESP_DATE;
                }
                break;

            case 'L':
            case 'l':
                if (name.equalsIgnoreCase("Last-Modified")) {
                    return Ajp13OutputAdaptor.SC_RESP_LAST_MODIFIED;
                }

                if (name.equalsIgnoreCase("Location")) {
                    return Ajp13OutputAdaptor.SC_RESP_LOCATION;
                }

                break;

            case 'S':
            case 's':
                if (name.equalsIgnoreCase("Set-Cookie")) {
                    return Ajp13OutputAdaptor.SC_RESP_SET_COOKIE;
                }

                if (name.equalsIgnoreCase("Set-Cookie2")) {
                    return Ajp13OutputAdaptor.SC_RESP_SET_COOKIE2;
                }

                break;
            case 'W':
            case 'w':
                if (name.equalsIgnoreCase("WWW-Authenticate")) {
                    return Ajp13OutputAdaptor.SC_RESP_WWW_AUTHENTICATE;
                }
            default:
                break;
        }

        return -1;
    }


    //================JAJP Output impl==================================

    /**
     * This method performs the actual task of flushing the output
     * buffer.
     *
     * @throws IOException
     */
    @Override
    public boolean internalFlush(boolean forced, boolean last) throws IOException {

        // Content starts after the reserved prefix, so this is the number of body bytes currently
        // buffered.
        int contLen = bufferCount - webServerHeaderSize;

        // Only an unforced, non-final flush with no content is skipped; a forced or last flush
        // still goes on so headers and the end packet can be sent.
        if ((!forced) && (!last) && (contLen <= 0)) {
            return false; // don't flush empty packet
        }

        boolean flushed = false;

        WebServerOutputStream webServerOutputStream = this.webServerOutputStream;

        boolean sendContent = true;

        // For a status that has no body, content is not sent, but flushed is still set so the
        // buffered bytes are dropped when the buffer is reset below.
        if (webServerOutputStream.hasNoContentStatus()) {
            sendContent = false;
            flushed = true;
        }

        boolean isTraceLoggable = logger.isLoggable(JeusMessage_WebContainer2._3740_LEVEL);

        OutputStream out = this.out;

        try {

            // Headers are written exactly once, ahead of any body chunk, on the first flush that
            // gets this far.
            if (!committed) {
                prepareHeader(last);
                out.write(httpHeader, 0, headerCount);
                committed = true;
            }

            if (sendContent && (contLen > 0)) {
                // With a prefix of 7 bytes the per-packet limit is 8192 - 7 - 1 = 8184, so 20000
                // content bytes are sent as chunks of 8184, 8184 and 3632.
                if (contLen > EIGHT_KILOBYTES - webServerHeaderSize - 1)   // if packet is longer than 8k
                {
                    int totalContentLen = contLen;
                    // Content in httpBody begins at offset 7, just past the reserved prefix; this
                    // index moves forward by each chunk's length.
                    int ContentLenCount = 7;
                    int curContentLen;
                    while (totalContentLen > 0) {
                        if ((totalContentLen - (EIGHT_KILOBYTES - webServerHeaderSize - 1)) > 0) {
                            curContentLen = EIGHT_KILOBYTES - webServerHeaderSize - 1;
                        } else {
                            curContentLen = totalContentLen;
                        }

                        // Each part gets 7 prefix bytes, the data and a trailing zero. The packet
                        // length is curContentLen + 4 (type byte, two-byte chunk length, data,
                        // zero), and the chunk length excludes the zero.
                        byte[] httpBodyPart = new byte[curContentLen + 8];

                        System.arraycopy(httpBody, ContentLenCount, httpBodyPart, 7, curContentLen);
                        httpBodyPart[curContentLen + 7] = 0;
                        // Magic code of the packet
                        setShort(httpBodyPart, 0, 16706);

                        setShort(httpBodyPart, 2, curContentLen + 4);
                        httpBodyPart[4] = JK_AJP13_SEND_BODY_CHUNK;
                        setShort(httpBodyPart, 5, curContentLen);

                        out.write(httpBodyPart, 0, httpBodyPart.length);
                        out.flush();
                        flushed = true;

                        totalContentLen -= curContentLen;
                        ContentLenCount += curContentLen;
                    }
                } else {
                    // In the single-packet path the zero is written into the byte that
                    // prepareBuffer held back. With 100 content bytes, bufferCount goes from 107
                    // to 108 and the chunk length is 108 - 7 - 1 = 100.
                    httpBody[this.bufferCount++] = 0;
                    // Magic code of the packet
                    setShort(httpBody, 0, 16706);

                    setShort(httpBody, 2, bufferCount - PACKET_HEADER_SIZE);
                    httpBody[4] = JK_AJP13_SEND_BODY_CHUNK;
                    setShort(httpBody, 5, bufferCount - webServerHeaderSize - 1);

                    out.write(httpBody, 0, bufferCount);
                    out.flush();
                    flushed = true;
                }
            }
            // The end packet follows any content of the final flush, so the peer sees all body
            // chunks before it.
            if (last) {
                out.flush();
                out.write(END_RESPONSE_ARRAY);
            }

            out.flush();

            // The buffer is reset only when content was sent or dropped; a flush that only
            // committed headers had no content to clear.
            if (flushed) {
                bufferCount = webServerHeaderSize;
            }

            if (isTraceLoggable) {
                logger.log(JeusMessage_WebContainer2._3740_LEVEL, JeusMessage_WebContainer2._3740, webServerOutputStream.getRequest().getRequestURI(),
                        committed,
                        last,
                        new ApplicationCallTrace(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3103)));
            }
        } catch (IOException ioe) {
            // set buffer count as webserver header size for next data writing
            reset0();

            throw ioe;

        }

        return true;
    }


    /**
     * Used after a failed write: it clears header and body positions without the committed check
     * that reset makes, so the next write starts on an empty buffer.
     */
    private void reset0() {
        bufferCount = webServerHeaderSize;
        headerCount = webServerHeaderSize;
        contentCount = 0;
    }

    @Override
    protected void reset() throws IllegalStateException {
        if (committed) {
            throw new IllegalStateException(ErrorMsgManager.getLocalizedString(
                    JeusMessage_WebContainer2._3452));
        }

        // reset also drops the built header, while resetContent keeps headerCount; both are
        // refused once the response is committed.
        bufferCount = webServerHeaderSize;
        headerCount = webServerHeaderSize;
        contentCount = 0;
    }

    @Override
    protected void resetContent() throws IllegalStateException {
        if (committed) {
            throw new IllegalStateException(ErrorMsgManager.getLocalizedString(
                    JeusMessage_WebContainer2._3452));
        }

        bufferCount = webServerHeaderSize;
        contentCount = 0;
    }

    //=================some utility methods ============================

    protected int setShort(byte[] buff, int bPos, int val) {

        // Writes val big-endian into two bytes and returns 2 as the number of bytes written.
        buff[bPos] = ((byte) ((val >>> 8) & 0xFF));
        buff[bPos + 1] = ((byte) (val & 0xFF));
        return 2;
    }

    private void appendHeaderShort(int val) {

        checkHeaderBufferSize(2);
        httpHeader[headerCount++] = (byte) ((val >>> 8) & 0xFF);
        httpHeader[headerCount++] = (byte) (val & 0xFF);
    }

    private void appendHeaderString(String str, String encoding) throws IOException {


        byte[] bytes;
        // A null string is encoded as length 0 followed by the zero terminator, 3 bytes in all.
        if (str == null) {
            checkHeaderBufferSize(3);
            appendHeaderShort(0);
            httpHeader[headerCount++] = 0;
            return;
        }

        // An encoding the platform does not support falls back to the default charset instead of
        // failing the header.
        if (encoding != null) {
            try {
                bytes = str.getBytes(encoding);
            } catch (UnsupportedEncodingException uee) {
                bytes = str.getBytes();
            }
        } else {
            bytes = str.getBytes();
        }

        // 2-byte length, string bytes, trailing \0
        int toWrite = 2 + bytes.length + 1;
        // For example "OK" takes 2 + 2 + 1 = 5 bytes: length 00 02, the two characters, then 00.
        checkHeaderBufferSize(toWrite);
        appendHeaderShort(bytes.length);
        System.arraycopy(bytes, 0, httpHeader, headerCount, bytes.length);
        headerCount += bytes.length;
        httpHeader[headerCount++] = 0;
    }

    /**
     * Grows the header buffer in 1024-byte steps until the next write fits. With a 1024-byte
     * buffer, headerCount 1000 and toWrite 3000, the size goes 2048, 3072, then 4096.
     */
    private void checkHeaderBufferSize(int toWrite) {
        if (headerCount + toWrite > httpHeader.length) {
            byte[] org = httpHeader;
            int newsize = httpHeader.length + 1024;
            while (headerCount + toWrite > newsize) {
                newsize += 1024;
            }
            httpHeader = webServerOutputStream.resizeHttpHeader(newsize);
            // Only the bytes already appended are copied into the array from resizeHttpHeader, and
            // the field then points at that array.
            System.arraycopy(org, 0, httpHeader, 0, headerCount);
        }
    }
}
