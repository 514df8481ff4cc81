package jeus.servlet.exception;

import javax.servlet.http.HttpServletResponse;

/**
 * This exception related to Forbidden Error (HTTP/1.1 - RFC2616)
 */
public class NotAllowedAddressException extends HttpServletException {
	public NotAllowedAddressException(String msg) {
		super(HttpServletResponse.SC_FORBIDDEN, msg);
	}
}
