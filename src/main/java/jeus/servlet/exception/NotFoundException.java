package jeus.servlet.exception;

import javax.servlet.http.HttpServletResponse;

/**
 * This exception related to Not Found Error (HTTP/1.1 - RFC2616)
 */
public class NotFoundException extends HttpServletException {
	public NotFoundException(String message) {
		super(HttpServletResponse.SC_NOT_FOUND, message);
	}

	public NotFoundException(String message, Throwable rootCause) {
		super(HttpServletResponse.SC_NOT_FOUND, message, rootCause);
	}
}
