/*
 * Reads a request body that arrives split into version 2 messages, each with its own header.
 * updateRemained reads the next header from the inherited stream and checks it. It records in last
 * whether this is the final chunk and returns the message length the header announces.
 */
package jeus.servlet.webtob.v2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import jeus.servlet.engine.WJPV2Header;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.util.IOUtil;
import jeus.servlet.webtob.WJPInputStream;
import jeus.util.message.JeusMessageBundles;

public class WJPV2InputStream extends WJPInputStream {
    private byte[] headerBuffer;

    public WJPV2InputStream(InputStream is, long remained, boolean last) {
        super(is, remained, last);
    }

    @Override
    protected long updateRemained() throws IOException {
        // A fresh header object per call, so no parsed state carries over between chunks; only the
        // byte buffer is reused.
        final WJPV2Header wjpV2Header = new WJPV2Header();

        if (headerBuffer == null) {
            // Allocated on the first call only, sized from the header class.
            headerBuffer = new byte[wjpV2Header.getHeaderSize()];
        }

        int read = IOUtil.readFully(is, headerBuffer, 0, headerBuffer.length);

        if (read <= 0) {
            // A read count of zero or less is returned unchanged instead of raising an error; only
            // a header cut off part way through throws.
            return read;
        }

        if (read < headerBuffer.length) {
            throw new EOFException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3457,
                    new Object[]{Integer.valueOf(headerBuffer.length), Integer.valueOf(read)}));
        }

        wjpV2Header.parseHeader(headerBuffer, true);

        // Any other message type in the middle of a body is rejected with an IOException.
        if (wjpV2Header.getMessageType() != WJPV2Constants.MESSAGE_TYPE_HTTP_REQUEST_BODY) {
            throw new IOException();
        }

        // A client that went away ends the body with an error, not with a short read.
        if (wjpV2Header.isClientReset()) {
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3458,
                    new Object[]{Integer.valueOf(wjpV2Header.getClientId())}));
        }

        last = wjpV2Header.isLast();
        return wjpV2Header.getMessageLength();
    }
}
