/*
 * Buffers a response for a plain TCP connection and writes it to the underlying stream on flush.
 * The first flush calls prepareHeader, which writes WJP response attributes after a reserved
 * prefix of webServerHeaderSize bytes. It then sends the header bytes, the buffered body and any
 * additional data, and marks the response committed. Later flushes send only body bytes. An
 * IOException during a flush resets the counters to the prefix, dropping buffered data, before
 * rethrowing.
 */
package jeus.servlet.engine.io;

import java.io.IOException;
import java.io.OutputStream;

import jeus.servlet.engine.ApplicationCallTrace;
import jeus.servlet.engine.WJPHeader;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.message.JeusMessageBundles;

public class TCPOutputAdaptor extends ProtocolOutputAdaptor {

    protected TCPOutputAdaptor(OutputStream out, WebServerOutputStream webServer, byte[] header, byte[] body,
                               boolean useForCompression) {
        super(out, webServer, header, body, 1, false);
        if (useForCompression) {
            this.webServerHeaderSize = 0;
        }
        // Body capacity is the buffer minus the reserved prefix; for example, an 8192-byte buffer
        // with a 16-byte prefix leaves 8176. Compression mode reserves no prefix.
        this.realMaxBufferLength = bufferSize - webServerHeaderSize;
    }

    @Override
    protected void prepareHeader(boolean last) throws IOException {
        WJPHeader wjpHeader = this.wjpHeader;
        if (wjpHeader != null) {
            int headerCount = webServerHeaderSize;
            int wjpAttributesLen =
                    wjpHeader.writeResponseAttributes(httpHeader, headerCount, null, 0, false);
            headerCount += wjpAttributesLen;
            this.headerCount = headerCount;
        }
    }

    @Override
    protected int prepareBuffer(int min, long max) throws IOException {
        int freeSpace = bufferSize - bufferCount;
        if (freeSpace < min) {
            this.flush(true, false);
        }
        freeSpace = bufferSize - bufferCount;
        if (freeSpace < min) {
            throw new IOException("buffer full. min = " + min);
        }
        return freeSpace;
    }

    @Override
    public boolean internalFlush(boolean forced, boolean last) throws IOException {
        return internalFlush(forced, last, null, 0, 0);
    }

    @Override
    public boolean internalFlush(boolean forced, boolean last, byte[] additionalData, int additionalDataOffset, int additionalDataLen)
            throws IOException {
        boolean flushed = false;
        int bufferedLen = this.bufferCount;
        int contentLen = bufferedLen;
        if (additionalData != null) {
            contentLen += additionalDataLen;
        }

        // Before commit, everything is sent regardless of size. After commit, a non-last flush
        // sends only when contentLen exceeds the prefix size; otherwise it returns false and the
        // buffer is kept.
        try {
            if (! this.committed) {
                this.prepareHeader(last);
                webServerOutputStream.setWebServerHeader(last, contentLen, 0, httpHeader);
                int headerCount = this.headerCount;
                if (headerCount > 0) {
                    out.write(httpHeader, 0, headerCount);
                }
                if (bufferedLen > 0) {
                    out.write(httpBody, 0, bufferedLen);
                }
                if (additionalDataLen > 0) {
                    out.write(additionalData, additionalDataOffset, additionalDataLen);
                }
                out.flush();
                flushed = true;
                this.committed = true;
            }
            else if (contentLen > webServerHeaderSize || last) {
                webServerOutputStream.setWebServerHeader(last, contentLen, 0, httpBody);
                if (bufferedLen > 0) {
                    out.write(httpBody, 0, bufferedLen);
                }
                if (additionalDataLen > 0) {
                    out.write(additionalData, additionalDataOffset, additionalDataLen);
                }
                out.flush();
                flushed = true;
            }

            if (logger.isLoggable(JeusMessage_WebContainer2._3274_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3274_LEVEL,
                        JeusMessage_WebContainer2._3274,
                        this,
                        new ApplicationCallTrace(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3101)));
            }

            // Counters reset only after bytes were actually written, so data not yet sent stays
            // buffered for the next flush.
            if (flushed) {
                this.initializeBufferCount();
            }

            return flushed;
        } catch (IOException ioe) {
            this.reset0();
            throw ioe;
        }
    }

    /**
     * Unlike resetContent, this ignores the committed state because it runs only after a failed
     * write.
     */
    private void reset0() {
        this.headerCount = webServerHeaderSize;
        this.bufferCount = webServerHeaderSize;
        this.contentCount = 0;
    }

    @Override
    protected void reset() throws IllegalStateException {
        this.resetContent();
        this.headerCount = webServerHeaderSize;
    }

    @Override
    protected void resetContent() throws IllegalStateException {
        if (this.committed) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3452));
        }
        this.bufferCount = webServerHeaderSize;
        this.contentCount = 0;
    }
}
