/*
 * Adapts a ListenerSocket to the WebtoBSocket type. The constructor passes the socket, descriptor,
 * WJP and rent to the superclass, then copies the connection id, svri and push type out of the
 * WJP. Every other method forwards straight to the same listener socket: streams, request header,
 * NIO listeners, keep-alive, the request, async and upgrade flags, 100-continue, executor and SSL
 * details. A flag set or read through this wrapper is therefore the same one seen by code that
 * holds the ListenerSocket itself.
 */
package jeus.servlet.webtob;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLSession;

import jeus.servlet.connection.ListenerSocket;
import jeus.servlet.connection.UpgradeHandler;
import jeus.servlet.engine.RequestHeader;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.io.ReadListenerWrapper;
import jeus.servlet.engine.io.WriteListenerWrapper;
import jeus.servlet.http.HttpRequest;
import jeus.servlet.util.Rent;

public class WebtoBSocketWrapper extends WebtoBSocket {
    /**
     * The same socket handed to the superclass constructor, kept here so each delegating method
     * can reach it directly.
     */
    private ListenerSocket listenerSocket;

    public WebtoBSocketWrapper(
            final ListenerSocket socket,
            final ConnectionDescriptor connectionDescriptor,
            WJP wjp, final Rent<WebtoBSocket> socketRent) {
        super(socket, connectionDescriptor, wjp, socketRent);
        this.listenerSocket = socket;
        // These setters run only after super returns, and all three values come from the WJP
        // passed in.
        setConnectionId(wjp.connectionId());
        setSvri(wjp.svri());
        setPushType(wjp.pushType());
    }

    /**
     * Returns the listener socket's own streams. No buffering or framing is added at this level.
     */
    public InputStream getInputStream() throws IOException {
        return listenerSocket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return listenerSocket.getOutputStream();
    }

    public void setRequestHeader(RequestHeader requestHeader) {
        listenerSocket.setRequestHeader(requestHeader);
    }

    public RequestHeader getRequestHeader() {
        return listenerSocket.getRequestHeader();
    }

    /**
     * The request is stored on the listener socket, so a request header or request set here is
     * visible through the listener socket's getters.
     */
    @Override
    public void setHttpRequest(HttpRequest httpRequest) {
        listenerSocket.setHttpRequest(httpRequest);
    }

    public long getIdleTimeout() {
        return listenerSocket.getIdleTimeout();
    }

    public void registerUpgradeHandler(UpgradeHandler upgradeHandler) {
        listenerSocket.registerUpgradeHandler(upgradeHandler);
    }

    public UpgradeHandler getUpgradeHandler() {
        return listenerSocket.getUpgradeHandler();
    }

    public boolean isSupportServletNIO() {
        return listenerSocket.isSupportServletNIO();
    }

    /**
     * An IOException raised by the listener socket while installing the NIO listener reaches the
     * caller unchanged.
     */
    public void setReadListenerWrapper(final ReadListenerWrapper wrapper) throws IOException {
        listenerSocket.setReadListenerWrapper(wrapper);
    }

    public ReadListenerWrapper getReadListenerWrapper() {
        return listenerSocket.getReadListenerWrapper();
    }

    public boolean checkDataAvailable() {
        return listenerSocket.checkDataAvailable();
    }

    public void setWriteListenerWrapper(WriteListenerWrapper wrapper) throws IOException {
        listenerSocket.setWriteListenerWrapper(wrapper);
    }

    public WriteListenerWrapper getWriteListenerWrapper() {
        return listenerSocket.getWriteListenerWrapper();
    }

    public boolean checkWriteAvailable() {
        return listenerSocket.checkWriteAvailable();
    }

    public boolean isSecure() {
        return listenerSocket.isSecure();
    }

    /**
     * keepAlive, eof, beforeFinish and afterFinish add nothing between the caller and the listener
     * socket. Calling them in the right order is left to the caller.
     */
    public void keepAlive(boolean keepAlive) {
        listenerSocket.keepAlive(keepAlive);
    }

    public boolean isKeepAlive() {
        return listenerSocket.isKeepAlive();
    }

    public void eof() {
        listenerSocket.eof();
    }

    public boolean isEof() {
        return listenerSocket.isEof();
    }

    public void beforeFinish() {
        listenerSocket.beforeFinish();
    }

    public void afterFinish() {
        listenerSocket.afterFinish();
    }

    public void reset() {
        listenerSocket.reset();
    }

    /**
     * Each request-lifecycle setter here has a matching query, and both use the same listener
     * socket. A flag set through this wrapper can be read back from either object.
     */
    public boolean isRequestDone() {
        return listenerSocket.isRequestDone();
    }

    public void requestReadDone() {
        listenerSocket.requestReadDone();
    }

    public boolean isRequestReadDone() {
        return listenerSocket.isRequestReadDone();
    }

    public void requestDone() {
        listenerSocket.requestDone();
    }

    public void sync() {
        listenerSocket.sync();
    }

    public boolean isSync() {
        return listenerSocket.isSync();
    }

    /**
     * The async flags (started, dispatched, completed) follow the same pattern: each marker call
     * has an is* query backed by the listener socket.
     */
    public void asyncStarted() {
        listenerSocket.asyncStarted();
    }

    public boolean isAsyncStarted() {
        return listenerSocket.isAsyncStarted();
    }

    public void asyncDispatched() {
        listenerSocket.asyncDispatched();
    }

    public boolean isAsyncDispatched() {
        return listenerSocket.isAsyncDispatched();
    }

    public void asyncCompleted() {
        listenerSocket.asyncCompleted();
    }

    public boolean isAsyncCompleted() {
        return listenerSocket.isAsyncCompleted();
    }

    /**
     * Upgrade progresses through three markers (requested, upgrading, upgraded), each with its own
     * query. All of them are kept on the listener socket.
     */
    public void upgradeRequested() {
        listenerSocket.upgradeRequested();
    }

    public boolean isUpgradeRequested() {
        return listenerSocket.isUpgradeRequested();
    }

    public void upgrading() {
        listenerSocket.upgrading();
    }

    public boolean isUpgrading() {
        return listenerSocket.isUpgrading();
    }

    public void upgraded() {
        listenerSocket.upgraded();
    }

    public boolean isUpgraded() {
        return listenerSocket.isUpgraded();
    }

    public void setSend100Continue() {
        listenerSocket.setSend100Continue();
    }

    public boolean isSend100Continue() {
        return listenerSocket.isSend100Continue();
    }

    public void setExecutor(final Executor executor) {
        listenerSocket.setExecutor(executor);
    }

    public Executor getExecutor() {
        return listenerSocket.getExecutor();
    }

    public SSLSession getSSLSession() {
        return listenerSocket.getSSLSession();
    }

    /**
     * Renegotiation is delegated, and any IOException from it propagates to the caller.
     */
    public void rehandshake() throws IOException {
        listenerSocket.rehandshake();
    }

    /**
     * Protected, so only subclasses and package code can hand the listener socket back to its
     * container through this wrapper.
     */
    protected void returnToContainer() {
        listenerSocket.returnToContainer();
    }
}
