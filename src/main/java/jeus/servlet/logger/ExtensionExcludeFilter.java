/*
 * Drops access records whose request URI ends with one of a comma-separated set of suffixes.
 */
package jeus.servlet.logger;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.LogRecord;

public class ExtensionExcludeFilter extends AbstractAccessLoggerFilter {
    private volatile Set<String> extensions;

	public ExtensionExcludeFilter(String excludeExt) {
		setExtensions(excludeExt);
	}

	public void setExtensions(String excludeExt) {
    	// A null or empty list clears an existing set to empty, so everything is logged; a set
    	// never built stays null.
    	if (excludeExt == null || excludeExt.isEmpty()) {
            if (extensions != null) {
                extensions = new HashSet<>();
            }
            return;
		}

        Set<String> excludedExts = new HashSet<>();

		StringTokenizer tokenizer = new StringTokenizer(excludeExt, ",");
		while (tokenizer.hasMoreTokens()) {
			// Each suffix is trimmed, so ".gif, .jpg" gives ".gif" and ".jpg", and "/img/a.jpg" is
			// excluded.
			excludedExts.add(tokenizer.nextToken().trim());
        }

        extensions = excludedExts;
    }

	@Override
	public boolean isLoggable(LogRecord record) {
		if (extensions == null) {
			return true;
        }

		String requestURI = getRequestURI(record);
		if (requestURI != null) {
			for (String ext : extensions) {
				if (requestURI.endsWith(ext)) {
					return false;
				}
        	}
			return true;
        }
		// A null URI means the record is not an access record, so it is dropped.
		return false;
    }
}
