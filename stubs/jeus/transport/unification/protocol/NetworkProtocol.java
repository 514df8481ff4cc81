// Stand-in for the host's protocol recogniser of a shared listening port.
package jeus.transport.unification.protocol;

import jeus.io.buffer.Buffer;
import jeus.transport.TransportException;

/**
 * Tells from the first bytes of a new connection whether it speaks this protocol. An exclusive
 * protocol takes every connection of its transport server unseen.
 */
public interface NetworkProtocol {
    enum Result {
        /** The bytes are this protocol's. */
        OK,
        /** Too few bytes to tell yet. */
        UNDERFLOW,
        /** The bytes are not this protocol's. */
        NOT_RECOGNIZED
    }

    String getName();

    boolean isExclusive();

    /** buf holds the first bytes, in read mode; it may be consumed. */
    Result recognize(Buffer buf) throws TransportException;
}
