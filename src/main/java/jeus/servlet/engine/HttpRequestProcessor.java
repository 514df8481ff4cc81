/*
 * Handles one HTTP connection over a ServletSocket given at construction, adding HTTP steps to the
 * RequestProcessor flow. It creates web-server requests, responses and output streams and applies
 * SSL settings before processing. It sets the socket's keep-alive flag when the request is
 * prepared, when an error response is cleaned up, and when a throwable is handled. terminate
 * closes the socket.
 */
package jeus.servlet.engine;

import java.io.IOException;
import java.net.Socket;
import java.util.Set;

import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.deployment.descriptor.ContextDescriptor;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.io.GenericOutputStream;
import jeus.servlet.engine.io.WebServerOutputStream;
import jeus.servlet.exception.BadRequestException;
import jeus.servlet.exception.HttpServletException;
import jeus.servlet.exception.HttpVersionNotSupportedException;
import jeus.servlet.logger.message.JeusMessage_WebContainer4;
import jeus.util.io.IOUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class HttpRequestProcessor extends RequestProcessor {
	private final static JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.threadpool.http");

	private final ServletSocket socket;

	public HttpRequestProcessor(WebContainerManager webContainerManager, ConnectionDescriptor connectionDescriptor,
                                ServletSocket socket) {
		super(webContainerManager, connectionDescriptor);
		this.socket = socket;
	}

	/**
	 * No new socket is opened; the one passed to the constructor is returned.
	 */
	protected ServletSocket createSocket() throws IOException {
		return socket;
	}

	public HttpServletRequestImpl createRequest(RequestHeader requestHeader) {
		return new WebServletRequest(webContainerManager, connectionDescriptor, requestHeader);
	}

	protected HttpServletResponseImpl createResponse(WebServerOutputStream outputStream) {
		return new WebServletResponse(webContainerManager, outputStream);
	}

	public WebServerOutputStream createOutputStream(final ServletSocket socket, final int bufferSize) throws IOException {
		return new GenericOutputStream(socket, bufferSize, connectionDescriptor.getPostdataReadTimeout(), connectionDescriptor);
	}

	public void terminate() {
		IOUtil.closeSilently(socket);
	}

	@Override
	protected void internalPrepareProcessing() throws IOException {
		setSSLSupport(socket, request);
		setSSLAttribute();
	}

	@Override
	public void prepareRequest() throws HttpServletException {
		super.prepareRequest();

		boolean keepAlivenessAlreadyDetermined = false;

		// HTTP/1.1 and HTTP/2.0 start as keep-alive but need a Host header. HTTP/1.0, 0.9 and an
		// empty version are set to close and skip the Connection header check. Any other version
		// is rejected.
		switch (request.getProtocolVersion()) {
			case HTTP20:
			case HTTP11:
				if (request.getHeader("Host") == null) {
					socket.keepAlive(false);
					throw new BadRequestException(JeusMessageBundles.getMessage(JeusMessage_WebContainer4._4012));
				}
				socket.keepAlive(true);
				break;
			case HTTP10:
			case HTTP09:
			case EMPTY:
				keepAlivenessAlreadyDetermined = true;
				socket.keepAlive(false);
				break;
			default:
				throw new HttpVersionNotSupportedException(JeusMessageBundles.getMessage(JeusMessage_WebContainer4._4013));
		}

		// The Connection header then overrides the default. If it lists both values, keep-alive
		// wins because it is checked first.
		if (!keepAlivenessAlreadyDetermined) {
			Set<String> connectionHeaders = request.getConnectionHeaders();
			if (connectionHeaders.contains("keep-alive")) {
				socket.keepAlive(true);
			}
			else if (connectionHeaders.contains("close")) {
				socket.keepAlive(false);
			}
		}
	}

	@Override
	protected void beforeCleanupRequest() {
		// Only error responses change keep-alive here; other responses keep the flag set in
		// prepareRequest.
		if (response.errorSent()) {
			// A protocol value below 11 or a Connection: close header drops the connection.
			// Otherwise, when a context exists and execution completed, the connection stays open
			// only if the status is one of the context's keep-alive error codes; for example, a
			// 500 not in that set closes it. With no context, or if execution did not complete, it
			// stays open.
			boolean needToDrop = request.getProtocolVersion().getValue() < 11 ||
					request.getConnectionHeaders().contains("close");
			if (!needToDrop) {
				Context context = request.getContext();
				if (context != null && executionCompleted) {
					ContextDescriptor contextDescriptor = context.getContextDescriptor();
					Set<Integer> keepAliveErrorCodes = contextDescriptor.getKeepAliveErrorResponseCodes();
					needToDrop = !keepAliveErrorCodes.contains(response.getStatus());
				}
			}
			if (needToDrop) {
				socket.keepAlive(false);
			}
			else {
				socket.keepAlive(true);
			}
		}
	}

	@Override
	protected void afterCleanupRequest() {
	}

	@Override
	protected boolean handleThrowableByProtocol(Throwable throwable) {
		// Keep-alive is turned off for any throwable passed here.
		socket.keepAlive(false);
		return false;
	}

	@Override
	public String toString() {
		return "http:" + socket.toString();
	}

	protected Socket getSocket() {
		return socket;
	}
}
