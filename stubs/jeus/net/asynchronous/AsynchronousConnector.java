// Stand-in for the host's asynchronous socket connector.
package jeus.net.asynchronous;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jeus.util.handler.CompletionHandler;

/**
 * Opens a blocking-mode socket channel on a daemon thread and reports the outcome to the handler.
 * The timeout is in milliseconds; 0 or less waits as long as the system does.
 */
public final class AsynchronousConnector {
    private static final ExecutorService connectors = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "AsynchronousConnector");
        t.setDaemon(true);
        return t;
    });

    private AsynchronousConnector() {
    }

    public static void connect(final String host, final int port, final CompletionHandler<SocketChannel> handler, final long timeout) {
        connectors.execute(() -> {
            SocketChannel channel = null;
            try {
                channel = SocketChannel.open();
                channel.socket().connect(new InetSocketAddress(host, port), (int) Math.max(0, Math.min(timeout, Integer.MAX_VALUE)));
            } catch (IOException | RuntimeException e) {
                if (channel != null) {
                    try {
                        channel.close();
                    } catch (IOException ignore) {
                    }
                }
                handler.failed(e);
                return;
            }
            handler.completed(channel);
        });
    }
}
