// Stand-in for the host's selector contract, as stream handlers and listeners see it.
package jeus.io;

import jeus.io.handler.StreamHandler;

/** A selector thread serving stream handlers; it also runs their idle timeouts. */
public interface Selector {
    /** Sets the handler's idle timeout (millis) and restarts its idle clock. */
    void updateTimeoutOfStreamHandler(StreamHandler handler, long timeout);

    /** Stops idle-timeout checks for the handler. */
    void removeStreamHandlerFromTimeoutCheckList(StreamHandler handler);
}
