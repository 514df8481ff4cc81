/*
 * Builds an HTTP response status line from a status code, a protocol string and a reason phrase. A
 * static table maps the standard 1xx to 5xx codes to default phrases. An instance uses an
 * explicitly set phrase when there is one; otherwise it looks the phrase up in the table the first
 * time it is asked. toString renders the three parts in wire form, ending in CRLF.
 */
package jeus.servlet.http;

import java.util.HashMap;

/**
 *  HTTP response status line. format as following:
 *  Status-Line = HTTP-VERSION SP Status-Code SP Reason-Phrase CRLF
 */
public class StatusLine {
	
	/**
	 * Status-Messages Description
	 * 400 : Bad Request
	 * 401 : Unauthorized
	 * 402 : Payment Required
	 * 403 : Forbidden
	 * 404 : Not Found
	 * 405 : Method Not Allowed
	 * 406 : Not Acceptable
	 * 407 : Proxy Authentication Required
	 * 408 : Request Timeout
	 * 409 : Conflict
	 * 410 : Gone
	 * 411 : Length Required
	 * 412 : Precondition Failed
	 * 413 : Request Entity Too Large
	 * 414 : Request-URI Too Long
	 * 415 : Unsupported Media Type
	 * 416 : Requested Range Not Satisfiable
	 * 417 : Expectation Failed
	 */
	private static HashMap<Integer, String> statusMessageMap;
	static {
		// Filled once when the class loads and only read afterwards; codes absent from the table,
		// such as 306, yield a null phrase.
		statusMessageMap = new HashMap<Integer, String>();
		statusMessageMap.put(100, "Continue");
		statusMessageMap.put(101, "Switching Protocols");
		
		statusMessageMap.put(200, "OK");
		statusMessageMap.put(201, "Created");
		statusMessageMap.put(202, "Accepted");
		statusMessageMap.put(203, "Non-Authoritative Information");
		statusMessageMap.put(204, "No Content");
		statusMessageMap.put(205, "Reset Content");
		statusMessageMap.put(206, "Partial Content");
		statusMessageMap.put(207, "Multi-Status");
		
		statusMessageMap.put(300, "Multiple Choices");
		statusMessageMap.put(301, "Moved Permanently");
		statusMessageMap.put(302, "Found");
		statusMessageMap.put(303, "See Other");
		statusMessageMap.put(304, "Not Modified");
		statusMessageMap.put(305, "Use Proxy");
		statusMessageMap.put(307, "Temporary Redirect");
		
		statusMessageMap.put(400, "Bad Request");
		statusMessageMap.put(401, "Unauthorized");
		statusMessageMap.put(402, "Payment Required");
		statusMessageMap.put(403, "Forbidden");
		statusMessageMap.put(404, "Not Found");
		statusMessageMap.put(405, "Method Not Allowed");
		statusMessageMap.put(406, "Not Acceptable");
		statusMessageMap.put(407, "Proxy Authentication Required");
		statusMessageMap.put(408, "Request Timeout");
		statusMessageMap.put(409, "Conflict");
		statusMessageMap.put(410, "Gone");
		statusMessageMap.put(411, "Length Required");
		statusMessageMap.put(412, "Precondition Failed");
		statusMessageMap.put(413, "Request Entity Too Large");
		statusMessageMap.put(414, "Request-URI Too Long");
		statusMessageMap.put(415, "Unsupported Media Type");
		statusMessageMap.put(416, "Requested Range Not Satisfiable");
		statusMessageMap.put(417, "Expectation Failed");
		
		statusMessageMap.put(500, "Internal Server Error");
		statusMessageMap.put(501, "Not Implemented");
		statusMessageMap.put(502, "Bad Gateway");
		statusMessageMap.put(503, "Service Unavailable");
		statusMessageMap.put(504, "Gateway Timeout");
		statusMessageMap.put(505, "HTTP Version Not Supported");
	}
	
	private int status;
	private String statusMessage;
	private String protocol;
	
	public StatusLine (int status, String protocol) {
		this.status = status;
		this.protocol = protocol;
		// Null means the table default is used, resolved lazily by statusMessage().
		this.statusMessage = null;
	}
	
	/**
	 * Changing the code after statusMessage() has resolved a phrase keeps the old phrase, because
	 * the phrase is cached in the field.
	 */
	public void status(int status) {
		this.status = status;
	}
	
	public int status() {
		return this.status;
	}
	
	public void statusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
	
	public String statusMessage() {
		// Resolves and caches the default on the first call; for example, status 404 with no
		// phrase set yields "Not Found".
		if (this.statusMessage == null) {
			this.statusMessage = statusMessageMap.get(this.status);
		}
		return this.statusMessage;
	}
	
	public void protocol(String protocol) {
		this.protocol = protocol;
	}
	
	public String protocol() {
		return this.protocol;
	}

	/**
	 * Only looks up the static table and does not depend on any instance; returns null for an
	 * unmapped code.
	 */
	public static String statusMessage(int status) {
		return statusMessageMap.get(status);
	}
	
	@Override
	public String toString() {
		// For example, protocol "HTTP/1.1" and status 404 give "HTTP/1.1 404 Not Found\r\n".
		return protocol() + " " + status() + " " +statusMessage() + "\r\n";
	}
}
