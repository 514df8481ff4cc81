package jeus.servlet.exception;

import javax.servlet.http.HttpServletResponse;

/** This exception related to Bad Request Error (HTTP/1.1 - RFC2616) */
public class BadRequestException extends HttpServletException {
	public BadRequestException(String msg) {
		super(HttpServletResponse.SC_BAD_REQUEST, msg);
	}
}
