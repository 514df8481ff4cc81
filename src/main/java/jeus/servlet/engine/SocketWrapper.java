/*
 * Makes one socket stand for another by passing calls through to the wrapped socket held in a
 * final field, which subclasses can read. Streams, addresses, ports, TCP options, shutdown, close
 * and the state queries are all forwarded, so the wrapper reports and changes the wrapped
 * connection's state. Socket methods not overridden here, such as connect, bind or
 * setReuseAddress, act on the wrapper's own base socket, which is never connected. A subclass adds
 * per-connection state and may override the stream getters to put its own streams in front.
 */
package jeus.servlet.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * A Socket that stands for another one: every socket operation goes to the wrapped socket, so a
 * subclass can add per-connection state and replace the streams.
 */
public class SocketWrapper extends Socket {
    /**
     * Target of every overridden call; each override reads it fresh, so the wrapper keeps no
     * copies of the socket's settings or state.
     */
    protected final Socket socket;

    /**
     * The base Socket is created unconnected and stays unused. A null argument is accepted, but
     * then every forwarding call throws NullPointerException.
     */
    public SocketWrapper(Socket socket) {
        this.socket = socket;
    }

    public Socket getSocket() {
        return socket;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Returns the wrapped socket's stream as is; a subclass that needs its own stream
        // overrides this and getOutputStream together.
        return socket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Override
    public InetAddress getInetAddress() {
        return socket.getInetAddress();
    }

    @Override
    public InetAddress getLocalAddress() {
        return socket.getLocalAddress();
    }

    @Override
    public int getPort() {
        return socket.getPort();
    }

    @Override
    public int getLocalPort() {
        return socket.getLocalPort();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return socket.getRemoteSocketAddress();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return socket.getLocalSocketAddress();
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        socket.setTcpNoDelay(on);
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return socket.getTcpNoDelay();
    }

    @Override
    public void setSoLinger(boolean on, int linger) throws SocketException {
        socket.setSoLinger(on, linger);
    }

    @Override
    public int getSoLinger() throws SocketException {
        return socket.getSoLinger();
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return socket.getSoTimeout();
    }

    @Override
    public void setSendBufferSize(int size) throws SocketException {
        socket.setSendBufferSize(size);
    }

    @Override
    public int getSendBufferSize() throws SocketException {
        return socket.getSendBufferSize();
    }

    @Override
    public void setReceiveBufferSize(int size) throws SocketException {
        socket.setReceiveBufferSize(size);
    }

    @Override
    public int getReceiveBufferSize() throws SocketException {
        return socket.getReceiveBufferSize();
    }

    @Override
    public void setKeepAlive(boolean on) throws SocketException {
        socket.setKeepAlive(on);
    }

    @Override
    public boolean getKeepAlive() throws SocketException {
        return socket.getKeepAlive();
    }

    /**
     * Closing the wrapper closes the wrapped connection, and isClosed then reports that socket's
     * state, not the unused base socket's.
     */
    @Override
    public void close() throws IOException {
        socket.close();
    }

    @Override
    public void shutdownInput() throws IOException {
        socket.shutdownInput();
    }

    @Override
    public void shutdownOutput() throws IOException {
        socket.shutdownOutput();
    }

    @Override
    public boolean isConnected() {
        return socket.isConnected();
    }

    @Override
    public boolean isBound() {
        return socket.isBound();
    }

    @Override
    public boolean isClosed() {
        return socket.isClosed();
    }

    @Override
    public boolean isInputShutdown() {
        return socket.isInputShutdown();
    }

    @Override
    public boolean isOutputShutdown() {
        return socket.isOutputShutdown();
    }

    @Override
    public String toString() {
        // String.valueOf keeps this from throwing when the wrapped socket is null; it prints
        // "null" instead.
        return String.valueOf(socket);
    }
}
