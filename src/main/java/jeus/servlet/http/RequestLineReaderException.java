/*
 * Carries a request-line parse failure with the HTTP status code to return.
 */
package jeus.servlet.http;

public class RequestLineReaderException extends HttpRequestReaderException{

	public RequestLineReaderException(String message, int errorCode) {
		super(message, errorCode);
	}
}
