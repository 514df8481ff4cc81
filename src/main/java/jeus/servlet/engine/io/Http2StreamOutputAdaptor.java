/*
 * Sends a servlet response over one HTTP/2 stream. The first flush builds a header list from the
 * response info and sends it as HEADERS without ending the stream. Content is collected in a
 * direct Buffer, and the writes call prepareBuffer and internalFlush when it fills. Each flush
 * hands the filled buffer to the connection's writeData and allocates a new one. The stream ends
 * on a final flush, or in closeBuffer if no final flush ended it, and sendEndStream records that
 * this has happened.
 */
package jeus.servlet.engine.io;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jeus.io.buffer.Buffer;
import jeus.servlet.ServletLoggers;
import jeus.servlet.connection.unified.http2.HeaderListBuilder;
import jeus.servlet.connection.unified.http2.Http2ConnectionOutputStream;
import jeus.servlet.connection.unified.http2.Http2StreamSocket;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.util.JeusBufferCharsetEncoder;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

/**
 * Output adaptor for a single HTTP/2 stream.
 * The header list is sent as a HEADERS frame on the first flush,
 * and buffered content is sent as DATA frames through the connection's output stream.
 * Once the buffer has been handed over for sending, a fresh one is allocated.
 * */
public class Http2StreamOutputAdaptor extends ProtocolOutputAdaptor {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.response.http2");
    private static final String TRANSFER_ENCODING = "transfer-encoding";
    private static final String CONTENT_LENGTH = "Content-Length"; // respond with normal case
    private static final byte[] CONTENT_LENGTH_LCS_BYTES = CONTENT_LENGTH.toLowerCase().getBytes(); // to find from headerList -> needs to be LCase
    private static final byte[] PSEUDO_STATUS_HEADER_NAME_BYTES = ":status".getBytes();

    /**
     * Taken from the request's Http2StreamSocket. Every HEADERS and DATA write is tagged with it.
     */
    protected final int streamId;
    /**
     * The same object as out, cast once in the constructor, so construction fails with
     * ClassCastException if out is any other stream type.
     */
    protected final Http2ConnectionOutputStream http2ConnectionOutputStream;
    /**
     * Rebuilt by each prepareHeader call and sent by writeHeaders on the first commit.
     */
    protected List<byte[]> headerList;
    /**
     * Set once an end-of-stream DATA write has been issued, so that later final flushes and
     * closeBuffer do not end the stream a second time.
     */
    protected boolean sendEndStream;
    /**
     * Holds content not yet flushed. bufferCount is kept equal to its position. It is replaced by
     * a fresh allocation whenever it is handed to writeData or its content is reset.
     */
    protected Buffer buffer;
    
    protected Http2StreamOutputAdaptor(OutputStream out, WebServerOutputStream webServerOutputStream, byte[] header, byte[] body) {
        super(out, webServerOutputStream, header, body, 1, false);
        http2ConnectionOutputStream = (Http2ConnectionOutputStream) out;
        Http2StreamSocket http2Socket = (Http2StreamSocket) webServerOutputStream.getRequest().getSocket();
        streamId = http2Socket.getStreamId();

        buffer = Buffer.allocateDirect(bufferSize);
    }

    public Buffer getBuffer() {
        return buffer;
    }

    @Override
    protected void prepareHeader(boolean last) throws IOException {
        ResponseInfo responseInfo = webServerOutputStream.getResponseInfo();
        // HTTP/2 forbids connection-specific header fields, so the Connection header is removed
        // before the list is built.
        responseInfo.removeConnectionHeader();

        HeaderListBuilder builder = new HeaderListBuilder();
        builder.encoding(responseInfo.getEncoding());

        if (logger.isLoggable(JeusMessage_WebContainer2._3269_LEVEL)) {
            builder.debug();
        }

        // The :status pseudo-header is added before any regular field, as HTTP/2 requires. For
        // example, a status of 404 becomes the bytes of "404".
        builder.header(PSEUDO_STATUS_HEADER_NAME_BYTES, Integer.toString(responseInfo.getStatus()).getBytes());

        Map<String, List<String>> headers = responseInfo.getHeaderMap();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String key = entry.getKey();
            // Content-Length and Transfer-Encoding are dropped from both header maps. HTTP/2 does
            // not use Transfer-Encoding, and Content-Length is added once below from
            // getContentLength, so a single value is sent.
            if ((CONTENT_LENGTH.equalsIgnoreCase(key)) || TRANSFER_ENCODING.equalsIgnoreCase(key)) {
                continue;
            }
            List<String> values = entry.getValue();
            for (String value : values) {
                builder.header(key, value);
            }
        }
        Map<String, List<String>> customHeaders = responseInfo.getCustomHeaderMap();
        for (Map.Entry<String, List<String>> entry : customHeaders.entrySet()) {
            String key = entry.getKey();
            if ((CONTENT_LENGTH.equalsIgnoreCase(key)) || TRANSFER_ENCODING.equalsIgnoreCase(key)) {
                continue;
            }
            List<String> values = entry.getValue();
            for (String value : values) {
                builder.header(key, value);
            }
        }

        long contentLengthSetByServlet = responseInfo.getContentLength();
        // A negative length means none was set, and then no content-length field is sent. For
        // example, 1234 gives "1234", but with a no-content status the value is "0".
        if (contentLengthSetByServlet >= 0) {
            String value;
            if (webServerOutputStream.hasNoContentStatus()) {
                // a no-content status gets a content-length of "0"
                value = "0";
            } else {
                value = String.valueOf(contentLengthSetByServlet);
            }
            // The lower-case name is used because HTTP/2 field names must be lower case.
            builder.header(CONTENT_LENGTH_LCS_BYTES, value.getBytes());
        }
        if (logger.isLoggable(JeusMessage_WebContainer2._3269_LEVEL)) {
            StringBuilder headerDebugInfo = builder.getDebugString();
            if (headerDebugInfo != null) {
                logger.log(JeusMessage_WebContainer2._3269_LEVEL, JeusMessage_WebContainer2._3269, streamId, headerDebugInfo.toString());
            }
        }
        headerList = builder.build();
    }

    @Override
    protected void write(int b) throws IOException {
        // beforeWrite reports how many of the requested bytes may be written. A result of 0 drops
        // the byte, and afterWrite is then skipped.
        long canBeWritten = beforeWrite(1);
        if (canBeWritten == 0) {
            return;
        }
        try {
            // Flushes first if the buffer has no room for even one byte.
            prepareBuffer(1, 1);
            buffer.put((byte) b);
            bufferCount++;
        } finally {
            afterWrite(1);
        }
    }

    @Override
    protected void write(byte[] b, int off, int len) throws IOException {
        if (len < 0) {
            throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3450));
        }

        // len is cut down to what beforeWrite allows, and afterWrite in finally receives that
        // reduced count.
        len = (int) beforeWrite(len);
        if (len == 0) {
            return;
        }
        int remaining = buffer.remaining();
        try {
            // The buffer.remaining() value read above is replaced by what prepareBuffer returns
            // after any flush it makes.
            remaining = prepareBuffer(1, len);

            if (remaining >= len) {
                buffer.put(b, off, len);
                bufferCount += len;
            } else {
                // Example with bufferSize 8192, 8000 bytes already buffered and len 1000: 192
                // bytes fill this buffer. The loop then flushes it, allocates a new buffer and
                // puts the other 808. Each pass flushes before filling, so the last chunk stays
                // buffered for a later flush.
                buffer.put(b, off, remaining);
                bufferCount += remaining;

                // write the rest that did not fit into the remaining buffer
                int offset = off + remaining;
                int remainLen = len - remaining;

                while (remainLen > 0) {
                    internalFlush(true, false);

                    buffer = Buffer.allocateDirect(bufferSize);
                    // Chunks are capped at bufferSize, so each put fits the freshly allocated
                    // buffer.
                    int toBeWrittenLen = (remainLen <= bufferSize) ? remainLen : bufferSize;
                    buffer.put(b, offset, toBeWrittenLen);
                    bufferCount += toBeWrittenLen;

                    offset += toBeWrittenLen;
                    remainLen -= toBeWrittenLen;
                }
            }
        } finally {
            afterWrite(len);
        }
    }

    @Override
    protected void writeStringBlocking(char[] cbuf, int off, int len, CharsetEncoder ctb) throws IOException {
        int maxBytesPerChar = (int) ctb.maxBytesPerChar();
        // Worst-case byte count used to ask beforeWrite for an allowance. For example, with the
        // JDK UTF-8 encoder maxBytesPerChar is 3.0, so 100 chars ask for 300 bytes.
        int worstCaseByteCount = maxBytesPerChar * len;

        int charOffset = off;
        int endOffset = off + len;
        int writtenBytesCount = 0;
        long max = beforeWrite(worstCaseByteCount);
        try {
            while (len > 0 && max > 0) {
                // Makes sure there is room for at least one character's worst-case encoding,
                // flushing if needed.
                prepareBuffer(maxBytesPerChar, max);

                CharBuffer cbuff = CharBuffer.wrap(cbuf, charOffset, len);

                JeusBufferCharsetEncoder encoder = new JeusBufferCharsetEncoder(ctb);
                // Characters are encoded straight into the buffer. endOfInput is false because the
                // caller may supply more characters later.
                CoderResult coderResult = encoder.encode(cbuff, buffer, false);

                int n;
                if (coderResult.isOverflow()) {
                    int currentOffset = cbuff.position();
                    // An overflow that consumed no characters means not even one character fitted.
                    // Throwing here stops the loop from spinning without progress.
                    if (currentOffset == charOffset) {
                        throw new CharConversionException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3734));
                    }
                    charOffset = currentOffset;
                    // Bytes produced in this pass equal the buffer position minus bytes already
                    // counted, which relies on position matching bufferCount on entry.
                    n = buffer.position() - bufferCount;
                } else {
                    n = buffer.position() - bufferCount;

                    charOffset = endOffset;
                }
                max -= n;
                // If encoding went past the allowance, only n+max bytes are kept, and the rest is
                // dropped by moving the position back. For example, with max 10 and n 14, max
                // becomes -4 and 10 bytes are kept.
                if (max < 0) {
                    bufferCount += (n + max);
                    buffer.position(bufferCount);
                    writtenBytesCount += (n + max);
                    break;
                }
                writtenBytesCount += n;
                bufferCount += n;
                len = endOffset - charOffset;
            }
        } finally {
            // afterWrite gets the bytes actually kept, not the worst-case estimate.
            afterWrite(writtenBytesCount);
        }
    }

    @Override
    public boolean internalFlush(boolean forced, boolean last) throws IOException {
        return internalFlush(forced, last, null, 0, 0);
    }

    @Override
    public boolean internalFlush(boolean forced, boolean last, byte[] additionalData, int additionalDataOffset, int additionalDataLen) throws IOException {
        boolean flushed = false;
        // The count is taken before any flush work so the checks below use the pre-flush amount.
        int bufferedLen = bufferCount;
        int contentLen = bufferedLen;
        if (additionalData != null) {
            contentLen += additionalDataLen;
        }
        // A flush that is neither forced nor final, with nothing to send, returns false without
        // committing the header.
        if (!forced && !last && contentLen <= 0)
            return false;

        WebServerOutputStream webServerOutputStream = this.webServerOutputStream;

        // no content is sent for a no-content status
        boolean sendContent = true;
        // For a no-content status, buffered content and additionalData are not sent, but the
        // header and the end of the stream still are.
        if (webServerOutputStream.hasNoContentStatus())
            sendContent = false;

        try {
            if (!committed) {
                // On the first flush the header list is built and sent with endStream false, so
                // the stream is always ended by a DATA write and never by HEADERS.
                prepareHeader(last);
                // the header is sent first with the given list
                http2ConnectionOutputStream.writeHeaders(streamId, headerList, false);
                flushed = true;
                committed = true;
            }

                List<Buffer> buffers = new ArrayList<>();

                if (sendContent) {
                    if (bufferedLen > 0) {
                        // After flip the buffer is readable from 0 to the old position. It is
                        // passed on to writeData, so a new buffer takes its place.
                        buffer.flip(); //set limit to position, and position 0. It's ready for consumption from 0 to limit
                        buffers.add(buffer);
                        buffer = Buffer.allocateDirect(bufferSize);//for next use
                    }
                    if (additionalDataLen > 0) {
                        buffers.add(Buffer.wrap(additionalData, additionalDataOffset, additionalDataLen));
                    }
                }
                // writeData runs when there is content, or when this is the final flush and the
                // stream is still open. For example, last=true with nothing buffered sends an
                // empty list with end-of-stream.
                if (!buffers.isEmpty() || (!sendEndStream && last)) {
                    http2ConnectionOutputStream.writeData(streamId, buffers, last);
                }


            if (last) {
                sendEndStream = true;
            }
            flushed = true;
            
            initializeBufferCount();
        } catch (IOException e) {
            // On failure, the header, buffer and content counts are cleared before the exception
            // is passed on. The buffer object itself is kept.
            reset0();
            throw e;
        }
        return flushed;
    }

    /**
     * Ends the stream with an empty DATA frame if it has not been ended yet.
     */
    @Override
    void closeBuffer() {
        // Ends the stream with a null data list if no final flush did so. sendEndStream keeps this
        // from happening twice.
        if (!sendEndStream) {
            http2ConnectionOutputStream.writeData(streamId, null, true);
            sendEndStream = true;
        }
        super.closeBuffer();
    }

    /**
     * Unlike resetContent, this does not check committed and does not replace the buffer.
     */
    private void reset0() {
        headerCount = 0;
        bufferCount = 0;
        contentCount = 0;
    }

    @Override
    protected void reset() throws IllegalStateException {
        resetContent();
        headerCount = 0;
    }

    @Override
    protected void resetContent() throws IllegalStateException {
        // Once the header has been sent, the content can no longer be reset.
        if (committed) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3452));
        }
        // Anything already put in the old buffer is discarded by switching to a new allocation.
        buffer = Buffer.allocateDirect(bufferSize);
        bufferCount = 0;
        contentCount = 0;
    }

    /**
     * Prepares the output buffer so that at least minBytes can be added, flushing it if needed.
     *
     * @param minBytes the minimum number of available bytes in output buffer
     * @return the actual available bytes in output buffer
     */
    @Override
    protected int prepareBuffer(int minBytes, long maxBytes) throws IOException {
        int remaining = buffer.remaining();
        // A flush empties the buffer. If there is still too little room, minBytes is larger than
        // the buffer can ever hold, for example 3 bytes per char with a buffer of 2.
        if (remaining < minBytes) {
            flush(true, false); 
            remaining = buffer.remaining();
            if (remaining < minBytes) {
                // buffer size must be larger than minBytes.
                throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3100,
                        new Object[]{Integer.valueOf(minBytes), Integer.valueOf(remaining)}));
            }
        }
        return remaining;
        
    }

}
