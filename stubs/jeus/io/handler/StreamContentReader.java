// Stand-in for the host's stream-handler content reader contract.
package jeus.io.handler;

import jeus.io.buffer.Buffer;

/**
 * Turns the bytes a stream handler read into messages. parseMessage gets the read buffer in fill
 * mode and leaves it compacted; it returns a ParseResult, a message, or null (nothing to deliver).
 * With hasOwnBuffer the handler reads nothing itself and calls parseMessage(null) on readiness.
 */
public interface StreamContentReader {
    boolean hasOwnBuffer();

    Object parseMessage(Buffer readBuffer) throws Throwable;

    void close();
}
