/*
 * Adapts an upgraded servlet connection to the socket behind the request. The request must be a
 * WebtoBServletRequest whose socket is a WebtoBSocket, or the constructor's casts throw
 * ClassCastException. Upgrade handlers are registered on that socket. Writers come from
 * registering the socket with the shared WriteManager under a client id built from the socket
 * host, the port and the request's client id. close acts only once: it unregisters an id built the
 * same way, closes and finishes the output stream, then destroys the request's upgrade handler.
 */
package jeus.servlet.webtob;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpUpgradeHandler;

import jeus.servlet.connection.UpgradeHandler;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.WebtoBServletRequest;
import jeus.servlet.engine.io.ServletInputStreamImpl;
import jeus.servlet.engine.io.WebServerOutputStream;
import jeus.servlet.http.WebConnectionImpl;
import jeus.servlet.http.upgrade.ConnectionWriter;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.webtob.upgrade.InternalClientId;
import jeus.servlet.webtob.upgrade.WebtoBClientWriter;
import jeus.servlet.webtob.upgrade.WriteManager;

public class WebConnectionWebtoB extends WebConnectionImpl {
	private final WebtoBSocket webtobSocket;
	private final WebtoBServletRequest webtobServletRequest;
	/**
	 * Set by the first close call; compareAndSet there makes later or concurrent close calls do
	 * nothing.
	 */
	private final AtomicBoolean closed = new AtomicBoolean();

	public WebConnectionWebtoB(final ServletInputStreamImpl servletInputStreamImpl,
							   final WebServerOutputStream webServerOutputStream,
							   final HttpServletRequestImpl requestImpl) {
		super(servletInputStreamImpl, webServerOutputStream, requestImpl);

		webtobServletRequest = (WebtoBServletRequest) requestImpl;
		webtobSocket = (WebtoBSocket) ((WebtoBServletRequest) requestImpl).getSocket();
	}

	@Override
	public void registerUpgradeHandler(UpgradeHandler upgradeHandler) {
		webtobSocket.registerUpgradeHandler(upgradeHandler);
	}

	@Override
	public ConnectionWriter getConnectionWriter() {
		// The id is rebuilt from host, port and client id on every call, and close unregisters an
		// id built the same way, so the returned writer depends on a registration that lasts until
		// close.
		InternalClientId clientId = createClientId();
		WriteManager writeManager = WriteManager.getInstance();
		writeManager.register(clientId, webtobSocket);
		return new WebtoBClientWriter(clientId);
	}

	/**
	 * Idle timeout is ignored for this connection, as it is on WebtoBSocket.
	 */
	@Override
	public void setIdleTimeout(long timeout) {
		// noop.
	}

	@Override
	public void close() throws Exception {
		if (closed.compareAndSet(false, true)) {
			// release the writer registration
			final WriteManager writeManager = WriteManager.getInstance();
			// The writer registration is dropped before the streams are closed.
			writeManager.unregister(createClientId());

			try {
				// A failed close is swallowed so that finish and the handler's destroy still run.
				webServerOutputStream.close();
			} catch (IOException ignore) {
				// noop.
			}

			webServerOutputStream.finish();
			final HttpUpgradeHandler httpUpgradeHandler = requestImpl.getHttpUpgradeHandler();
			assert httpUpgradeHandler != null;

			try {
				// Throwable is caught so nothing thrown by the handler's destroy escapes close; it
				// is only logged, and only when that level is enabled.
				httpUpgradeHandler.destroy();
			} catch (Throwable th) {
				if (logger.isLoggable(JeusMessage_WebContainer2._3065_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3065_LEVEL, JeusMessage_WebContainer2._3065, httpUpgradeHandler.getClass(), th);
				}
			}
		}
	}

	private InternalClientId createClientId() {
		// compose id from socket host, port and webtob client id
		final WebtoBServletRequest webtobServletRequest = (WebtoBServletRequest) requestImpl;
		return new InternalClientId(
				webtobSocket.getHost(),
				webtobSocket.getPort(),
				webtobServletRequest.getWebtobClientId());
	}
}
