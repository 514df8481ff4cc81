package jeus.servlet.logger;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

import jeus.annotation.Published;

/**
 * AccessLoggerFilter
 * 
 * LogRecord is resolved to an instance of JeusLogRecord which corresponds to an access log record by this interface.
 * 
 * Firstly, LogRecord should be an instance of JeusLogRecord and the type of JeusLogRecord should be Type.ACCESS_RECORD
 * If the LogRecord is satisfied with the above requirements, it can be resolved to a JeusLogRecord instance which corresponds to an access log record.
 * 
 */
@Published
public interface AccessLoggerFilter extends Filter {

	/**
	 * Returns a remote ip address
	 * @param the LogRecord
	 * @return a remote ip address
	 */
	public String getRemoteAddr(LogRecord record);
	
	/**
	 * Returns a HTTP method in the HTTP request
	 * @param the LogRecord
	 * @return an HTTP method
	 */
	public String getMethod(LogRecord record);
	
	/**
	 * Returns the request URI
	 * @param the LogRecord
	 * @return the request URI
	 */
	public String getRequestURI(LogRecord record);
	
	/**
	 * Returns the status code
	 * @param the LogRecord
	 * @return the status code
	 */
	public int getStatus(LogRecord record);
	
	/**
	 * Returns the elapsed time in millis
	 * @param the LogRecord
	 * @return the elapsed time in millis
	 */
	public long getProcessingTimeMillis(LogRecord record);
}
