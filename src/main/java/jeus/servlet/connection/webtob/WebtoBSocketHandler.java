/*
 * Connection callback that holds a transport config; on completion it only reads the handler's
 * socket, and failures are ignored.
 */
package jeus.servlet.connection.webtob;

import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.webtob.WJP;
import jeus.servlet.webtob.transport.WebtoBTransportConfig;

public class WebtoBSocketHandler implements RegisteredConnectionHandler {

    private final WebtoBTransportConfig config;

    public WebtoBSocketHandler(WebtoBTransportConfig config) {
        this.config = config;
    }

    @Override
    public void completed(NIOStreamHandler result, WJP wjp) {
        result.getSocket();
    }

    @Override
    public void failed(Throwable t) {
    }
}
