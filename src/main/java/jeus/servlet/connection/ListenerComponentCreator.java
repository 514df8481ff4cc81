/*
 * Supplies, for a given listener, each accepted connection's socket wrapper and the creator of its
 * stream content handlers.
 */
package jeus.servlet.connection;

import java.io.IOException;
import java.net.Socket;

import jeus.io.handler.StreamContentHandlerCreator;

public interface ListenerComponentCreator {
  ListenerSocket makeListenerSocket(Socket socket, JeusListener jeusListener) throws IOException;

  StreamContentHandlerCreator getStreamContentHandlerCreator(JeusListener jeusListener);
}
