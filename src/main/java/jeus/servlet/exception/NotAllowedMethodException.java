package jeus.servlet.exception;

import javax.servlet.http.HttpServletResponse;

import jeus.servlet.logger.message.JeusMessage_WebContainer4;
import jeus.util.message.JeusMessageBundles;

/**
 * This exception related to Method Not Allowed Error (HTTP/1.1 - RFC2616)
 */
public class NotAllowedMethodException extends HttpServletException {
	public NotAllowedMethodException(String method) {
		super(HttpServletResponse.SC_METHOD_NOT_ALLOWED, JeusMessageBundles.getMessage(JeusMessage_WebContainer4._4601, new Object[]{method}));
	}
}
