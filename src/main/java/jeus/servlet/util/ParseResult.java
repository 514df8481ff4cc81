package jeus.servlet.util;

/**
 * Result of one step of the engine's protocol parsers: either a parsed message (OK), or an
 * underflow that tells how many more bytes are needed (0 when the count is not known).
 */
public final class ParseResult {

    public enum Result {
        OK, UNDERFLOW
    }

    private final Result result;
    private final Object message;
    private final int value;

    private ParseResult(Result result, Object message, int value) {
        this.result = result;
        this.message = message;
        this.value = value;
    }

    public static ParseResult ok(Object message) {
        return new ParseResult(Result.OK, message, 0);
    }

    public static ParseResult underflow(int needed) {
        return new ParseResult(Result.UNDERFLOW, null, needed);
    }

    public Result getResult() {
        return result;
    }

    public Object getMessage() {
        return message;
    }

    /**
     * The number of bytes still needed, for an underflow.
     */
    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return result == Result.OK ? "OK(" + message + ")" : "UNDERFLOW(" + value + ")";
    }
}
