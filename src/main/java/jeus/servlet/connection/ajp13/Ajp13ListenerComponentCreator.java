/*
 * Supplies the AJP13-specific listener parts: a handler creator that builds AJP13 content readers
 * for each stream, and an Ajp13ListenerSocket for each accepted socket, which tracks whether a
 * worker owns the connection.
 */
package jeus.servlet.connection.ajp13;

import java.io.IOException;
import java.net.Socket;

import jeus.io.handler.StreamContentHandlerCreator;
import jeus.servlet.connection.JeusListener;
import jeus.servlet.connection.ListenerComponentCreator;
import jeus.servlet.connection.ListenerSocket;

public class Ajp13ListenerComponentCreator implements ListenerComponentCreator {
	@Override
	public StreamContentHandlerCreator getStreamContentHandlerCreator(JeusListener jeusListener) {
		return new Ajp13ListenerHandlerCreator(jeusListener);
	}

	@Override
	public ListenerSocket makeListenerSocket(Socket socket, JeusListener listener) throws IOException {
		return new Ajp13ListenerSocket(socket, listener);
	}
}
