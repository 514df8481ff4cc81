/*
 * Creates a TcpListenerContentReader for each stream handler, always passing the listener given at
 * construction. The handler must be an NIOStreamHandler, and the selectorType argument is ignored.
 */
package jeus.servlet.connection.tcp;

import java.io.IOException;

import jeus.io.handler.StreamContentReader;
import jeus.io.handler.StreamHandler;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.connection.JeusListener;
import jeus.servlet.connection.ListenerHandlerCreator;

public class TcpListenerHandlerCreator extends ListenerHandlerCreator {
    private final JeusListener jeusListener;

    public TcpListenerHandlerCreator(JeusListener jeusListener) {
        this.jeusListener = jeusListener;
    }

    @Override
    public StreamContentReader createContentReader(StreamHandler handler, int selectorType) throws IOException {
        return new TcpListenerContentReader((NIOStreamHandler)handler, jeusListener);
    }
}
