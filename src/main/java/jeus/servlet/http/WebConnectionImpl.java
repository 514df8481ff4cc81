/*
 * Gives an upgraded HTTP connection its servlet-facing view: the request's input and output
 * streams plus access to the underlying socket. Each socket operation goes to the socket obtained
 * from the request at call time. close tears the connection down at most once: it closes and
 * finishes the output stream, closes the socket and then destroys the request's upgrade handler.
 */
package jeus.servlet.http;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.WebConnection;

import jeus.servlet.ServletLoggers;
import jeus.servlet.connection.ListenerSocket;
import jeus.servlet.connection.UpgradeHandler;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.ServletSocket;
import jeus.servlet.engine.io.ServletInputStreamImpl;
import jeus.servlet.engine.io.WebServerOutputStream;
import jeus.servlet.http.upgrade.ConnectionWriter;
import jeus.servlet.http.upgrade.StreamHandlerWriter;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.logging.JeusLogger;

public class WebConnectionImpl implements WebConnection {

	protected static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.upgrade");

	protected final ServletInputStreamImpl servletInputStreamImpl;

	protected final WebServerOutputStream webServerOutputStream;

	protected final HttpServletRequestImpl requestImpl;

	/**
	 * Guards close so the teardown runs at most once, even with concurrent callers.
	 */
	private final AtomicBoolean closed =  new AtomicBoolean();

	/**
	 * Lazily built toString text; volatile so a value built by one thread is visible to others,
	 * and a race only builds the same text twice.
	 */
	private volatile String connectionInfo;

	public WebConnectionImpl(ServletInputStreamImpl servletInputStreamImpl, WebServerOutputStream webServerOutputStream, HttpServletRequestImpl requestImpl) {
		this.servletInputStreamImpl = servletInputStreamImpl;
		this.webServerOutputStream = webServerOutputStream;
		this.requestImpl = requestImpl;
	}

	public ServletInputStream getInputStream() throws IOException {
		return servletInputStreamImpl;
	}

	public ServletOutputStream getOutputStream() throws IOException {
		return webServerOutputStream;
	}

	@Override
	public void close() throws Exception {
		// Only the first caller passes; the flag is set before teardown, so if a later step
		// throws, further calls do nothing.
		if (closed.compareAndSet(false, true)) {
			try {
				// A failure while closing the output stream is ignored so that finishing, socket
				// close and handler destroy still happen.
				webServerOutputStream.close();
			} catch (IOException ignore) {}

			webServerOutputStream.finish();

			ServletSocket socket = requestImpl.getSocket();
			socket.close();

			HttpUpgradeHandler httpUpgradeHandler = requestImpl.getHttpUpgradeHandler();
			assert(httpUpgradeHandler != null);

			// Any Throwable from the handler's destroy is logged and not rethrown, because the
			// socket is already closed by this point.
			try {
				httpUpgradeHandler.destroy();
			} catch (Throwable t) {
				if (logger.isLoggable(JeusMessage_WebContainer2._3065_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3065_LEVEL, JeusMessage_WebContainer2._3065, httpUpgradeHandler.getClass(), t);
				}
			}
		}
	}

	public ServletSocket getServletSocket() {
		return requestImpl.getSocket();
	}

	public void registerUpgradeHandler(UpgradeHandler upgradeHandler) {
		ServletSocket socket = requestImpl.getSocket();
		socket.registerUpgradeHandler(upgradeHandler);
	}

	public ConnectionWriter getConnectionWriter() {
		ServletSocket socket = requestImpl.getSocket();
		// Requires the socket to be a ListenerSocket; any other ServletSocket fails here with a
		// ClassCastException.
		return new StreamHandlerWriter(((ListenerSocket) socket).getStreamHandler());
	}

	public void setIdleTimeout(long timeout) {
		ServletSocket socket = requestImpl.getSocket();
		socket.setIdleTimeout(timeout);
	}

	@Override
	public String toString() {
		// Read into a local once so the null check and the return see the same value.
		String connectionInfo = this.connectionInfo;

		if (connectionInfo == null) {
			StringBuilder builder = new StringBuilder(50);
			builder.append("WebConnection[").append(requestImpl.getSocket().toString()).append(']');
			connectionInfo = builder.toString();
			this.connectionInfo = connectionInfo;
		}
		return connectionInfo;
	}
}
