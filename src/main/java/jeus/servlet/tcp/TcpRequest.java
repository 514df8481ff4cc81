/*
 * HTTP-style request for a TCP message. It keeps the raw header bytes and a content length set
 * from this package. The header map starts empty, and TcpRequestReader appends body buffers as it
 * slices them.
 */
package jeus.servlet.tcp;

import jeus.io.buffer.Buffer;
import jeus.servlet.http.CaseInsensitiveHeaderNameMap;
import jeus.servlet.http.HttpRequest;
import jeus.servlet.http.RequestLine;
import jeus.servlet.util.ByteString;

public class TcpRequest extends HttpRequest implements TcpMessage {
    private final byte[] header;
    private long contentLength;

    public TcpRequest(RequestLine requestLine, byte[] header) {
        super(requestLine, new CaseInsensitiveHeaderNameMap<ByteString>());
        this.header = header;
    }

    public byte[] getHeader() {
        return header;
    }

    /**
     * Package-private, so only code in this package can set it. The value may be zero or negative
     * when there is no body.
     */
    void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    @Override
    public long getContentLength() {
        return contentLength;
    }

    @Override
    protected void appendBodyBuffer(Buffer buffer) {
        super.appendBodyBuffer(buffer);
    }
}
