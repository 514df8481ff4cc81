package jeus.servlet.engine;

/**
 * An error found while reading a request: an HTTP status code (0 for none), an HTTP/2 error code
 * (0 for none, i.e. NO_ERROR) and the message. OK carries neither.
 */
public final class ErrorCodeAndMessage {
    public static final ErrorCodeAndMessage OK = new ErrorCodeAndMessage(0, 0, null);

    private final int code;
    private final int http2Code;
    private final String message;

    public ErrorCodeAndMessage(int code, String message) {
        this(code, 0, message);
    }

    public ErrorCodeAndMessage(int code, int http2Code, String message) {
        this.code = code;
        this.http2Code = http2Code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public int getHttp2Code() {
        return http2Code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ErrorCodeAndMessage[code=" + code + ", http2Code=" + http2Code + ", message=" + message + "]";
    }
}
