package jeus.servlet.valve;

/**
 * Exception thrown during iniatializing process of {@link Valve}.
 *
 * @see Valve
 * @see ValveBase
 */
public class ValveException extends Exception {

    /**
     * Calls the corresponding superclass constructor.
     */
    public ValveException() {
        super();
    }

    /**
     * Calls the corresponding superclass constructor.
     *
     * @param msg the detail message which is saved for later retrieval by
     *            the {@linkplain Throwable#getMessage()} method.
     */
    public ValveException(String msg) {
        super(msg);
    }
}
