package jeus.servlet.exception;

import javax.servlet.http.HttpServletResponse;

/** This exception related to Request Body Too Large Error (HTTP/1.1 - RFC2616) */
public class RequestBodyTooLargeException extends HttpServletException {
	public RequestBodyTooLargeException(String msg) {
		super(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, msg);
	}
}
