/*
 * Unchecked exception that only passes a message string to RuntimeException.
 */
package jeus.servlet.session.exception;

public class SessionCreationException extends RuntimeException {
    public SessionCreationException(String msg) {
        super(msg);
    }
}
