// Stand-in for the host server's factory of file handlers for a configured logger.
package jeus.util.logging;

import java.util.logging.Formatter;

public interface HandlerFactory {
	FileHandler createFileHandler(Formatter formatter);
}
