/*
 * Fills in the UpgradeHandler contract for HTTP/2 with bodies that do no work: upgrade and process
 * return null without reading their arguments, and dispatch has an empty body. A caller that uses
 * the returned response or parse result gets null.
 */
package jeus.servlet.http2;

import java.io.IOException;

import jeus.io.buffer.Buffer;
import jeus.io.handler.ParseResult;
import jeus.io.handler.StreamHandler;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.connection.UpgradeHandler;
import jeus.servlet.http.HttpRequest;
import jeus.servlet.http.HttpResponse;

public class Http2UpgradeHandler extends UpgradeHandler {

    @Override
    public HttpResponse upgrade(NIOStreamHandler streamHandler, HttpRequest request) throws IOException {

        return null;
    }

    @Override
    public ParseResult process(Buffer buffer) throws IOException {
        return null;
    }

    @Override
    public void dispatch(Object message, StreamHandler reader) {

    }
}
