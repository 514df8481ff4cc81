// Stand-in for the host server's log record: a LogRecord that can carry one access-log entry.
package jeus.util.logging;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JeusLogRecord extends LogRecord {
	private static final long serialVersionUID = 1L;

	public enum Type {
		LOG_RECORD, ACCESS_RECORD
	}

	private final Type type;
	private final transient Object request;
	private final transient Object response;
	private final long processingTime;
	/** Lines already formatted for this record, by formatter id. */
	private final Map<String, String> formattedMessages = new HashMap<>(2);

	/** An access record: message "METHOD uri status". */
	public JeusLogRecord(HttpServletRequest request, HttpServletResponse response, long processingTime) {
		super(Level.INFO, request.getMethod() + " " + request.getRequestURI() + " " + response.getStatus());
		this.type = Type.ACCESS_RECORD;
		this.request = request;
		this.response = response;
		this.processingTime = processingTime;
	}

	public Type getType() {
		return type;
	}

	public Object getRequest() {
		return request;
	}

	public Object getResponse() {
		return response;
	}

	public long getProcessingTime() {
		return processingTime;
	}

	public synchronized String getFormattedMessage(String formatterId) {
		return formattedMessages.get(formatterId);
	}

	public synchronized void setFormattedMessage(String formatterId, String message) {
		formattedMessages.put(formatterId, message);
	}
}
