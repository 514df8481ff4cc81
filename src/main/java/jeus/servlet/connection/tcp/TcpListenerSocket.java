/*
 * Socket wrapper for TCP listener connections that holds the dispatcher config wrapper and uses it
 * to decide keep-alive. Servlet NIO is turned off for every instance.
 */
package jeus.servlet.connection.tcp;

import java.io.IOException;
import java.net.Socket;

import jeus.servlet.connection.JeusListener;
import jeus.servlet.connection.ListenerSocket;
import jeus.servlet.tcp.TCPDispatcherConfigWrapper;

public class TcpListenerSocket extends ListenerSocket {
    private TCPDispatcherConfigWrapper config;

    public TcpListenerSocket(Socket socket, JeusListener jeusListener) throws IOException {
        super(socket, jeusListener);

        this.supportServletNIO = false;
    }

    public void setTCPDispatcherConfigWrapper(TCPDispatcherConfigWrapper config) {
        this.config = config;
    }

    public TCPDispatcherConfigWrapper getTCPDispatcherConfigWrapper() {
        return this.config;
    }

    @Override
    public boolean isKeepAlive() {
        // Keep-alive holds only when the base socket allows it and the config reports a persistent
        // connection; the config must be set first, as TcpListener.receiveContent does before
        // processing.
        return super.isKeepAlive() && config.isPersistentConnection();
    }
}
