/*
 * Carries a selector timeout back to the servlet layer. The handler's socket is cast to
 * ListenerSocket, and the socket's current TimeoutHandler decides whether the connection is closed
 * or left open.
 */
package jeus.servlet.connection;

import jeus.io.handler.StreamHandler;
import jeus.io.handler.TimeoutAction;
import jeus.io.impl.nio.handler.NIOStreamHandler;

public class ListenerTimeoutAction implements TimeoutAction {
    protected volatile int state;

    public void runTimeout(StreamHandler streamHandler) {
        ListenerSocket listenerSocket = (ListenerSocket) streamHandler.getSocket();
        TimeoutHandler timeoutHandler = listenerSocket.getTimeoutHandler();
        timeoutHandler.runTimeout((NIOStreamHandler) streamHandler, listenerSocket.getWebAdaptor());
    }
}
