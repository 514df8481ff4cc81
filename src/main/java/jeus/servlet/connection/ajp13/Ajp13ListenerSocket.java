/*
 * Adds a flag to a listener socket telling whether a worker currently owns the connection. The
 * flag is set when a request is dispatched and cleared when the socket returns to the container.
 */
package jeus.servlet.connection.ajp13;

import java.io.IOException;
import java.net.Socket;

import jeus.servlet.connection.JeusListener;
import jeus.servlet.connection.ListenerSocket;

public class Ajp13ListenerSocket extends ListenerSocket {
	private boolean inWorker;

	public Ajp13ListenerSocket(Socket socket, JeusListener listener) throws IOException {
		super(socket, listener);
	}

	public boolean isInWorker() {
		return inWorker;
	}

	public void inWorker() {
		inWorker = true;
	}

	@Override
	public void returnToContainer() {
		inWorker = false;
		super.returnToContainer();
	}
}
