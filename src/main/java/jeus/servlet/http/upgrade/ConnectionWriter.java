/*
 * Abstracts writing a batch of byte buffers to a connection, with a timeout and a completion
 * callback.
 */
package jeus.servlet.http.upgrade;

import java.io.IOException;
import java.nio.ByteBuffer;

import jeus.util.handler.CompletionHandler;

public interface ConnectionWriter {
    void write(ByteBuffer[] buffers, long timeout, CompletionHandler<Void> handler) throws IOException;
}
