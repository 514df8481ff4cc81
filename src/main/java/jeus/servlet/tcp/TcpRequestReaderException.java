/*
 * Unchecked exception that TcpRequestReader throws when a declared body exceeds the policy limit.
 */
package jeus.servlet.tcp;

public class TcpRequestReaderException extends RuntimeException {
    public TcpRequestReaderException(String message) {
        super(message);
    }
}
