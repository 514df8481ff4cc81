// Stand-in for the host server's logger: a java.util.logging.Logger that logs message codes and access records.
package jeus.util.logging;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jeus.util.message.JeusMessageBundles;

public class JeusLogger extends Logger {
	/** Strong references: the LogManager holds its loggers weakly, and settings made on one must stay. */
	private static final Map<String, JeusLogger> LOGGERS = new ConcurrentHashMap<>();
	private static final StackWalker WALKER = StackWalker.getInstance();

	protected JeusLogger(String name) {
		super(name, null);
	}

	/**
	 * Returns the logger of that name, registered with the LogManager. Its ancestors are made
	 * JeusLoggers first, so getParent() of a dotted name is a JeusLogger too.
	 */
	public static JeusLogger getLogger(String name) {
		JeusLogger logger = LOGGERS.get(name);
		if (logger != null) {
			return logger;
		}
		synchronized (LOGGERS) {
			logger = LOGGERS.get(name);
			if (logger != null) {
				return logger;
			}
			int dot = name.lastIndexOf('.');
			if (dot > 0) {
				getLogger(name.substring(0, dot));
			}
			logger = new JeusLogger(name);
			LogManager manager = LogManager.getLogManager();
			if (!manager.addLogger(logger)) {
				// The name is taken by a plain Logger: this one logs through it.
				logger.setParent(manager.getLogger(name));
			}
			LOGGERS.put(name, logger);
			return logger;
		}
	}

	public static JeusLogger getLogger(Class<?> clazz) {
		return getLogger(clazz.getName());
	}

	/**
	 * Logs the message of a code with its arguments. A Throwable as last argument is logged as the
	 * record's thrown exception.
	 */
	public void log(Level level, int code, Object... args) {
		if (!isLoggable(level)) {
			return;
		}
		Throwable thrown = null;
		if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
			thrown = (Throwable) args[args.length - 1];
			args = Arrays.copyOf(args, args.length - 1);
		}
		logMessage(level, JeusMessageBundles.getMessage(code, args), thrown);
	}

	public void log(Level level, int code, Object[] args, Throwable thrown) {
		if (isLoggable(level)) {
			logMessage(level, JeusMessageBundles.getMessage(code, args), thrown);
		}
	}

	public void log(String msg) {
		log(Level.INFO, msg);
	}

	public void log(String msg, Throwable thrown) {
		log(Level.INFO, msg, thrown);
	}

	/** No mail service is here: the notification is written to the log at its level. */
	public void sendEmailNotification(Level level, String subject, String message) {
		if (isLoggable(level)) {
			logMessage(level, subject + ": " + message, null);
		}
	}

	/** Logs one access record (level INFO) for the access log handlers and filters. */
	public void accessLog(HttpServletRequest request, HttpServletResponse response, long processingTime,
			long lastCompletionTime) {
		if (!isLoggable(Level.INFO)) {
			return;
		}
		JeusLogRecord record = new JeusLogRecord(request, response, processingTime);
		record.setLoggerName(getName());
		log(record);
	}

	/** Removes and closes every handler of this logger. */
	public void close() {
		for (Handler handler : getHandlers()) {
			removeHandler(handler);
			handler.close();
		}
	}

	private void logMessage(Level level, String msg, Throwable thrown) {
		LogRecord record = new LogRecord(level, msg);
		record.setLoggerName(getName());
		record.setThrown(thrown);
		WALKER.walk(s -> s.filter(f -> !f.getClassName().equals(JeusLogger.class.getName())).findFirst()).ifPresent(f -> {
			record.setSourceClassName(f.getClassName());
			record.setSourceMethodName(f.getMethodName());
		});
		log(record);
	}
}
