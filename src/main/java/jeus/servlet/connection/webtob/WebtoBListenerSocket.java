/*
 * Listener socket for WebtoB connections; it holds the matching WebtoBSocket wrapper and supports
 * servlet NIO.
 */
package jeus.servlet.connection.webtob;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

import jeus.servlet.connection.ListenerSocket;
import jeus.servlet.connection.WebAdaptor;
import jeus.servlet.webtob.WebtoBSocket;
import jeus.util.io.IOUtil;

public class WebtoBListenerSocket extends ListenerSocket {
    private WebtoBSocket webtobSocket;

    public WebtoBListenerSocket(Socket socket, WebAdaptor webAdaptor) {
        super(socket, webAdaptor);
        supportServletNIO = true;
    }

    public WebtoBSocket getWebtoBSocket() {
        return webtobSocket;
    }

    public void setWebtoBSocket(WebtoBSocket webtobSocket) {
        this.webtobSocket = webtobSocket;
    }

    /**
     * Closes the input stream, then the stream handler with an EOFException. The raw socket is
     * closed in finally, even if closing the handler throws.
     */
    public void close() throws IOException {
        IOUtil.closeSilently(inputStream);
        try {
            listenerStreamHandler.close(new EOFException());
        } finally {
            IOUtil.closeSilently(socket);
        }
    }
}
