/*
 * Body buffer for one or more decoded chunks of a chunked request.
 */
package jeus.servlet.http;

import jeus.io.buffer.Buffer;

public class HttpChunk extends HttpBody {
    public HttpChunk(Buffer buffer) {
        super(buffer);
    }
}
