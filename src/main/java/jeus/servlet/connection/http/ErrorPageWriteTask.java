/*
 * Writes a complete HTTP error response for one status code straight to a connection, then closes
 * it; the listener submits it to a thread pool. It builds an HTML body and sets Date, Connection:
 * close, Content-Length and Content-Type headers. Header and body bytes go out in one gathering
 * write bounded by a three-second timeout, and the task waits for that write before closing.
 */
package jeus.servlet.connection.http;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;

import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.io.impl.nio.handler.WriteResult;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connection.ListenerSocket;
import jeus.servlet.engine.ErrorPageBuilder;
import jeus.servlet.http.HttpResponse;
import jeus.servlet.logger.AccessLogger;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.util.ResponseUtil;
import jeus.util.message.JeusMessageBundles;

public class ErrorPageWriteTask implements Runnable {
	private static final long WRITE_TIMEOUT = 3_000;	// millis

	private NIOStreamHandler streamHandler;
	private int statusCode;
	private String message;
	private WebContainerManager containerManager;

	public ErrorPageWriteTask(NIOStreamHandler streamHandler, int statusCode) {
		this(streamHandler, statusCode, null);
	}

	public ErrorPageWriteTask(NIOStreamHandler streamHandler, int statusCode, String message) {
		this.streamHandler = streamHandler;
		this.statusCode = statusCode;
		this.message = message;

		ListenerSocket listenerSocket = (ListenerSocket) streamHandler.getSocket();
		containerManager = listenerSocket.getWebAdaptor().getWebContainerManager();
	}

	@Override
	public void run() {
		// When no message was given, a default one that includes the running thread's name is
		// taken from the message bundle.
		if (message == null) {
			message = JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3323,
					new Object[] { Thread.currentThread().getName() });
		}

		byte[] bodyBytes = new ErrorPageBuilder(statusCode).message(message).build();
		int contentLength = bodyBytes.length;

		HttpResponse httpResponse = new HttpResponse(statusCode);
		httpResponse.setHeader("Date", ResponseUtil.getCurrentDateString());
		httpResponse.setHeader("Connection", "close");
		// The length is taken from the built body bytes, so a 512-byte page sends Content-Length
		// 512.
		httpResponse.setHeader("Content-Length", String.valueOf(contentLength));
		httpResponse.setHeader("Content-Type", "text/html");

		byte[] headerBytes = httpResponse.serialize(null);

		try {
			WriteResult<ByteBuffer> writeResult =
					streamHandler.write(new ByteBuffer[] { ByteBuffer.wrap(headerBytes), ByteBuffer.wrap(bodyBytes)}, WRITE_TIMEOUT);
			writeResult.waitDone();
			AccessLogger accessLogger = containerManager.getAccessLogger();
			if (accessLogger != null && accessLogger.isLoggable(Level.INFO)) {
			}
		} catch (IOException e) {
		} finally {
			// Closing in finally ends the connection even when the write fails or times out, which
			// matches the Connection: close header.
			streamHandler.close(null);
		}
	}
}
