// Stand-in for the host's stream-handler parse result.
package jeus.io.handler;

/**
 * What a StreamContentReader gives back: a finished message (DONE; "busy" when the handler must
 * stop reading until notifyMessageProcessDone), or UNDERFLOW with the byte count still wanted
 * (0 or less when unknown).
 */
public final class ParseResult {
    public enum Result {
        DONE, UNDERFLOW
    }

    private final Result result;
    private final Object message;
    private final boolean busy;
    private final int value;

    private ParseResult(Result result, Object message, boolean busy, int value) {
        this.result = result;
        this.message = message;
        this.busy = busy;
        this.value = value;
    }

    public static ParseResult done(Object message) {
        return new ParseResult(Result.DONE, message, false, 0);
    }

    public static ParseResult doneAndBusy(Object message) {
        return new ParseResult(Result.DONE, message, true, 0);
    }

    public static ParseResult underflow(int needed) {
        return new ParseResult(Result.UNDERFLOW, null, false, needed);
    }

    public Result getResult() {
        return result;
    }

    public Object getMessage() {
        return message;
    }

    public boolean isBusy() {
        return busy;
    }

    public int getValue() {
        return value;
    }

    public String toString() {
        return result == Result.DONE ? "DONE(" + message + (busy ? ", busy)" : ")") : "UNDERFLOW(" + value + ")";
    }
}
