package jeus.servlet.exception;

import javax.servlet.http.HttpServletResponse;

/**
 * This exception related to Bad Request Error (HTTP/1.1 - RFC2616)
 */
public class NotAllowedRequestException extends HttpServletException {
	public NotAllowedRequestException(String msg) {
		super(HttpServletResponse.SC_BAD_REQUEST, msg);
	}

	public NotAllowedRequestException(String msg, int errorCode) {
		super(errorCode, msg);
	}
}
