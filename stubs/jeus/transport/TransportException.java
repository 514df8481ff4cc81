// Stand-in for the host's transport failure.
package jeus.transport;

import java.io.IOException;

public class TransportException extends IOException {
    public TransportException(String message) {
        super(message);
    }

    public TransportException(String message, Throwable cause) {
        super(message, cause);
    }
}
