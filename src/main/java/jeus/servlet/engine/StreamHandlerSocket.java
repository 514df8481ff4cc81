/*
 * Lets a socket expose its main stream handler and a flag marking that the handler needs
 * exchanging.
 */
package jeus.servlet.engine;

import jeus.io.handler.StreamHandler;

public interface StreamHandlerSocket {

    @Deprecated
    StreamHandler getMainStreamHandler();

    void setNeedStreamHandlerExchange(boolean needExchange);

    boolean isNeedStreamHandlerExchange();
}
