/*
 * Adapts the generic ConnectionWriter to WebtoB. Each write's buffers, timeout and completion
 * handler are packed with the client id into a WriteBundle and passed to the shared WriteManager,
 * which reports the outcome through that handler.
 */
package jeus.servlet.webtob.upgrade;

import java.io.IOException;
import java.nio.ByteBuffer;

import jeus.servlet.http.upgrade.ConnectionWriter;
import jeus.util.handler.CompletionHandler;

public class WebtoBClientWriter implements ConnectionWriter {
    private final InternalClientId clientId;

    public WebtoBClientWriter(InternalClientId clientId) {
        this.clientId = clientId;
    }

    public InternalClientId getInternalClientId() {
        return clientId;
    }

    @Override
    public void write(ByteBuffer[] bbArray, long timeout, CompletionHandler<Void> completionHandler) throws IOException {
        WriteManager writeManager = WriteManager.getInstance();
        writeManager.offer(new WriteBundle(clientId, bbArray, timeout, completionHandler));
    }

}
