/*
 * Wraps an accepted client socket for an HTTP listener and sets supportServletNIO to true.
 */
package jeus.servlet.connection.http;

import java.io.IOException;
import java.net.Socket;

import jeus.servlet.connection.ListenerSocket;
import jeus.servlet.connection.WebAdaptor;

public class HttpListenerSocket extends ListenerSocket {
    public HttpListenerSocket(Socket clientSocket, WebAdaptor webAdaptor) throws IOException {
        super(clientSocket, webAdaptor);
        supportServletNIO = true;
    }
}
