/*
 * Turns access log records into text lines and picks which formatter to use. The static factory
 * returns either this class, for the "6deprecated" format name, or a common-log-format formatter
 * driven by a pattern. format renders the line from the record's request, response and processing
 * time. It caches the result on the record under FORMATTER_ID, so later calls with the same ID
 * reuse the text. setProperty must run before format, because it is the only place that assigns
 * FORMATTER_ID.
 */
package jeus.servlet.logger;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.LogRecord;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.SimpleLogDateFormat;
import jeus.util.StringUtil;
import jeus.util.logging.JeusFormatter;
import jeus.util.logging.JeusLogRecord;
import jeus.util.message.JeusMessageBundles;

public class AccessLogFormatter extends JeusFormatter {
	
	public static final String FORMAT_PROPERTY =
	    "web.accesslog.format";

	protected SimpleLogDateFormat dateFormat = null;
	
    protected static final String DEFAULT_FORMAT =
        "[%{yyyy.MM.dd HH:mm:ss}t] %a \"%m %U%q\" %s %D";

    protected static final String lineSeparator =
        StringUtil.lineSeparator;
    
    protected static final String FORMATTER_ID_PREFIX =
        "JEUS_ACCESS_FORMATTER";

    protected final static String DEFAULT_TIME_FORMAT =
        "yyyy.MM.dd HH:mm:ss";

    protected String dateFormatString = DEFAULT_TIME_FORMAT;
    
    protected String FORMATTER_ID;
    
	private Map propertyMap;
	
    public AccessLogFormatter(){
    	// Nothing to do
    }

    /**
     * The choice rests only on the format string. The exact value "6deprecated" gives the
     * fixed-layout formatter, and any other value is passed as a pattern to
     * CommonLogFormatFormatter. That includes null or empty, which become "default".
     */
    public static AccessLogFormatter getAccessFormatter(String format, boolean enableHostnameLookup) {
        if ( format != null && format.equals("6deprecated")) {
            AccessLogFormatter formatter = new AccessLogFormatter(new SimpleLogDateFormat(DEFAULT_TIME_FORMAT));
            HashMap map = new HashMap();
            map.put(FORMAT_PROPERTY, DEFAULT_FORMAT);
            formatter.setProperty(map);
            return formatter;
        }
        
        // A missing or empty format falls back to the "default" pattern
        if (format == null || "".equals(format)) {
            format = "default";
        }
        
        // Hostname lookup is applied only to this branch; the fixed-layout formatter above ignores
        // enableHostnameLookup.
        CommonLogFormatFormatter commonLogFormatFormatter = new CommonLogFormatFormatter();
        commonLogFormatFormatter.setPattern(format);
        commonLogFormatFormatter.setResolveHosts(enableHostnameLookup);
        commonLogFormatFormatter.setProperty(Collections.EMPTY_MAP);
        return commonLogFormatFormatter;
    }
    
    protected AccessLogFormatter(SimpleLogDateFormat df) {
        dateFormat = df;
        dateFormatString = DEFAULT_TIME_FORMAT;
    }

    public String format(LogRecord r) {
        JeusLogRecord record = null;
        if (r instanceof JeusLogRecord) {
            if (((JeusLogRecord) r).getType() == JeusLogRecord.Type.ACCESS_RECORD) {
                record = (JeusLogRecord) r; 
            }
        }
        // Records that are not access records are not laid out as access lines; their message is
        // wrapped in a localized message and returned uncached.
        if ((record == null)) {
            return JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1803, new Object[]{r.getMessage()});
        }
        // A cached line means another handler already formatted this record with the same ID, so
        // the date formatting and string building below are skipped.
        String formattedMessage = record.getFormattedMessage(FORMATTER_ID);
        if (formattedMessage != null) {
            return formattedMessage;
        }

        Date dat = new Date();
        dat.setTime(record.getMillis());
        StringBuilder text = new StringBuilder();
        text.append('[');
        text.append(dateFormat.format(dat));
        text.append(']');

        HttpServletRequest request = (HttpServletRequest)record.getRequest();
        HttpServletResponse response = (HttpServletResponse)record.getResponse();
 
        text.append(' ').append(request.getRemoteAddr()).append(" \"")
            .append(request.getMethod()).append(' ')
            .append(request.getRequestURI()).append("\" ")
            .append(response.getStatus()).append(' ')
            .append(record.getProcessingTime()).append("ms");
        
        text.append(lineSeparator);

        formattedMessage = text.toString();
        record.setFormattedMessage(FORMATTER_ID, formattedMessage);

        return formattedMessage;
    }

	public void setProperty(Map propertyMap) {
		//propertyMap can be empty
		this.propertyMap = propertyMap;
		// Every instance gets the same ID, so all formatters of this class share one cache slot on
		// a record.
		this.FORMATTER_ID = FORMATTER_ID_PREFIX;
	}
	
	public Map getProperty() {
		return propertyMap;
	}

	/**
	 * Parsing is not supported here: any message gives an empty, immutable map.
	 */
	public Map getLogRecord(String msg) throws ParseException {
		return Collections.EMPTY_MAP;
	}
}
