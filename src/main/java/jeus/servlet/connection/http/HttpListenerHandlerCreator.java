/*
 * Creates, for each stream handler of an HTTP listener, an HttpListenerContentReader bound to the
 * listener given at construction.
 */
package jeus.servlet.connection.http;

import java.io.IOException;

import jeus.io.handler.StreamContentReader;
import jeus.io.handler.StreamHandler;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.connection.JeusListener;
import jeus.servlet.connection.ListenerHandlerCreator;

public class HttpListenerHandlerCreator extends ListenerHandlerCreator {
    private final JeusListener jeusListener;

    public HttpListenerHandlerCreator(JeusListener jeusListener) {
        this.jeusListener = jeusListener;
    }

    @Override
    public StreamContentReader createContentReader(StreamHandler handler, int selectorType) throws IOException {
        // The handler must be an NIOStreamHandler; any other type fails the cast with
        // ClassCastException.
        return new HttpListenerContentReader((NIOStreamHandler) handler, jeusListener);
    }
}
