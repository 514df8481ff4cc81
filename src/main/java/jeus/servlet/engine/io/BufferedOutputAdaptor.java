package jeus.servlet.engine.io;

import java.io.IOException;
import java.io.OutputStream;

import jeus.servlet.engine.ApplicationCallTrace;
import jeus.servlet.engine.WJPHeader;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.message.JeusMessageBundles;

/**
 * Sends the body as it is, without chunking: used when the body is framed otherwise (a declared
 * Content-Length, a web server packet, the end of the connection, or no body at all). The first
 * flush sends the serialized header with the buffered body; every later flush sends only the body
 * buffered since. After a protocol upgrade it carries the raw bytes of the new protocol.
 */
public class BufferedOutputAdaptor extends ProtocolOutputAdaptor {

    // length of the data passed alongside the buffered body to the flush that serializes the header
    private int additionalContentLen;

    protected BufferedOutputAdaptor(OutputStream out, WebServerOutputStream webServer, byte[] header, byte[] body,
                                    boolean isUpgrade) {
        super(out, webServer, header, body, 1, isUpgrade);
        realMaxBufferLength = bufferSize - webServerHeaderSize;
    }

    @Override
    protected int prepareBuffer(int min, long max) throws IOException {
        // Flushes once to make room; a unit larger than the whole buffer cannot be written.
        if (bufferSize - bufferCount < min) {
            flush(true, false);
        }
        int freeSpace = bufferSize - bufferCount;
        if (freeSpace < min) {
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3100, min, freeSpace));
        }
        return freeSpace;
    }

    @Override
    protected void prepareHeader(boolean last) throws IOException {
        // serialized once per response
        if (headerCount > webServerHeaderSize) {
            return;
        }

        ResponseInfo res = webServerOutputStream.getResponseInfo();
        // A last flush holds the whole body, so its length can be told when the application
        // gave none. Statuses that carry no body get no Content-Length.
        int status = res.getStatus();
        if (last && res.getContentLength() < 0 && status >= 200 && status != 204 && status != 304
                && webServerOutputStream.response.getHeader("Transfer-Encoding") == null) {
            res.addContentLength(bufferCount - webServerHeaderSize + additionalContentLen);
        }
        serializeHeader(res);

        if (logger.isLoggable(JeusMessage_WebContainer2._3272_LEVEL)) {
            int headerLength = headerCount - webServerHeaderSize;
            int offset = webServerHeaderSize;
            WJPHeader wjpHeader = this.wjpHeader;
            if (wjpHeader != null) {
                int responseAttributesLen = wjpHeader.getResponseAttributesLen();
                headerLength -= responseAttributesLen;
                offset += responseAttributesLen;
            }
            logger.log(JeusMessage_WebContainer2._3272_LEVEL, JeusMessage_WebContainer2._3272,
                    String.valueOf(headerCount), new String(httpHeader, offset, headerLength));
        }
    }

    @Override
    public boolean internalFlush(boolean forced, boolean last) throws IOException {
        return internalFlush(forced, last, null, 0, 0);
    }

    @Override
    public boolean internalFlush(boolean forced, boolean last, byte[] additionalData, int additionalDataOffset,
                                 int additionalDataLen) throws IOException {
        int bodyLen = bufferCount - webServerHeaderSize;
        if (additionalData == null) {
            additionalDataLen = 0;
        }
        int contentLen = bodyLen + additionalDataLen;
        if (!forced && !last && contentLen <= 0) {
            return false;
        }

        boolean flushed = false;
        try {
            if (!committed) {
                additionalContentLen = additionalDataLen;
                prepareHeader(last);
                additionalContentLen = 0;
                int totalLength = headerCount + contentLen;
                webServerOutputStream.setWebServerHeader(last, totalLength, 0, httpHeader);

                // header and a small body go out in one write
                OutputStream outputStream = out;
                if (totalLength <= HEADER_BODY_SERIALIZATION_THRESHOLD) {
                    outputStream = getHeaderBodySerializationBuffer(outputStream);
                }
                outputStream.write(httpHeader, 0, headerCount);
                if (bodyLen > 0) {
                    outputStream.write(httpBody, webServerHeaderSize, bodyLen);
                }
                if (additionalDataLen > 0) {
                    outputStream.write(additionalData, additionalDataOffset, additionalDataLen);
                }
                outputStream.flush();
                committed = true;
                flushed = true;
            } else if (contentLen > 0 || last) {
                // the web server header is filled in at the front of the body buffer
                webServerOutputStream.setWebServerHeader(last, webServerHeaderSize + contentLen, 0, httpBody);
                out.write(httpBody, 0, bufferCount);
                if (additionalDataLen > 0) {
                    out.write(additionalData, additionalDataOffset, additionalDataLen);
                }
                out.flush();
                flushed = true;
            }

            if (logger.isLoggable(JeusMessage_WebContainer2._3274_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3274_LEVEL, JeusMessage_WebContainer2._3274, this,
                        new ApplicationCallTrace(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3101)));
            }

            if (flushed) {
                if (webServerOutputStream.writeListenerWrapper != null) {
                    // the array just handed over may still be in use
                    httpBody = new byte[httpBody.length];
                }
                initializeBufferCount();
            }
            return flushed;
        } catch (IOException ioe) {
            // the buffered content is dropped; committed keeps its value
            reset0();
            throw ioe;
        }
    }

    /**
     * After the upgrade response went out, the connection carries the new protocol: what is
     * written goes out raw on the given stream, without length limit, from a body buffer of its
     * own (the thread's buffers serve the next request).
     */
    void upgrade(OutputStream out) {
        this.out = out;
        setBodyBuffer(new byte[bufferSize]);
        committed = true;
        bufferClosed = false;
        maxContentLength = -1;
        contentCount = 0;
    }

    private void reset0() {
        additionalContentLen = 0;
        headerCount = webServerHeaderSize;
        bufferCount = webServerHeaderSize;
        contentCount = 0;
    }

    @Override
    protected void reset() throws IllegalStateException {
        resetContent();
        headerCount = webServerHeaderSize;
    }

    @Override
    protected void resetContent() throws IllegalStateException {
        // bytes already sent cannot be taken back
        if (committed) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3452));
        }
        bufferCount = webServerHeaderSize;
        contentCount = 0;
    }
}
