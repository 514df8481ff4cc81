// Stand-in for the host server's thread-safe date format of log lines.
package jeus.util;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class SimpleLogDateFormat {
	private final DateTimeFormatter formatter;

	public SimpleLogDateFormat(String pattern) {
		this.formatter = DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.systemDefault());
	}

	public String format(Date date) {
		return formatter.format(date.toInstant());
	}
}
