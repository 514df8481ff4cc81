package jeus.servlet.engine;

/**
 * Never thrown: logged beside a message so the log shows the application call stack that led
 * to the logged event.
 */
public class ApplicationCallTrace extends Exception {
    public ApplicationCallTrace() {
        super();
    }

    public ApplicationCallTrace(String message) {
        super(message);
    }
}
