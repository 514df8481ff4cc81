/*
 * Request-reader exception whose only constructor always reports status 500.
 */
package jeus.servlet.http;

public class EOFException extends HttpRequestReaderException {
	public EOFException(final String message) {
		super(message, 500);
	}
}
