// Stand-in for the host's factory of stream handlers over sockets.
package jeus.io.helper;

import java.io.IOException;
import java.net.Socket;

import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamContentReceiver;
import jeus.io.impl.nio.JeusSocketChannel;
import jeus.io.impl.nio.handler.NIOStreamHandler;

/** Makes the stream handler of a connected socket; subclasses add TLS. */
public class IOComponentCreator {
    protected final int selectorType;
    protected final String name;

    public IOComponentCreator(int selectorType, String name) {
        this.selectorType = selectorType;
        this.name = name;
    }

    public NIOStreamHandler createStreamHandler(Socket socket, StreamContentReceiver receiver,
            StreamContentHandlerCreator handlerCreator) throws IOException {
        return new NIOStreamHandler(socket, new JeusSocketChannel(socket), receiver, handlerCreator, 0, 0, 1);
    }

    public String toString() {
        return "IOComponentCreator[" + name + ", " + selectorType + "]";
    }
}
