/*
 * Pulls request and response details out of access log records for use by log filters. Each getter
 * first accepts only a JeusLogRecord whose type is ACCESS_RECORD and then reads the request or
 * response stored on it. Any other record gives null from the string getters and -1 from the
 * numeric ones. Subclasses supply isLoggable and can build it on these getters, as the extension
 * exclude filter does with the request URI.
 */
package jeus.servlet.logger;

import java.util.logging.LogRecord;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jeus.util.logging.JeusLogRecord;

public abstract class AbstractAccessLoggerFilter implements AccessLoggerFilter {

	/**
	 * The same two-step check (JeusLogRecord instance, then ACCESS_RECORD type) is repeated in
	 * every getter, so a plain java.util.logging record yields null here instead of failing on a
	 * cast.
	 */
	public String getRemoteAddr(LogRecord record) {
		JeusLogRecord jeusAccessRecord = null;
		if (record instanceof JeusLogRecord) {
			if (((JeusLogRecord) record).getType() == JeusLogRecord.Type.ACCESS_RECORD) {
				jeusAccessRecord = (JeusLogRecord) record;
			}
		}
		if (jeusAccessRecord == null) {
			return null;
		}
		// The stored request is cast to HttpServletRequest, so an access record must carry an HTTP
		// request for this and the next two getters to succeed.
		HttpServletRequest jeusRequest = (HttpServletRequest) jeusAccessRecord.getRequest();
		return jeusRequest.getRemoteAddr();
	}
	
	public String getMethod(LogRecord record) {
		JeusLogRecord jeusAccessRecord = null;
		if (record instanceof JeusLogRecord) {
			if (((JeusLogRecord) record).getType() == JeusLogRecord.Type.ACCESS_RECORD) {
				jeusAccessRecord = (JeusLogRecord) record;
			}
		}
		if (jeusAccessRecord == null) {
			return null;
		}
		HttpServletRequest jeusRequest = (HttpServletRequest) jeusAccessRecord.getRequest();
		return jeusRequest.getMethod();
	}
	
	public String getRequestURI(LogRecord record) {
		JeusLogRecord jeusAccessRecord = null;
		if (record instanceof JeusLogRecord) {
			if (((JeusLogRecord) record).getType() == JeusLogRecord.Type.ACCESS_RECORD) {
				jeusAccessRecord = (JeusLogRecord) record;
			}
		}
		if (jeusAccessRecord == null) {
			return null;
		}
		HttpServletRequest jeusRequest = (HttpServletRequest) jeusAccessRecord.getRequest();
		return jeusRequest.getRequestURI();
	}
	
	/**
	 * The value -1 stands for a non-access record, because an int cannot be null; the
	 * processing-time getter below follows the same rule.
	 */
	public int getStatus(LogRecord record) {
		JeusLogRecord jeusAccessRecord = null;
		if (record instanceof JeusLogRecord) {
			if (((JeusLogRecord) record).getType() == JeusLogRecord.Type.ACCESS_RECORD) {
				jeusAccessRecord = (JeusLogRecord) record;
			}
		}
		if (jeusAccessRecord == null) {
			return -1;
		}
		HttpServletResponse jeusResponse = (HttpServletResponse) jeusAccessRecord.getResponse();
		return jeusResponse.getStatus();
	}
	
	public long getProcessingTimeMillis(LogRecord record) {
		JeusLogRecord jeusAccessRecord = null;
		if (record instanceof JeusLogRecord) {
			if (((JeusLogRecord) record).getType() == JeusLogRecord.Type.ACCESS_RECORD) {
				jeusAccessRecord = (JeusLogRecord) record;
			}
		}
		if (jeusAccessRecord == null) {
			return -1;
		}
		return jeusAccessRecord.getProcessingTime();
	}
	
	/**
	 * Subclass should override this method
	 */
	public abstract boolean isLoggable(LogRecord record);
}
