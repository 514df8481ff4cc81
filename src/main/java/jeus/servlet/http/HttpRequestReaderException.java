package jeus.servlet.http;

/**
 * A request that cannot be read; errorCode is the HTTP status to answer with.
 */
public class HttpRequestReaderException extends RuntimeException {
    private final int errorCode;

    public HttpRequestReaderException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
