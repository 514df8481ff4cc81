/*
 * Carries one pending write for WriteManager.offer: the target client id, the buffers, a timeout
 * in milliseconds and the handler for completion or failure. All four are set once, in the
 * constructor, and no setters exist.
 */
package jeus.servlet.webtob.upgrade;

import java.nio.ByteBuffer;

import jeus.util.handler.CompletionHandler;

public class WriteBundle {
    private ByteBuffer[] buffers;
    private long timeout;

    private CompletionHandler<Void> handler;
    private InternalClientId clientId;

    public WriteBundle(InternalClientId clientId, ByteBuffer[] buffers, long timeout, CompletionHandler<Void> handler) {
        this.clientId = clientId;
        this.buffers = buffers;
        this.timeout = timeout;
        this.handler = handler;
    }

    public ByteBuffer[] getBuffers() {
        return buffers;
    }

    public long getTimeOut() {
        return timeout;
    }

    public CompletionHandler<Void> getHandler() {
        return handler;
    }

    public InternalClientId getInternalClientId() {
        return clientId;
    }
}
