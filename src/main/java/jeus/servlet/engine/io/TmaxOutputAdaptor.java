package jeus.servlet.engine.io;

import java.io.IOException;
import java.io.OutputStream;

import jeus.servlet.tcp.TmaxServletResponse;

/**
 * Sends a Tmax reply as one message on the last flush: the reply header, then (for requests the
 * HTTP gateway relayed) the web server header and the response header fields, then the whole
 * body. Earlier flushes only commit.
 */
public class TmaxOutputAdaptor extends UnlimitedlyBufferedOutputAdaptor {

    protected TmaxOutputAdaptor(OutputStream out, TmaxOutputStream tmaxOutputStream, byte[] header, byte[] body) {
        super(out, tmaxOutputStream, header, body);
    }

    /**
     * Reserves the reply header, whose size depends on the request, and puts the gateway's header
     * fields after it; they count as the HTTP header of the reply.
     */
    @Override
    protected void prepareHeader(boolean last) throws IOException {
        int reserved = webServerOutputStream.getWebServerHeaderSize();
        if (headerCount > reserved && webServerHeaderSize == reserved) {
            return;
        }
        webServerHeaderSize = reserved;
        headerCount = reserved;

        TmaxOutputStream tmaxOutputStream = (TmaxOutputStream) webServerOutputStream;
        byte[] metadata = tmaxOutputStream.getWebServerSpecificBody();
        if (metadata == null) {
            // The reply header is the request's; its body length becomes the reply's.
            byte[] replyHeader = ((TmaxServletResponse) tmaxOutputStream.response).getTmaxHeader();
            TmaxUtil.writeInt(replyHeader, bufferCount, tmaxOutputStream.getTmaxHeader().SVCILEN_OFFSET());
        } else {
            if (httpHeader.length < reserved + metadata.length) {
                httpHeader = webServerOutputStream.resizeHttpHeader(reserved + metadata.length);
            }
            System.arraycopy(metadata, 0, httpHeader, reserved, metadata.length);
            headerCount += metadata.length;
        }
    }
}
