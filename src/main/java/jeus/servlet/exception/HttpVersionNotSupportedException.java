package jeus.servlet.exception;

import javax.servlet.http.HttpServletResponse;

/**
 * This exception related to HTTP Version Not Supported Error (HTTP/1.1 - RFC2616)
 */
public class HttpVersionNotSupportedException extends HttpServletException {
	public HttpVersionNotSupportedException(String msg) {
		super(HttpServletResponse.SC_HTTP_VERSION_NOT_SUPPORTED, msg);
	}
}
