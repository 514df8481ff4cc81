package jeus.servlet.engine.io;

import java.io.IOException;

/**
 * Called once when the connection can take more output, for protocol stacks (such as WebSocket)
 * that write without a servlet WriteListener.
 */
public interface WriteEventCallback {
    void onWriteAvailable() throws IOException;
}
