/*
 * Writes servlet responses back through a WebtoB socket, framing each chunk in the buffer with a
 * WJP response header whose size the socket supplies. When the blocking output adaptor is chosen,
 * an HTTP/2 request seen through a WJP header newer than v1 forces buffered output, and that
 * header is then handed to the adaptor. setWebServerHeader keeps a running body length across the
 * chunks of one response. beforeFinalFlush needs setRequestProcessor to have been called first.
 */
package jeus.servlet.engine.io;

import java.io.IOException;
import java.util.Arrays;

import jeus.servlet.engine.ProtocolVersion;
import jeus.servlet.engine.RequestProcessor;
import jeus.servlet.engine.WJPHeader;
import jeus.servlet.engine.WebtoBServletRequest;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.webtob.WebtoBSocket;
import jeus.util.dump.HexaDump;
import jeus.util.message.JeusMessageBundles;

public class WebtoBOutputStream extends WebServerOutputStream {

    /**
     * number of body chunk bytes received so far
     */
    private long httpBodyLength;

    /**
     * Set by setRequestProcessor; beforeFinalFlush asserts it is present and asks it whether
     * request processing is still running.
     */
    private RequestProcessor webtobRequestProcessor;

    private final WebtoBSocket webtobSocket;

    public WebtoBOutputStream(WebtoBSocket socket, int bufsize, int timeout, ConnectionDescriptor connectionDescriptor) throws IOException {
        super(socket, bufsize, timeout, true);

        webtobSocket = socket;
        initializeAdaptor();
    }

    @Override
    public boolean selectBlockingOutputAdaptor() {
        // Returns false once an adaptor exists, so the choice is made at most once and later calls
        // leave it unchanged.
        if (adaptor != null) {
            return false;
        }

        WebtoBServletRequest wjpRequest = (WebtoBServletRequest) request;
        WJPHeader wjpHeader = null;
        // A WJP header is read only when the request protocol is newer than WJP v1; otherwise it
        // stays null, and neither the HTTP/2 branch nor setWJPHeader below applies.
        if (wjpRequest.isBiggerThanWJPv1()) {
            wjpHeader = wjpRequest.getWjpHeader();
        }

        if (wjpHeader != null && wjpHeader.isHttp2()) {
            adaptor = bufferedAdaptor;
            bufferedMode = true;
            prepareAdaptorMembers();
        } else {
            super.selectBlockingOutputAdaptor();
        }

        if (wjpHeader != null) {
            adaptor.setWJPHeader(wjpHeader);
        }

        return true;
    }

    @Override
    protected void beforeFinalFlush() {
        assert webtobRequestProcessor != null;
        if (!webtobRequestProcessor.isRunning()) {
            webtobSocket.sendShutdownRequest();
        }
    }

    @Override
    public int getWebServerHeaderSize() {
        return webtobSocket.getHeaderSize();
    }

    @Override
    protected void webServerFinish() {

    }

    /**
     * Returns true for pre-HTTP/1.1 responses that have no known content length and a status that
     * can carry a body, because there only closing the connection ends the body. For example,
     * HTTP/1.0 with length -1 and status 200 gives true, while status 204 or 304 gives false.
     */
    public boolean needClientClosed() {
        WebtoBServletRequest webtobreq = (WebtoBServletRequest) request;
        int protocolInt = webtobreq.getProtocolVersion().getValue();
        if (protocolInt < ProtocolVersion.HTTP11.getValue()) {
            long contentLength = response.getContentLengthLong();
            int responseStatus = response.getStatus();
            if (contentLength < 0 && responseStatus >= 200 && responseStatus != 204 && responseStatus != 304) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void setWebServerHeader(boolean last, int totalCount, int off, byte[] buf) {
        //fill 0 the header place
        int wjpHeaderSize = getWebServerHeaderSize();
        // Zeroes the header slot in front of the payload so it starts clean before
        // writeWjpResponseHeader fills it.
        Arrays.fill(buf, off, off + wjpHeaderSize, (byte) 0);

        //calculate length
        totalCount = totalCount - wjpHeaderSize;
        // Running total of payload bytes. With a 32-byte header, chunks of 532 and then 332 total
        // bytes add 500 and 300, giving 800. On the last chunk the adaptor's HTTP header size is
        // taken off, leaving only body bytes.
        httpBodyLength += totalCount;
        if (last) {
            httpBodyLength -= adaptor.getHttpHeaderSize();
        }

        //write header
        WebtoBServletRequest wjpRequest = (WebtoBServletRequest) request;
        WJPHeader wjpHeader = wjpRequest.getWjpHeader();
        wjpHeader.writeWjpResponseHeader(buf, off, totalCount, httpBodyLength, last, adaptor.isCommitted(), wjpRequest, this);

        if (last) {
            // Reset after the last chunk so the next response on this stream counts from zero.
            httpBodyLength = 0;
        }

        if (last && logger.isLoggable(JeusMessage_WebContainer2._3739_LEVEL)) {
            int clid = wjpRequest.getWebtobSvciCd();
            int seqNo = wjpRequest.getRequestSequenceNumber();
            // Only on the last chunk, a negative client id or a zero sequence number causes the
            // first 96 bytes of the header area to be hex-dumped and logged; when both hold, both
            // are logged.
            if (clid < 0 || seqNo == 0) {
                String headerString = HexaDump.dump(buf, off, 96);
                if (clid < 0) {
                    logger.log(
                            JeusMessage_WebContainer2._3739_LEVEL,
                            JeusMessage_WebContainer2._3739,
                            new String[]{"WebtoB Header packet : \n" + headerString + "\n"},
                            new IllegalStateException(JeusMessageBundles
                                    .getMessage(JeusMessage_WebContainer2._3115, new Object[]{clid})));
                }
                if (seqNo == 0) {
                    logger.log(
                            JeusMessage_WebContainer2._3739_LEVEL,
                            JeusMessage_WebContainer2._3739,
                            new String[]{"WebtoB Header packet : \n" + headerString + "\n"},
                            new IllegalStateException(JeusMessageBundles
                                    .getMessage(JeusMessage_WebContainer2._3116, new Object[]{seqNo})));
                }
            }
        }
    }

    @Override
    public void setRequestProcessor(RequestProcessor requestProcessor) {
        this.webtobRequestProcessor = requestProcessor;
    }

    public boolean isBufferedMode() {
        return bufferedMode;
    }

}
