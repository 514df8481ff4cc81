/*
 * Buffers a servlet response's header and body in byte arrays and leaves the wire protocol to
 * subclasses, which supply prepareBuffer, prepareHeader, internalFlush, reset and resetContent.
 * Both buffers reserve a prefix of webServerHeaderSize bytes, so headerCount and bufferCount start
 * there and count forward. Every body write goes through beforeWrite, which clamps the length to
 * the declared content length. It then goes through afterWrite, which adds to contentCount and,
 * once that length is reached, flushes an uncommitted response and closes the buffer.
 * serializeHeader fills the header buffer with optional WJP attributes, the status line and the
 * header lines, in that order.
 */
package jeus.servlet.engine.io;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.List;
import java.util.Map;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.WJPHeader;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.util.TargetableOutputStream;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.pool.ManagedThreadPool;
import jeus.util.pool.ManagedThreadPoolFactory;

public abstract class ProtocolOutputAdaptor {
    protected static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.response");
    /**
     * Used as the status line when ResponseInfo returns null, so serializeHeader then copies no
     * status bytes.
     */
    private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    protected static final int DEFAULT_CHAR_CONVERSION_SIZE_THRESHOLD = 256 * 1024;
    protected static final byte[] NEW_LINE = "\r\n".getBytes();

    /**
     * Read once from the jeus.servlet.response.headerBodySerializationThreshold system property,
     * defaulting to 10 * 1024 = 10240; used as the initial capacity of the per-thread
     * serialization buffers.
     */
    final static int HEADER_BODY_SERIALIZATION_THRESHOLD = Integer
            .getInteger("jeus.servlet.response.headerBodySerializationThreshold", 10 * 1024);

    /**
     * Per-thread caches held through SoftReference so the collector may reclaim an idle buffer;
     * the direct one serves EmulatedBlockingOutputStream targets and the heap one all others.
     */
    private static final ThreadLocal<SoftReference<TargetableOutputStream>> HEADER_BODY_SERIALIZATION_DIRECT_BUFFER =
            new ThreadLocal<SoftReference<TargetableOutputStream>>();
    private static final ThreadLocal<SoftReference<TargetableOutputStream>> HEADER_BODY_SERIALIZATION_HEAP_BUFFER =
            new ThreadLocal<SoftReference<TargetableOutputStream>>();
    private static final ManagedThreadPool systemThreadPool = ManagedThreadPoolFactory.getSystemThreadPool();

    // OutputStream where flushing of data is ultimately done.
    protected OutputStream out;

    // Underlying web server stream.
    protected final WebServerOutputStream webServerOutputStream;

    // http header buffer part.
    // Layout: [web server header area] [WJP response attributes, if any]
    // [HTTP status line] [HTTP header(s)] (CRLF separated) [CRLF]
    protected byte[] httpHeader;

    // http body buffer part.
    protected byte[] httpBody;

    // Multiple of the buffer length up to which large writes are still
    // copied through the body buffer; 0 or less writes directly via prepareBuffer.
    private final int bufferingThreshold;

    /**
     * Chunk size, in bytes, for writes too large to stage in the body buffer; read from the
     * container property BIG_BYTE_ARRAY_DIVIDING_WRITE_FACTOR.
     */
    protected final int bigByteArrayWriteFactor;

    protected final int timeout;

    /**
     * Full length of httpBody including the web server prefix, so getFreeSpaceSize is measured
     * against the same index as bufferCount.
     */
    protected int bufferSize;

    /**
     * Body capacity after the web server prefix; setBodyBuffer sets it to bufferSize -
     * webServerHeaderSize, and write uses it as the chunk size after each flush.
     */
    protected int realMaxBufferLength;

    /**
     * Bytes reserved at the start of both buffers for the web server's own header, taken from the
     * web server stream at construction.
     */
    protected int webServerHeaderSize;

    /**
     * Next free index in httpHeader; equals webServerHeaderSize while no HTTP header has been
     * serialized.
     */
    protected int headerCount;

    /**
     * Next free index in httpBody.
     */
    protected int bufferCount;

    protected boolean committed;

    /**
     * While set, beforeWrite returns 0, so further writes are dropped without error.
     */
    protected boolean bufferClosed;

    /**
     * Declared content length; a negative value means unlimited.
     */
    protected long maxContentLength;

    /**
     * Body bytes accepted so far, as counted by afterWrite.
     */
    protected long contentCount;

    private final boolean isUpgrade;

    protected WJPHeader wjpHeader;

    protected ProtocolOutputAdaptor(OutputStream out, WebServerOutputStream webServerOutputStream, byte[] header,
                                    byte[] body, int bufferingThreshold, boolean isUpgrade) {
        this.out = out;
        this.webServerOutputStream = webServerOutputStream;
        this.timeout = webServerOutputStream.timeout;
        this.httpHeader = header;
        this.bufferingThreshold = bufferingThreshold;
        this.isUpgrade = isUpgrade;
        // -1 disables both the clamp in beforeWrite and the auto-close in afterWrite.
        maxContentLength = -1;
        webServerHeaderSize = webServerOutputStream.getWebServerHeaderSize();
        httpBody = body;
        bufferSize = body.length;

        // Both indexes start past the reserved prefix, which is also the point at which isEmpty
        // treats the buffers as empty.
        headerCount = webServerHeaderSize;
        bufferCount = webServerHeaderSize;

        WebProperties containerProperties = PropertyUtil.getContainerProperties();
        bigByteArrayWriteFactor = containerProperties.BIG_BYTE_ARRAY_DIVIDING_WRITE_FACTOR.value.intValue();
    }

    void setOutputStream(OutputStream out) {
        this.out = out;
    }

    /**
     * set new body buffer and re-init internal variables accordingly.
     *
     * @param body new body
     */
    public void setBodyBuffer(byte[] body) {
        httpBody = body;
        bufferSize = body.length;
        // Pending header and body bytes are discarded because both indexes return to the prefix
        // end; contentCount and committed are left as they are.
        headerCount = webServerHeaderSize;
        bufferCount = webServerHeaderSize;
        realMaxBufferLength = bufferSize - webServerHeaderSize;
    }

    boolean isEmpty() {
        return !committed && bufferCount <= webServerHeaderSize && headerCount <= webServerHeaderSize;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * Counts only the serialized HTTP bytes (WJP attributes, status line, header lines), not the
     * web server prefix.
     */
    public int getHttpHeaderSize() {
        return headerCount - webServerHeaderSize;
    }

    void setMaxContentLength(long len) {
        maxContentLength = len;
    }

    protected long getContentCount() {
        return contentCount;
    }

    /**
     * Returns how many of len bytes may still be written: 0 once closed, otherwise len clamped to
     * maxContentLength - contentCount. For example, a limit of 100 with 90 already sent turns a 50
     * byte request into 10.
     */
    protected final long beforeWrite(long len) {
        if (bufferClosed)
            return 0;

        if (maxContentLength >= 0) {
            long diff = maxContentLength - contentCount;
            len = ((len > diff) ? diff : len);
        }

        // Checked after the clamp, so a closed buffer returns 0 before this can throw.
        if (httpBody == null) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3468));
        }

        return len;
    }

    /**
     * Called from finally blocks with the bytes actually stored, so contentCount stays right even
     * when a flush inside the write fails part way.
     */
    protected void afterWrite(long count) throws IOException {
        contentCount += count;
        // Reaching the exact limit ends the body: an uncommitted response is flushed forcibly
        // here, and later writes are refused by beforeWrite.
        if (maxContentLength >= 0 && maxContentLength == contentCount) {
            if (!committed) {
                flush(true, false);
            }
            bufferClosed = true;
        }
    }

    protected void write(int b) throws IOException {
        // Zero means closed or at the limit; the byte is then dropped silently.
        long canBeWritten = beforeWrite(1);
        if (canBeWritten == 0) {
            return;
        }

        try {
            // Asks the subclass for room for one byte at bufferCount.
            prepareBuffer(1, 1);
            httpBody[bufferCount++] = (byte) b;
        } finally {
            afterWrite(1);
        }
    }

    protected void write(byte[] b, int off, int len) throws IOException {
        if (len < 0) {
            throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3450));
        }

        int writtenBytes = 0;
        try {
            // Without a buffering threshold every chunk goes through prepareBuffer, which reports
            // how many bytes fit at bufferCount.
            if (bufferingThreshold <= 0) {
                long max = beforeWrite(len);
                while (len > 0 && max > 0) {
                    int currentMax = prepareBuffer(1, max);

                    int currentLen = (len > currentMax ? currentMax : len);
                    System.arraycopy(b, off, httpBody, bufferCount, currentLen);

                    len -= currentLen;
                    max -= currentLen;
                    off += currentLen;

                    // max goes negative only when the chunk overshot the content limit, and the
                    // overshoot is left uncounted. For example, max 3 and a 5 byte chunk leave max
                    // -2, so bufferCount grows by 3.
                    if (max < 0) {
                        bufferCount += currentLen + max;
                        writtenBytes += currentLen + max;
                        return;
                    } else {
                        bufferCount += currentLen;
                        writtenBytes += currentLen;
                    }
                }
                return;
            } else {
                // The cast cannot overflow because beforeWrite never returns more than the int len
                // passed in.
                int max = (int) beforeWrite(len);
                if (max > 0) {
                    int currentLen = (len > max ? max : len);
                    int freeSpaceSize = getFreeSpaceSize();

                    // Fits in the free space: one copy and no flush.
                    if (currentLen <= freeSpaceSize) {
                        System.arraycopy(b, off, httpBody, bufferCount, currentLen);
                        bufferCount += currentLen;
                        writtenBytes = currentLen;
                    } else if (currentLen - freeSpaceSize <= realMaxBufferLength * bufferingThreshold) {
                        int remainedLen = currentLen;
                        int lengthToCopy = freeSpaceSize;
                        while (remainedLen > 0) {
                            System.arraycopy(b, off, httpBody, bufferCount, lengthToCopy);
                            bufferCount += lengthToCopy;
                            writtenBytes += lengthToCopy;
                            remainedLen -= lengthToCopy;
                            if (remainedLen > 0) {
                                // The next copy starts at bufferCount, so this flush is expected
                                // to move it back to the prefix end.
                                internalFlush(true, false, null, 0, 0);
                                off += lengthToCopy;
                                lengthToCopy = (remainedLen <= realMaxBufferLength) ? remainedLen : realMaxBufferLength;
                            }
                        }
                    } else // over writing threshold
                    {
                        // Larger writes bypass the body buffer: each chunk of up to
                        // bigByteArrayWriteFactor bytes is handed to internalFlush as additional
                        // data.
                        int bigByteArrayWriteThreshold = bigByteArrayWriteFactor;
                        int offsetToWrite = off;
                        int remainedLen = currentLen;
                        while (remainedLen > 0) {
                            int sizeToWrite = (remainedLen < bigByteArrayWriteThreshold) ? remainedLen : bigByteArrayWriteThreshold;
                            internalFlush(true, false, b, offsetToWrite, sizeToWrite);
                            offsetToWrite += sizeToWrite;
                            remainedLen -= sizeToWrite;
                            writtenBytes += sizeToWrite;
                        }
                    }
                }
            }
        } finally {
            // Counts only bytes actually stored or passed on, so a failure mid-loop still records
            // the part already sent.
            afterWrite(writtenBytes);
        }
    }

    /**
     * Encodes chars straight into httpBody, asking prepareBuffer for room in units of the
     * encoder's maximum bytes per char, and stops at the content limit.
     */
    protected void writeStringBlocking(char[] cbuf, int off, int len, CharsetEncoder ctb) throws IOException {
        // make capacity of allocating buffer
        int maxBytesPerChar = (int) ctb.maxBytesPerChar();
        // Reserves the worst case, such as 3 bytes per char for 10 chars giving 30, because the
        // encoded length is unknown before encoding; beforeWrite may clamp it.
        int worstCaseByteCount = maxBytesPerChar * len;
        int ci = off;
        int end = off + len;

        int writtenBytesCount = 0;

        long max = beforeWrite(worstCaseByteCount);
        try {
            while (len > 0 && max > 0) {
                int currentMax = prepareBuffer(maxBytesPerChar, max);

                CharBuffer cbuff = CharBuffer.wrap(cbuf, ci, len);
                ByteBuffer hbuf = ByteBuffer.wrap(httpBody, bufferCount, currentMax);

                // Passing false means the input is not treated as finished.
                CoderResult coderResult = ctb.encode(cbuff, hbuf, false);

                int n;

                if (coderResult.isOverflow()) {
                    int nci = cbuff.position();

                    // Overflow with no chars consumed means not even one char fits in the room
                    // given; throwing here keeps the loop from spinning forever.
                    if (nci == ci) {
                        throw new CharConversionException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3734));
                    }

                    ci = nci;
                    n = hbuf.position() - bufferCount;
                } else {
                    n = hbuf.position() - bufferCount;
                    ci = end;
                }

                max -= n;

                // As in write, bytes past the content limit stay uncounted because bufferCount
                // advances only up to the limit.
                if (max < 0) {
                    bufferCount += n + max;
                    writtenBytesCount += n + max;
                    return;
                } else {
                    writtenBytesCount += n;
                    bufferCount += n;
                }
                len = end - ci;
            }
        } finally {
            afterWrite(writtenBytesCount);
        }
    }

    public boolean flush(boolean forced, boolean last) throws IOException {
        if (!committed) {
            // Before the response is committed, the web server stream's urgent message is sent
            // ahead of the flushed data.
            webServerOutputStream.sendUrgentMessage();
        }

        return internalFlush(forced, last);
    }

    /**
     * This call is not synchronized and must be synchronized accordingly
     */
    protected int getFreeSpaceSize() {
        return bufferSize - bufferCount;
    }

    boolean isCommitted() {
        return committed;
    }

    void closeBuffer() {
        bufferClosed = true;
    }

    void uncloseBuffer() {
        bufferClosed = false;
    }

    public int getBufferCount() {
        return bufferCount;
    }

    /**
     * This method serializes the header of response, including statusline carrier.
     *
     * @param responseInfo response whose status line and headers are serialized
     */
    protected final void serializeHeader(ResponseInfo responseInfo) {
        byte[] statusLine = EMPTY_BYTE_ARRAY;

        // The header encoding is read from the calling thread's context properties; null or an
        // unsupported name falls back to the platform default charset, for the status line and
        // each header line alike.
        WebProperties props = PropertyUtil.getContextPropertiesFromCurrentThread();
        String encoding = props.RESPONSE_HEADER_ENCODING.value;
        String statusLineString = responseInfo.getStatusLine();
        if (statusLineString != null) {
            if (encoding == null) {
                statusLine = statusLineString.getBytes();
            } else {
                try {
                    statusLine = statusLineString.getBytes(encoding);
                } catch (UnsupportedEncodingException uee) {
                    statusLine = statusLineString.getBytes();
                }
            }
        }

        // serialize header
        HeaderEncodingOutputStream out = new HeaderEncodingOutputStream(encoding);

        for (Map.Entry<String, List<String>> entry : responseInfo.getHeaderMap().entrySet()) {
            String key = entry.getKey();
            List<String> values = entry.getValue();
            for (String value : values) {
                out.write(key, value);
            }
        }
        for (Map.Entry<String, List<String>> entry : responseInfo.getCustomHeaderMap().entrySet()) {
            String key = entry.getKey();
            List<String> values = entry.getValue();
            for (String value : values) {
                out.write(key, value);
            }
        }

        // close appends the blank CRLF line that ends the header block.
        out.close();
        SimpleByteBuffer serializedHeaders = out.getAsSimpleByteBuffer();

        // set http header buffer
        int webServerHeaderSize = this.webServerHeaderSize;
        // Serialized bytes start right after the web server prefix.
        int headerCount = webServerHeaderSize;
        byte[] httpHeader = this.httpHeader;
        int httpHeaderLen = statusLine.length + serializedHeaders.getLength();

        WJPHeader wjpHeader = this.wjpHeader;
        int wjpAttributesLen = 0;
        if (wjpHeader != null) {
            // WJP attributes, when a WJP header is set, go first and push back where the status
            // line begins.
            wjpAttributesLen = wjpHeader.writeResponseAttributes(httpHeader, headerCount, responseInfo, httpHeaderLen, true);
            headerCount += wjpAttributesLen;
        }

        // Grows the header buffer when the status line and header lines do not fit after the
        // prefix and attributes, adding 40 spare bytes; only the attribute bytes are copied into
        // the new array.
        if (httpHeaderLen > httpHeader.length - headerCount) {
            byte[] newHttpHeader = webServerOutputStream.resizeHttpHeader(40 + httpHeaderLen + headerCount);

            if (wjpAttributesLen > 0) {
                System.arraycopy(httpHeader, webServerHeaderSize, newHttpHeader, webServerHeaderSize, wjpAttributesLen);
            }

            httpHeader = newHttpHeader;
            this.httpHeader = httpHeader;
        }

        if (statusLine.length > 0) {
            System.arraycopy(statusLine, 0, httpHeader, headerCount, statusLine.length);
            headerCount += statusLine.length;
        }
        // copies header data to http header buffer
        System.arraycopy(serializedHeaders.getBuf(), serializedHeaders.getOffset(), httpHeader, headerCount,
                serializedHeaders.getLength());

        // After this, getHttpHeaderSize reports the attributes plus the status line plus the
        // header lines.
        this.headerCount = headerCount + serializedHeaders.getLength();
    }

    /**
     * Callers copy up to the returned count starting at bufferCount, passing 1 for bytes or the
     * encoder's maximum bytes per char as unitSize, and the remaining allowance as maxLength.
     */
    protected abstract int prepareBuffer(int unitSize, long maxLength) throws IOException;

    protected abstract void prepareHeader(boolean forced) throws IOException;

    public abstract boolean internalFlush(boolean forced, boolean last) throws IOException;

    /**
     * The base version ignores its arguments and returns false; the threshold paths of write rely
     * on subclasses to override it.
     */
    public boolean internalFlush(boolean forced, boolean last, byte[] additionalData, int additionalDataOffset,
                                 int additionalDataLen) throws IOException {
        return false;
    }

    protected abstract void reset() throws IllegalStateException;

    protected abstract void resetContent() throws IllegalStateException;

    public String toString() {
        return this.getClass().getSimpleName();
    }

    /**
     * Copies counters, limit and commit state but not buffers, bufferClosed or the WJP header, so
     * another adaptor can continue the same response.
     */
    public void copyInformationFrom(ProtocolOutputAdaptor protocolOutputAdaptor) {
        headerCount = protocolOutputAdaptor.headerCount;
        bufferCount = protocolOutputAdaptor.bufferCount;
        contentCount = protocolOutputAdaptor.contentCount;
        maxContentLength = protocolOutputAdaptor.maxContentLength;
        committed = protocolOutputAdaptor.committed;
    }

    protected boolean isReady() {
        if (bufferClosed)
            return true;

        return true;
    }

    /**
     * Multiplies in double precision and truncates toward zero; for example scale(1000, 1.5f) is
     * 1500 and scale(3, 0.5f) is 1.
     */
    static int scale(int len, float expansionFactor) {
        return (int) (len * (double) expansionFactor);
    }

    /**
     * Resets the body write index to just after the web server header area.
     */
    protected void initializeBufferCount() {
        bufferCount = webServerHeaderSize;
    }

    void setWJPHeader(WJPHeader wjpHeader) {
        this.wjpHeader = wjpHeader;
    }

    /**
     * Returns a thread local, softly cached buffer stream that targets the given stream.
     * A direct buffer is used when realOut is an EmulatedBlockingOutputStream, a heap buffer otherwise.
     *
     * @param realOut target output stream
     * @return buffer stream targeting realOut
     */
    final OutputStream getHeaderBodySerializationBuffer(OutputStream realOut) {
        // Direct buffers serve EmulatedBlockingOutputStream targets; other targets get a heap
        // buffer.
        boolean useDirectBuffer = realOut instanceof EmulatedBlockingOutputStream;
        OutputStream stream;
        if (useDirectBuffer) {
            // While the collector keeps it, each call on a thread returns the same instance
            // retargeted at realOut, so a caller must finish with it before the same thread asks
            // again.
            SoftReference<TargetableOutputStream> softReference = HEADER_BODY_SERIALIZATION_DIRECT_BUFFER.get();
            if (softReference != null) {
                stream = softReference.get();
                if (stream != null) {
                    ((TargetableOutputStream) stream).setTargetOutputStream(realOut);
                    return stream;
                }
            }
            // Nothing cached, or the cache was reclaimed: create a buffer of
            // HEADER_BODY_SERIALIZATION_THRESHOLD bytes and cache it softly.
            stream = new DirectByteBufferOutputStream(HEADER_BODY_SERIALIZATION_THRESHOLD);
            softReference = new SoftReference<TargetableOutputStream>((DirectByteBufferOutputStream) stream);
            HEADER_BODY_SERIALIZATION_DIRECT_BUFFER.set(softReference);
        } else {
            SoftReference<TargetableOutputStream> softReference = HEADER_BODY_SERIALIZATION_HEAP_BUFFER.get();
            if (softReference != null) {
                stream = softReference.get();
                if (stream != null) {
                    ((TargetableOutputStream) stream).setTargetOutputStream(realOut);
                    return stream;
                }
            }

            stream = new ServletUnsynchronizedByteArrayOutputStream(HEADER_BODY_SERIALIZATION_THRESHOLD);
            softReference = new SoftReference<TargetableOutputStream>((ServletUnsynchronizedByteArrayOutputStream) stream);
            HEADER_BODY_SERIALIZATION_HEAP_BUFFER.set(softReference);
        }
        ((TargetableOutputStream) stream).setTargetOutputStream(realOut);

        return stream;
    }

    /**
     * In-memory stream that encodes header lines with the response header encoding; IOExceptions
     * from the byte writes are swallowed.
     */
    private static class HeaderEncodingOutputStream extends ServletUnsynchronizedByteArrayOutputStream {
        private String encoding;

        public HeaderEncodingOutputStream(String encoding) {
            super(1024);
            this.encoding = encoding;
        }

        public void write(String msg) {
            try {
                byte[] stringBytes = getBytes(msg);
                write(stringBytes);
            } catch (IOException ignore) {
            }
        }

        public void write(String name, String value) {
            write(name + ": " + value + "\r\n");
        }

        private byte[] getBytes(String msg) {
            byte[] stringBytes = null;
            try {
                if (encoding != null) {
                    stringBytes = msg.getBytes(encoding);
                } else {
                    stringBytes = msg.getBytes();
                }
            } catch (UnsupportedEncodingException unsupEnc) {
                stringBytes = msg.getBytes();
            }

            return stringBytes;
        }

        public void close() {
            write("\r\n");
        }
    }
}
