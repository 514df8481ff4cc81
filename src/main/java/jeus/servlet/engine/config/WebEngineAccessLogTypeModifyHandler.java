/*
 * Applies edits of the web engine's access log configuration to the running access logger. For
 * each changed field, it first tries to apply the new value. If that works, the change is
 * activated and copied into the configuration object read from the root. Otherwise it is marked
 * pending and takes effect after a restart. Format and host lookup only work through a common log
 * format formatter on the logger's first handler.
 */
package jeus.servlet.engine.config;

import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;

import jeus.server.config.AbstractModifyObserver;
import jeus.server.config.Observable;
import jeus.server.config.Utils;
import jeus.server.config.observer.Modify;
import jeus.server.config.observer.ModifyHandler;
import jeus.server.config.util.QueryFactory;
import jeus.servlet.engine.WebContainer;
import jeus.servlet.logger.AccessLogger;
import jeus.servlet.logger.CommonLogFormatFormatter;
import jeus.util.server.config.ConfigurationChange;
import jeus.xml.binding.jeusDD.AccessLogType;

/**
 * Handles changes to the web engine's access log. Enabling, the format and host name lookup of a
 * common log format, the excluded extensions, the level and the parent handlers reach the running
 * access logger and the configuration in effect; the filter class, the formatter pattern and the
 * handler stay pending.
 */
public class WebEngineAccessLogTypeModifyHandler extends AbstractModifyObserver implements ModifyHandler {
	private static final String ENABLE = "enable";
	private static final String FORMAT = "format";
	private static final String EXCLUDE_EXT = "excludeExt";
	private static final String ENABLE_HOST_NAME_LOOKUP = "enableHostNameLookup";
	private static final String USE_PARENT_HANDLERS = "useParentHandlers";
	private static final String LEVEL = "level";

	public WebEngineAccessLogTypeModifyHandler() {
		// Points at the accessLog element under the web engine, which getQuery returns for the
		// Utils.read below.
		query = QueryFactory.getWebEngineQuery() + ".accessLog";
		// The first six fields can be applied while running; filterClass, formatterPattern and
		// handler reach the final else branch and are always left pending.
		queries = new String[] { ENABLE, FORMAT, EXCLUDE_EXT, ENABLE_HOST_NAME_LOOKUP, USE_PARENT_HANDLERS, LEVEL,
				"filterClass", "formatterPattern", "handler" };
	}

	@Override
	public void applyChanges(Observable observable, Map<String, Modify> changes) {
		// When the container has no access logger, applied starts false below and every change is
		// left pending.
		AccessLogger accessLogger = WebContainer.getInstance().getContainerManager().getAccessLogger();
		AccessLogType resultJaxb = (AccessLogType) Utils.read(observable.getRootObject(), getQuery());
		ConfigurationChange accessLogChange = getObserverConfigurationChange(observable, null, null, resultJaxb);
		for (Map.Entry<String, Modify> entry : changes.entrySet()) {
			String key = entry.getKey();
			// The THIS entry is skipped; only the named child fields are handled.
			if (THIS.equals(key)) {
				continue;
			}
			Modify modify = entry.getValue();
			Object newValue = modify.getNewValue();
			ConfigurationChange change = getObserverChildConfigurationChange(accessLogChange, key);
			// A removed field has a null new value and stays pending, since there is nothing to
			// set.
			boolean applied = accessLogger != null && newValue != null;
			if (applied && ENABLE.equals(key)) {
				accessLogger.setEnabled((Boolean) newValue);
			} else if (applied && FORMAT.equals(key)) {
				CommonLogFormatFormatter formatter = commonLogFormatter(accessLogger);
				// A format that is the literal "6deprecated" is not pushed to the formatter and
				// stays pending.
				applied = formatter != null && !"6deprecated".equals(newValue);
				if (applied) {
					formatter.setPattern((String) newValue);
				}
			} else if (applied && ENABLE_HOST_NAME_LOOKUP.equals(key)) {
				CommonLogFormatFormatter formatter = commonLogFormatter(accessLogger);
				applied = formatter != null;
				if (applied) {
					formatter.setResolveHosts((Boolean) newValue);
				}
			} else if (applied && EXCLUDE_EXT.equals(key)) {
				accessLogger.setExcludeExtentions((String) newValue);
			} else if (applied && USE_PARENT_HANDLERS.equals(key)) {
				accessLogger.setUseParentHandlers((Boolean) newValue);
			} else if (applied && LEVEL.equals(key)) {
				try {
					// Trimming and upper-casing lets " info " parse as INFO. Level.parse also
					// takes numeric values such as "800". An unknown name throws, and the change
					// falls back to pending.
					accessLogger.setLevel(Level.parse(((String) newValue).trim().toUpperCase()));
				} catch (IllegalArgumentException e) {
					applied = false;
				}
			} else {
				applied = false;
			}

			// A pending change skips the configuration update, so the configuration in effect
			// keeps the old value.
			if (!applied) {
				pending(modify, change);
				continue;
			}
			activate(modify, change);
			// Only applied keys are copied, so the stored configuration matches what the logger is
			// actually using.
			if (resultJaxb != null) {
				if (ENABLE.equals(key)) {
					resultJaxb.setEnable((Boolean) newValue);
				} else if (FORMAT.equals(key)) {
					resultJaxb.setFormat((String) newValue);
				} else if (ENABLE_HOST_NAME_LOOKUP.equals(key)) {
					resultJaxb.setEnableHostNameLookup((Boolean) newValue);
				} else if (EXCLUDE_EXT.equals(key)) {
					resultJaxb.setExcludeExt((String) newValue);
				} else if (USE_PARENT_HANDLERS.equals(key)) {
					resultJaxb.setUseParentHandlers((Boolean) newValue);
				} else if (LEVEL.equals(key)) {
					resultJaxb.setLevel((String) newValue);
				}
			}
		}
	}

	/** The formatter of the first handler when it formats the common log format, else null. */
	private static CommonLogFormatFormatter commonLogFormatter(AccessLogger accessLogger) {
		// Only the first handler is checked. With no handlers, or a formatter of another type, the
		// result is null and format changes stay pending.
		Handler[] handlers = accessLogger.getHandlers();
		Formatter formatter = handlers.length > 0 ? handlers[0].getFormatter() : null;
		return formatter instanceof CommonLogFormatFormatter ? (CommonLogFormatFormatter) formatter : null;
	}
}
