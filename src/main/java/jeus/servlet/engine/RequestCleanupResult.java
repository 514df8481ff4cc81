/*
 * Immutable pair of a cleanup outcome kind and the error behind it. The two shared constants carry
 * a null error; a result of any other kind is made through the constructor with its Throwable.
 */
package jeus.servlet.engine;

/**
 * Outcome of RequestProcessor.cleanupRequest: its kind and, for a failure, the error.
 */
public final class RequestCleanupResult {
    public static final RequestCleanupResult OKAY = new RequestCleanupResult(RequestCleanupResultValues.OKAY, null);
    public static final RequestCleanupResult OKAY_BUT_DO_NOT_HANDLE_CONNECTION =
            new RequestCleanupResult(RequestCleanupResultValues.OKAY_BUT_DO_NOT_HANDLE_CONNECTION, null);

    private final RequestCleanupResultValues value;
    private final Throwable error;

    public RequestCleanupResult(RequestCleanupResultValues value, Throwable error) {
        this.value = value;
        this.error = error;
    }

    public RequestCleanupResultValues getValue() {
        return value;
    }

    public Throwable getError() {
        return error;
    }
}
