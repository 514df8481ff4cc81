package jeus.servlet.engine;

/**
 * Outcome kinds of cleaning up a finished request.
 */
public enum RequestCleanupResultValues {
    OKAY,
    OKAY_BUT_DO_NOT_HANDLE_CONNECTION,
    IO_EXCEPTION,
    SYSTEM_ERROR
}
