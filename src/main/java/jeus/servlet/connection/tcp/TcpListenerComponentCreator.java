/*
 * Factory that supplies this listener's TCP pieces: a handler creator that builds TCP content
 * readers and a TcpListenerSocket wrapper for each accepted socket. Both are bound to the given
 * listener.
 */
package jeus.servlet.connection.tcp;

import java.io.IOException;
import java.net.Socket;

import jeus.io.handler.StreamContentHandlerCreator;
import jeus.servlet.connection.JeusListener;
import jeus.servlet.connection.ListenerComponentCreator;
import jeus.servlet.connection.ListenerSocket;

public class TcpListenerComponentCreator implements ListenerComponentCreator {

    @Override
    public StreamContentHandlerCreator getStreamContentHandlerCreator(JeusListener jeusListener) {
        return new TcpListenerHandlerCreator(jeusListener);
    }

    @Override
    public ListenerSocket makeListenerSocket(Socket socket, JeusListener jeusListener) throws IOException {
        return new TcpListenerSocket(socket, jeusListener);
    }
}
