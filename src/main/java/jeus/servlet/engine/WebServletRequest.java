/*
 * Prepares the body stream for an HTTP request read straight from a socket and, when the level is
 * enabled, logs a summary of the request line and headers. readRequest wraps the socket input
 * stream with the declared Content-Length unless the body is chunked. It then stores the result as
 * the request's servlet input stream.
 */
package jeus.servlet.engine;

import java.io.IOException;
import java.io.InputStream;

import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.io.ServletInputStreamImpl;
import jeus.servlet.exception.NotAllowedRequestException;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.util.LimitedInputStream;
import jeus.util.StringUtil;
import jeus.util.logging.JeusLogger;

public class WebServletRequest extends HttpServletRequestImpl {
	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.request.http");

	/**
	 * 
	 * @param requestHeader
	 */
	public WebServletRequest(WebContainerManager containerManager,
			ConnectionDescriptor connectionDescriptor, RequestHeader requestHeader) {
		super(containerManager, connectionDescriptor, requestHeader);
	}

	/**
	 * Prepares the servlet input stream for the request body.
	 *
	 * @param timeout
	 * @return always 1
	 * @throws java.io.IOException
	 * @throws NotAllowedRequestException
	 */
	@Override
	public int readRequest(final int timeout) throws IOException, NotAllowedRequestException
	{
		InputStream inputStream = socket.getInputStream();
		long contentLengthLong = getContentLengthLong();
		// A negative length means no Content-Length was given. Chunked bodies are left unwrapped
		// because the header does not state their size.
		if (contentLengthLong >= 0 && !isTransferEncodingChunked()) {
			// Bounds the stream by the content length, so that body reads use the declared size
			// rather than the whole connection.
			inputStream = new LimitedInputStream(inputStream, contentLengthLong);
		}
		servletInputStreamImpl = new ServletInputStreamImpl(inputStream, this);

		
		// The summary reads many header fields, so it is built only when this level is loggable.
		if(logger.isLoggable(JeusMessage_WebContainer2._3263_LEVEL)) {
			StringBuilder sb = new StringBuilder();
			sb.append("\tmethod       : ").append(requestHeader.getMethodBytes()).append(StringUtil.lineSeparator); //$NON-NLS-1$
			sb.append("\tprotocol     : ").append(requestHeader.getProtocolBytes()).append(StringUtil.lineSeparator); //$NON-NLS-1$
			sb.append("\tcontext-path : ").append(requestPath.contextPath()).append(StringUtil.lineSeparator); //$NON-NLS-1$
			sb.append("\trequest-uri  : ").append(requestHeader.getOriginalRequestURIBytes()).append(StringUtil.lineSeparator); //$NON-NLS-1$
			sb.append("\tquery-string : ").append(requestHeader.getQueryStringBytes()).append(StringUtil.lineSeparator); //$NON-NLS-1$
			sb.append("\tcontent-len  : ").append(getHeader("Content-Length")).append(StringUtil.lineSeparator); //$NON-NLS-1$
			sb.append(requestHeader.getHeadersAsStringBuilder());

			logger.log(JeusMessage_WebContainer2._3263_LEVEL, JeusMessage_WebContainer2._3263, this, sb.toString());
		}
		// Returns 1 on every path that does not throw.
		return 1;
	}

}
