/*
 * Callbacks that receive either a registered stream handler with its WJP, or the failure cause.
 */
package jeus.servlet.connection.webtob;

import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.webtob.WJP;

public interface RegisteredConnectionHandler {
    
    public void completed(NIOStreamHandler streamHandler, WJP wjp);

    public void failed(Throwable t);
}
