/*
 * Runs request processors for one listener on the inherited web thread pool and answers overflow
 * with a prepared 503 reply. Processors are handed over through submit or execute. The rejection
 * handler given to the superclass decides what happens when the pool refuses a task.
 */
package jeus.servlet.engine;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Future;

import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.http.StatusLine;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.RejectedExecutionHandler;
import jeus.util.io.IOUtil;
import jeus.util.pool.ThreadPoolExecutor;

public class HttpThreadPoolManager extends ThreadPoolManager {

	public HttpThreadPoolManager(WebContainerManager webContainerManager, ConnectionDescriptor desc) {
		super(
				webContainerManager,
				desc,
				desc.getListenerId(),
				false,
				new _503ResponseRejectedExecutionHandler(webContainerManager, desc.getListenerId())
		);
	}

	@Override
	public RequestProcessor newRequestProcessor(ServletSocket socket) {
		// Returns null; processors reach the pool through submit or execute.
		return null;
	}

	Future<?> submit(GeneralRequestProcessor processor) {
		return webThreadPoolExecutor.submit(processor);
	}

	void execute(GeneralRequestProcessor processor) {
		webThreadPoolExecutor.execute(processor);
	}

	private static class _503ResponseRejectedExecutionHandler implements RejectedExecutionHandler {
		private final String listenerId;
		private final byte[] errorResponse;

		/**
		 * The 503 reply is built once per handler and reused for every rejection. It holds a
		 * status line with the default HTTP version, a text/html Content-Type, and a
		 * Content-Length set to body.length(), the character count of the HTML body.
		 */
		public _503ResponseRejectedExecutionHandler(WebContainerManager webContainerManager, String listenerId) {
			this.listenerId = listenerId;

			// make http response
			final String CR = "\r\n";

			int status = 503;
			String responseProtocol = webContainerManager.getDefaultHttpVersion();
			StringBuilder responseBuilder = new StringBuilder();
			String message = StatusLine.statusMessage(status);
			responseBuilder.append(responseProtocol).append(' ').append(status);
			if (message != null) responseBuilder.append(' ').append(message);
			responseBuilder.append(CR);
			responseBuilder.append("Content-Type").append(": ").append("text/html").append(CR);
			String msg = "Server is unable to accept more request since it is busy handling previous requests";
			final String body = HttpServletResponseImpl.getHtmlBody(status, msg).toString();
			responseBuilder.append("Content-Length").append(": ").append(body.length()).append(CR).append(CR);
			responseBuilder.append(body);

			// Encoded with the platform default charset.
			errorResponse = responseBuilder.toString().getBytes();
		}

		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
			// Only HttpRequestProcessor gives a socket to answer on. Any other rejected task must
			// be a GeneralRequestProcessor, and it is only terminated.
			if (!(r instanceof HttpRequestProcessor)) {
				final GeneralRequestProcessor generalRequestProcessor = (GeneralRequestProcessor) r;

				generalRequestProcessor.terminate();

				return;
			}

			final HttpRequestProcessor processor = (HttpRequestProcessor) r;
			final Socket socket = processor.getSocket();

			try {
				// Sets a 1000 ms socket timeout, then writes the 503 bytes; finally closes the
				// socket whether the write succeeds or not.
				socket.setSoTimeout(1000);
				socket.getOutputStream().write(errorResponse);
			} catch (IOException e) {
				// A failed write is only logged, with the listener id and the rejected task.
				if (logger.isLoggable(JeusMessage_WebContainer2._3044_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3044_LEVEL, JeusMessage_WebContainer2._3044, listenerId, r);
				}
			} finally {
				IOUtil.closeSilently(socket);
			}
		}
	}
}
