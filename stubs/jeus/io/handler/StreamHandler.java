// Stand-in for the host's per-connection stream handler contract.
package jeus.io.handler;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

import jeus.io.impl.nio.handler.WriteResult;

/** One connection served by a selector: its socket, writes, and close. */
public interface StreamHandler {
    Socket getSocket();

    WriteResult<ByteBuffer> write(Object data) throws IOException;

    /** Stops delivering read events until register() is called again. */
    void unregister();

    /** Closes the connection; a non-null reason is reported to the receiver. */
    void close(Throwable reason);
}
