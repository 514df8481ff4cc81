/*
 * Singleton factory that builds access log file handlers; the formatter it receives must be an
 * AccessLogFormatter because it is cast first.
 */
package jeus.servlet.logger;

import java.util.logging.Formatter;

import jeus.util.logging.FileHandler;
import jeus.util.logging.HandlerFactory;

public class AccessHandlerFactory implements HandlerFactory {
	
	public static final HandlerFactory handlerFactory = new AccessHandlerFactory(); 
	
	private AccessHandlerFactory() { }

	public FileHandler createFileHandler(Formatter formatter) {
		return new AccessFileHandler((AccessLogFormatter)formatter);
	}
}
