/*
 * Common base for tasks that write a response directly to a connection. It keeps the stream
 * handler and status code, and finds the web container manager through the socket's web adaptor,
 * so the handler's socket must be a ListenerSocket.
 */
package jeus.servlet.connection.http;

import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connection.ListenerSocket;

public abstract class AbstractWriteTask implements Runnable {
	protected static final long WRITE_TIMEOUT = 3_000L;	// millis
	protected final NIOStreamHandler streamHandler;
	protected final WebContainerManager containerManager;
	protected final int statusCode;

	public AbstractWriteTask(NIOStreamHandler streamHandler, int statusCode) {
		this.streamHandler = streamHandler;
		this.statusCode = statusCode;

		ListenerSocket listenerSocket = (ListenerSocket) streamHandler.getSocket();
		containerManager = listenerSocket.getWebAdaptor().getWebContainerManager();
	}
}
