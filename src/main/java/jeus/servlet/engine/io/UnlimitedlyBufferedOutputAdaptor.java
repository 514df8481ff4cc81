/*
 * Holds the whole response body in memory and sends it in one piece on the last flush, so the
 * header can give an exact Content-Length instead of chunked encoding. prepareBuffer grows
 * httpBody by doubling, and getBufferSize reports no practical limit. Flushes before the last
 * write nothing and only mark the response committed. On the final flush, prepareHeader serializes
 * the header once, setWebServerHeader fills the web server framing at the front of httpHeader, and
 * header and body are then written and flushed together.
 */
package jeus.servlet.engine.io;

import java.io.IOException;
import java.io.OutputStream;

import jeus.servlet.engine.ApplicationCallTrace;
import jeus.servlet.engine.WJPHeader;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.message.JeusMessageBundles;

public class UnlimitedlyBufferedOutputAdaptor extends ProtocolOutputAdaptor {
    protected ResponseInfo responseInfo;

    protected UnlimitedlyBufferedOutputAdaptor(OutputStream out, WebServerOutputStream webServer, byte[] header, byte[] bodyBuffer) {
        super(out, webServer, header, bodyBuffer, 0, false);
        bufferCount = 0;
    }

    /**
     * Swaps in a new body array, drops any buffered body, and restarts the header just after the
     * space reserved for the web server header.
     */
    public void setBodyBuffer(byte[] b) {
        this.httpBody = b;
        this.bufferSize = httpBody.length;
        this.headerCount = webServerHeaderSize;
        bufferCount = 0;
    }

    boolean isEmpty() {
        return (!committed && bufferCount == 0);
    }

    public int getBufferSize() {
        return Integer.MAX_VALUE;
    }

    /**
     * Doubles the array at most once per call when the space left is below contentLength, keeping
     * the filled part, so the returned space may still be short. 8192 bytes with 8000 used and
     * contentLength 500 grows to 16384 and returns 8384; a negative contentLength never causes
     * growth.
     */
    protected int prepareBuffer(int needSize, long contentLength) throws IOException {
        int remainedBuffsize = httpBody.length - bufferCount;

        int optimalSize = (int) contentLength;
        if (remainedBuffsize < optimalSize) {
            byte[] tmpBuffer = new byte[httpBody.length * 2];

            System.arraycopy(httpBody, 0, tmpBuffer, 0, this.bufferCount);
            httpBody = tmpBuffer;

            return httpBody.length - bufferCount;
        } else {
            return remainedBuffsize;
        }
    }

    protected void prepareHeader(boolean last) throws IOException {
        final int webServerHeaderSize = webServerOutputStream.getWebServerHeaderSize();
        // A headerCount beyond the reserved web server space means the header was already
        // serialized, so repeat calls do nothing.
        if (headerCount > webServerHeaderSize) {
            return;
        }

        final ResponseInfo responseInfo = webServerOutputStream.getResponseInfo();
        // Chunked encoding is removed, and when no length was set the buffered body size becomes
        // Content-Length, which is exact because the whole body is held.
        responseInfo.removeTransferEncodingChunked();

        if (responseInfo.getContentLength() < 0) {
            int contentLength = bufferCount;

            responseInfo.addContentLength(contentLength);
        }

        serializeHeader(responseInfo);
        this.responseInfo = responseInfo;

        if (logger.isLoggable(JeusMessage_WebContainer2._3273_LEVEL)) {
            // The logged text skips the web server header and any WJP response attributes written
            // ahead of the HTTP header.
            int length = (headerCount - webServerHeaderSize);
            int offset = webServerHeaderSize;

            final WJPHeader wjpHeader = this.wjpHeader;
            if (wjpHeader != null) {
                final int responseAttributesLen = wjpHeader.getResponseAttributesLen();
                length -= responseAttributesLen;
                offset += responseAttributesLen;
            }

            logger.log(JeusMessage_WebContainer2._3273_LEVEL, JeusMessage_WebContainer2._3273, new String(httpHeader, offset, length));
        }
    }

    public boolean internalFlush(boolean forced, boolean last) throws IOException {
        try {
            if (last) {
                committed = false;

                // prepareHeader runs first so that headerCount is final before setWebServerHeader
                // receives the combined size of header and body.
                prepareHeader(last);

                webServerOutputStream.setWebServerHeader(true, (bufferCount + headerCount), 0, httpHeader);
                out.write(httpHeader, 0, headerCount);

                out.write(httpBody, 0, bufferCount);

                out.flush();

                committed = true;

                if (logger.isLoggable(JeusMessage_WebContainer2._3274_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3274_LEVEL, JeusMessage_WebContainer2._3274, this, new ApplicationCallTrace(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3101)));
                }
                return (true);
            }
        } catch (IOException ioe) {
            // On a write failure the counts are cleared without the committed check that
            // resetContent makes, and the error is rethrown.
            reset0();
            throw ioe;
        }

        if (forced && logger.isLoggable(JeusMessage_WebContainer2._3274_LEVEL)) {
            logger.log(JeusMessage_WebContainer2._3274_LEVEL, JeusMessage_WebContainer2._3274, this, new ApplicationCallTrace(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3101)));
        }

        // Flushes before the last send nothing; they only mark the response committed, after which
        // resetContent and reset throw.
        if (!committed) {
            committed = true;
        }

        return (false);
    }

    protected void reset0() {
        this.headerCount = webServerHeaderSize;
        this.bufferCount = 0;
        this.contentCount = 0;
    }

    protected void reset() throws IllegalStateException {
        resetContent();

        this.headerCount = webServerHeaderSize;
    }

    protected void resetContent() throws IllegalStateException {
        if (committed) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3452));
        }

        this.bufferCount = 0;
        this.contentCount = 0;
    }
}
