package jeus.servlet.logger;

import jeus.util.logging.FileHandler;

public class AccessFileHandler extends FileHandler {

	public AccessFileHandler(AccessLogFormatter formatter) {
		super();
		try {
			// Access lines are always written as ISO-8859-1, whatever the platform default
			// encoding is.
			setEncoding("ISO-8859-1");
		} catch (Exception e) {
			/*
			 * This exception will never throw in any case.
			 * The encoding ISO-8859-1 is always supported.  
			 */
		}
	}

	/**
	 * Flushes pending output before closing.
	 */
	public synchronized void close() throws SecurityException {
		flushAndClose();
	}
	
}
