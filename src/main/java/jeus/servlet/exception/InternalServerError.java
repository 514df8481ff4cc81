package jeus.servlet.exception;

import javax.servlet.http.HttpServletResponse;

/**
 * This exception related to Internal Server Error (HTTP/1.1 - RFC2616)
 */
public class InternalServerError extends HttpServletException {
	public InternalServerError(String message) {
		super(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
	}
}
