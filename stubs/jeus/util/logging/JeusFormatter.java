// Stand-in for the host server's configurable log formatter base.
package jeus.util.logging;

import java.text.ParseException;
import java.util.Map;
import java.util.logging.Formatter;

public abstract class JeusFormatter extends Formatter {
	/** Sets the formatter's properties (for example its pattern) from the logging configuration. */
	public abstract void setProperty(Map propertyMap);

	public abstract Map getProperty();

	/** Parses one formatted line back into its fields. */
	public abstract Map getLogRecord(String msg) throws ParseException;
}
