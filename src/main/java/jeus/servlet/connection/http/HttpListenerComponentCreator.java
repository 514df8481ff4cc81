/*
 * Supplies the HTTP-specific listener parts: a handler creator bound to the listener for each
 * connection's streams, and an HttpListenerSocket for each accepted socket, which holds the
 * per-connection state the listener uses.
 */
package jeus.servlet.connection.http;

import java.io.IOException;
import java.net.Socket;

import jeus.io.handler.StreamContentHandlerCreator;
import jeus.servlet.connection.JeusListener;
import jeus.servlet.connection.ListenerComponentCreator;
import jeus.servlet.connection.ListenerSocket;

public class HttpListenerComponentCreator implements ListenerComponentCreator {
	@Override
	public StreamContentHandlerCreator getStreamContentHandlerCreator(JeusListener jeusListener) {
		return new HttpListenerHandlerCreator(jeusListener);
	}

	@Override
	public ListenerSocket makeListenerSocket(Socket socket, JeusListener listener) throws IOException {
		return new HttpListenerSocket(socket, listener);
	}
}
