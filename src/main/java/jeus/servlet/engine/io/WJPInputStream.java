/*
 * Presents a request body that arrives as a series of WJP messages, each preceded by a body
 * header, as one continuous InputStream. setParsedRequestInfo must be called first with the parsed
 * request header and the bytes left in the first message. Reads count down
 * remainedMessageBodyLength, and when it reaches zero readWjpHeader reads the next header and
 * loads its length. A last header or a zero-length last message ends the stream, a client reset
 * raises IOException, and clearPostData drains any body left. An optional byte limit, off at -1,
 * caps the total read.
 */
package jeus.servlet.engine.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.RequestProcessor;
import jeus.servlet.engine.WJPV2Header;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class WJPInputStream extends InputStream {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.request.webtob");

    private static final int EOF = -1;

    /**
     * Bytes of the current message not yet read; a read never goes past it without first reading
     * the next header.
     */
    private int remainedMessageBodyLength;

    private WJPV2Header wjpRequestHeader;
    private WJPV2Header wjpBodyMessageHeader;
    /**
     * Allocated on the first header read with the request header's size and reused for every later
     * body header.
     */
    private byte[] wjpBodyMessageHeaderArray;

    private final InputStream is;

    long bytesRead;
    long mark;
    /**
     * A value of -1 turns the limit off, and bytesRead is advanced only while a limit is set.
     */
    long limit = -1L;

    public WJPInputStream(InputStream is) {
        this.is = is;
    }

    public void setParsedRequestInfo(WJPV2Header header, int remainedMessageBodyLength) {
        this.wjpRequestHeader = header;
        this.remainedMessageBodyLength = remainedMessageBodyLength;
    }

    private int readWjpHeader(boolean ignoreError) throws IOException {
        WJPV2Header wjpRequestHeader = this.wjpRequestHeader;
        // When the request header itself was the last message, no body header follows, so the
        // stream is at its end.
        if (wjpRequestHeader.isLast()) {
            return EOF;
        }

        final int headerSize = wjpRequestHeader.getHeaderSize();
        byte[] wjpHeaderBytes = this.wjpBodyMessageHeaderArray;
        final WJPV2Header wjpBodyMessageHeader = this.wjpBodyMessageHeader;
        if (wjpHeaderBytes == null) {
            wjpHeaderBytes = new byte[headerSize];
            this.wjpBodyMessageHeaderArray = wjpHeaderBytes;
        } else {
            assert wjpBodyMessageHeader != null;
            // From the second header on, a saved last header means end of data and a saved client
            // reset fails again.
            if (wjpBodyMessageHeader.isLast()) {
                return EOF;
            }

            if (wjpBodyMessageHeader.isClientReset()) {
                throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3458, new Object[]{Integer.valueOf(wjpRequestHeader.getClientId())}));
            }
        }

        final WJPV2Header newWjpBodyHeader = (this.wjpBodyMessageHeader = new WJPV2Header());
        final int n = readFully(wjpHeaderBytes, 0, wjpHeaderBytes.length);
        // A stream that ends exactly before a header counts as end of data only when ignoreError
        // is set; otherwise that case throws EOFException, and readFully throws on a partial
        // header.
        if (ignoreError && n == EOF) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3433_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3433_LEVEL, JeusMessage_WebContainer2._3433);
            }

            return EOF;
        } else if (n != headerSize) {
            throw new EOFException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3457, new Object[]{Integer.valueOf(headerSize), Integer.valueOf(n)}));
        }

        newWjpBodyHeader.parseHeader(wjpHeaderBytes, true);

        final int messageLength = newWjpBodyHeader.getMessageLength();
        final boolean isLast = newWjpBodyHeader.isLast();

        if (logger.isLoggable(JeusMessage_WebContainer2._3430_LEVEL)) {
            logger.log(JeusMessage_WebContainer2._3430_LEVEL, JeusMessage_WebContainer2._3430, Boolean.valueOf(isLast), Integer.valueOf(messageLength), Boolean.valueOf(newWjpBodyHeader.isClientReset()));
        }

        // A zero-length last message ends the stream at once. A last message with data is read
        // first, and the next header read then returns EOF from the check on the saved header.
        if (messageLength == 0 && isLast) {
            return EOF;
        }

        if (newWjpBodyHeader.isClientReset()) {
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3458, new Object[]{Integer.valueOf(wjpRequestHeader.getClientId())}));
        }

        this.remainedMessageBodyLength = messageLength;

        return messageLength;
    }

    public int read() throws IOException {
        final long limit = this.limit;
        // Reaching the end of a message triggers a header read; if that header brings more data,
        // reading goes on in the new message.
        if (remainedMessageBodyLength == 0 && checkWJPBodyStatus(false)) {
            return EOF;
        }

        if (limit != EOF && limit == bytesRead) {
            return EOF;
        }

        final int read = is.read();

        if (read != EOF) {
            remainedMessageBodyLength--;

            if (limit != -1L) {
                bytesRead++;
            }
        }

        // Masking keeps the result in 0 to 255 as InputStream requires.
        return read > 0 ? read & 0xFF : read;
    }

    /**
     * Reads exactly len bytes unless the stream ends: it returns EOF if nothing at all was read
     * and throws EOFException after a partial read.
     */
    private int readFully(byte b[], int off, int len) throws IOException {
        int n = 0;
        while (n < len) {
            final int count = is.read(b, off + n, len - n);

            if (count < 0) {
                if (n == 0) {
                    return EOF;
                }

                throw new EOFException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3441, new Object[]{Integer.valueOf(len), Integer.valueOf(count)}));
            }

            n += count;
        }

        return n;
    }

    private boolean checkWJPBodyStatus(boolean ignoreError) throws IOException {
        final long limit = this.limit;
        if (limit != EOF && bytesRead == limit) {
            return true;
        }
        
        return EOF == readWjpHeader(ignoreError);
    }

    public int read(byte b[], int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        }

        return readBytes(b, off, len, false);
    }

    /**
     * @param ignoreError if true, a stream that ends before the next body header
     *                    is logged and reported as end of data instead of failing
     */
    private int readBytes(byte b[], int off, int len, boolean ignoreError) throws IOException {
        if (this.remainedMessageBodyLength == 0 && checkWJPBodyStatus(ignoreError)) {
            return EOF;
        }

        final long bytesRead = this.bytesRead;
        final long limit = this.limit;
        int remainedMessageBodyLength = this.remainedMessageBodyLength;

        // A read never crosses into the next message header. It is clamped to the current message
        // and to the limit.
        if (remainedMessageBodyLength <= len) {
            len = remainedMessageBodyLength;
        }
        // With 100 bytes left in the message, a request for 4096, a limit of 50 and 30 already
        // read, the read is cut to 20 bytes.
        if (limit != -1L && bytesRead + len > limit) {
            len = (int) (limit - bytesRead);
            if (len <= 0) {
                return EOF;
            }
        }

        final int numRead = is.read(b, off, len);
        // Counters move only on a positive count, and bytesRead is updated only when a limit is
        // set.
        if (numRead > 0) {
            remainedMessageBodyLength -= numRead;
            this.remainedMessageBodyLength = remainedMessageBodyLength;

            if (limit != -1L) {
                this.bytesRead = bytesRead + numRead;
            }
        } else {
            if (ignoreError && numRead == EOF) {
                if (logger.isLoggable(JeusMessage_WebContainer2._3433_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3433_LEVEL, JeusMessage_WebContainer2._3433);
                }
            }
        }

        return numRead;
    }

    /**
     * Reports only what is left in the current message, so 0 at a message boundary does not mean
     * the body is finished.
     */
    public int available() throws IOException {
        return remainedMessageBodyLength;
    }

    /**
     * Marking is not supported, so mark and reset do nothing.
     */
    public void mark(int readlimit) {
    }

    public boolean markSupported() {
        return false;
    }

    public void reset() {
    }

    public void clearPostData() throws IOException {
        // Nothing is drained when the whole body came in the request message and was fully read,
        // or when a last body header or a client reset was already seen.
        if(wjpRequestHeader.isLast() && remainedMessageBodyLength == 0) {
            return;
        }

        final WJPV2Header wjpBodyMessageHeader = this.wjpBodyMessageHeader;
        if(wjpBodyMessageHeader != null && (wjpBodyMessageHeader.isLast() || wjpBodyMessageHeader.isClientReset())) {
            return;
        } 

        // Drains the rest of the body into RequestProcessor's reusable buffer until readBytes
        // returns a negative count. ignoreError lets a stream that ends before the next header
        // stop the loop quietly, and an InterruptedIOException such as a socket timeout also ends
        // the drain. Other IOExceptions reach the caller.
        final byte[] buf = RequestProcessor.reusedByteArray.get();
        int n = 0;
        try {
            while (n >= 0) {
                n = readBytes(buf, 0, buf.length, true);
            }
        } catch (InterruptedIOException iioe) {
            // ignore
        }
    }
}
