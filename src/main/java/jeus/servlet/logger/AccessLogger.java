/*
 * Wraps a JeusLogger to write one access record per HTTP request. log checks the enabled flag
 * first and then the failed-open flag. If the log file could not be opened, each call sends a
 * warning message to the parent logger instead. Otherwise it hands the request, response and
 * timings to the wrapped logger. The remaining methods configure or expose the wrapped logger,
 * including the extension exclude filter.
 */
package jeus.servlet.logger;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.logging.JeusLogger;

public class AccessLogger {
	public static final String ACCESS_LOGGER_NAME = "jeus.webaccess";

    private final JeusLogger logger;
    private boolean failedOpenFile;
	/**
	 * AtomicBoolean lets setEnabled take effect for request threads already calling log without
	 * extra locking.
	 */
	private final AtomicBoolean enabled = new AtomicBoolean(true);

	protected AccessLogger(JeusLogger logger) {
		this.logger = logger;
	}
	
	public void log(HttpServletRequest request, HttpServletResponse response, long processingTime, long lastCompletionTime) {
        // While disabled (enable false, or set so at run time), nothing is written.
        if (!enabled.get()) {
            return;
        }
        // The warning goes to the parent logger because this logger's own output file is the one
        // that could not be opened.
        if (failedOpenFile) {
            JeusLogger logger = (JeusLogger) this.logger.getParent();
            if (logger.isLoggable(JeusMessage_WebContainer0._1804_LEVEL)) {
                logger.log(JeusMessage_WebContainer0._1804_LEVEL, JeusMessage_WebContainer0._1804);
            }
		} else {
			this.logger.accessLog(request, response, processingTime, lastCompletionTime);
        }
    }

	public static AccessLogger getLogger(String name) {
		JeusLogger logger = (JeusLogger) JeusLogger.getLogger(name);
		AccessLogger accessLogger = new AccessLogger(logger);
		// Loggers under the access logger name stop passing records to parent handlers, so access
		// lines reach only their own handlers.
		if (name.startsWith(ACCESS_LOGGER_NAME)) {
			accessLogger.logger.setUseParentHandlers(false);
		}
		return accessLogger;
	}

	public void setFailedOpenFile(boolean failedOpenFile) {
		this.failedOpenFile = failedOpenFile;
	}

	public void setEnabled(boolean enabled) {
		this.enabled.set(enabled);
	}

	public boolean getEnabled() {
		return enabled.get();
	}

	/**
	 * An existing ExtensionExcludeFilter is updated in place. When no filter is set, or the filter
	 * is of any other type, a new ExtensionExcludeFilter replaces it.
	 */
	public void setExcludeExtentions(String extentions) {
		Filter filter = logger.getFilter();
		if (filter == null) {
			logger.setFilter(new ExtensionExcludeFilter(extentions));
		} else if (filter instanceof ExtensionExcludeFilter) {
			ExtensionExcludeFilter extensionExcludeFilter = (ExtensionExcludeFilter)filter;
			extensionExcludeFilter.setExtensions(extentions);
		} else {
			logger.setFilter(new ExtensionExcludeFilter(extentions));
		}
	}

	public void close() {
		logger.close();
	}

	public Logger getInnerLogger() {
		return logger;
	}

	public boolean isLoggable(Level level) {
		return logger.isLoggable(level);
	}

	public Handler[] getHandlers() {
		return logger.getHandlers();
	}

	public void setUseParentHandlers(boolean useParentHandlers) {
		logger.setUseParentHandlers(useParentHandlers);
	}

	public void setLevel(Level level) {
		logger.setLevel(level);
	}
}
