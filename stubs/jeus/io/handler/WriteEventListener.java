// Stand-in for the host's write-readiness callback of a stream handler.
package jeus.io.handler;

import java.io.IOException;

import jeus.io.impl.nio.handler.NIOStreamHandler;

/** Called once, off the selector thread, when the handler has no queued output left. */
public interface WriteEventListener {
    void onWriteAvailable(NIOStreamHandler handler) throws IOException;
}
