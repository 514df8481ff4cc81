/*
 * Exception thrown by the header parser, carrying an HTTP status code.
 */
package jeus.servlet.http;

public class HeaderReaderException extends HttpRequestReaderException {
    public HeaderReaderException(String message, int errorCode) {
        super(message, errorCode);
    }
}
