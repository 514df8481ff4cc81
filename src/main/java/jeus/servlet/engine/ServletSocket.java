/*
 * Wraps one accepted socket for the servlet engine and holds the state of the request in progress:
 * the parsed header, the request object, and the keep-alive, end-of-body and 100-continue flags.
 * It also keeps three volatile state machines, for request progress, servlet async mode and
 * protocol upgrade. A request moves from requestReadDone, which switches reads to the body
 * timeout, to requestDone. requestDone either hands the socket back through returnToContainer for
 * the next keep-alive request or closes it, and reset restores every flag and the header timeout
 * in between. For SSL sockets it exposes the session and can force a fresh handshake that demands
 * a client certificate.
 */
package jeus.servlet.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import jeus.servlet.ServletLoggers;
import jeus.servlet.connection.UpgradeHandler;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.io.ReadListenerWrapper;
import jeus.servlet.engine.io.WriteListenerWrapper;
import jeus.servlet.http.CaseInsensitiveHeaderNameMap;
import jeus.servlet.http.HttpRequest;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.logger.message.JeusMessage_WebContainer1;
import jeus.servlet.ssl.SSLSupport;
import jeus.util.io.IOUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class ServletSocket extends SocketWrapper implements SSLSupport {
    protected static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine");

    /**
     * Per-request keep-alive wish. isKeepAlive lets a non-null descriptor setting override it, and
     * reset sets it back to true.
     */
    protected boolean keepAlive = true;

    protected UpgradeHandler upgradeHandler;
    protected boolean supportServletNIO;

    // 생성 시 socket이 SSLSocket인지로 결정된다.
    private boolean isSecure;

    // socket에서 header 정보와 HttpRequest를 가져갈 수 있도록 socket에 저장한다.
    protected RequestHeader requestHeader;

    protected HttpRequest httpRequest;

    // To allow the server to send a 100-continue informational response message to the client in response to an
    // Expect request header field
    protected boolean send100Continue = false;

    // Request 처리 시에 body가 있는 데이터 일 경우 끝을 알 수 없을 수 있다.
    protected boolean eof;

    protected Executor executor;

    /**
     * Trailer headers of the current request. afterFinish clears them, but reset does not.
     */
    protected CaseInsensitiveHeaderNameMap trailerMap;

    /**
     * These fields are only cleared in this class, through afterFinish, because the setters here
     * reject every call.
     */
    protected ReadListenerWrapper readListenerWrapper;
    protected WriteListenerWrapper writeListenerWrapper;

    /**
     * Supplies the keep-alive override and the two read timeouts that reset and requestReadDone
     * switch between.
     */
    protected final ConnectionDescriptor connectionDescriptor;

    public CaseInsensitiveHeaderNameMap getTrailerMap() {
        return trailerMap;
    }

    public void setTrailerMap(CaseInsensitiveHeaderNameMap trailerMap) {
        this.trailerMap = trailerMap;
    }

    public ServletSocket(Socket socket, ConnectionDescriptor connectionDescriptor) {
        super(socket);
        this.connectionDescriptor = connectionDescriptor;
        // Fixed for the socket's lifetime. getSSLSession and rehandshake both return early when it
        // is false, which also guards their casts to SSLSocket.
        isSecure = socket instanceof SSLSocket;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public void setRequestHeader(RequestHeader requestHeader) {
        this.requestHeader = requestHeader;
    }

    /**
     * Created lazily, so callers parsing a new request always get a non-null header. reset nulls
     * it, so the next keep-alive request starts with a fresh one.
     */
    public RequestHeader getRequestHeader() {
        if( requestHeader == null ) {
            requestHeader = new RequestHeader();
        }
        return requestHeader;
    }

    public void setHttpRequest(HttpRequest httpRequest) {
        this.httpRequest = httpRequest;
    }

    /**
     * Rejects every call in this class, so idle timeouts exist only where a subclass overrides
     * this pair.
     */
    public void setIdleTimeout(long timeout) {
        throw new UnsupportedOperationException();
    }

    public long getIdleTimeout() {
        throw new UnsupportedOperationException();
    }

    public void registerUpgradeHandler(UpgradeHandler upgradeHandler) {
        this.upgradeHandler = upgradeHandler;
    }

    public UpgradeHandler getUpgradeHandler() {
        return upgradeHandler;
    }

    public boolean isSupportServletNIO() {
        return supportServletNIO;
    }

    public void setReadListenerWrapper(ReadListenerWrapper wrapper) throws IOException {
        throw new UnsupportedOperationException();
    }

    public ReadListenerWrapper getReadListenerWrapper() {
        return readListenerWrapper;
    }

    /**
     * Reports no available data for every call in this class.
     */
    public boolean checkDataAvailable() {
        return false;
    }

    public void setWriteListenerWrapper(WriteListenerWrapper wrapper) throws IOException {
        throw new UnsupportedOperationException();
    }

    public WriteListenerWrapper getWriteListenerWrapper() {
        return writeListenerWrapper;
    }

    public boolean checkWriteAvailable() {
        throw new UnsupportedOperationException();
    }

    public boolean isSecure() {
        return isSecure;
    }

    public void keepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public boolean isKeepAlive() {
        // A non-null descriptor value wins over the flag set by keepAlive. For example, descriptor
        // false with flag true yields false, so requestDone closes the connection.
        return connectionDescriptor.getKeepAlive() == null ? keepAlive : connectionDescriptor.getKeepAlive();
    }

    /**
     * Marks that the request body has been fully read. reset and upgrading clear it again.
     */
    public void eof() {
        eof = true;
    }

    public boolean isEof() {
        return eof;
    }

    public void beforeFinish() {

    }

    /**
     * Drops the non-blocking listeners and the trailers of the finished request. reset does not
     * touch these fields, so both steps are needed to clear the socket fully.
     */
    public void afterFinish() {
        this.readListenerWrapper = null;
        this.writeListenerWrapper = null;
        this.trailerMap = null;
    }

    /**
     * Returns every state machine and per-request flag to its initial value, so the same socket
     * can read the next request. The read timeout is restored only when the descriptor's two
     * timeouts differ, because requestReadDone changed it only then. If setting it fails, the
     * failure is ignored and the socket keeps its current timeout.
     */
    public void reset() {
        state = State.REQUEST_DONE;
        asyncState = AsyncState.SYNC;
        upgradeState = UpgradeState.NONE;

        this.keepAlive = true;
        this.requestHeader = null;
        this.httpRequest = null;
        this.eof = false;
        this.send100Continue = false;

        int readTimeout = connectionDescriptor.getReadTimeout();
        int postdataReadTimeout = connectionDescriptor.getPostdataReadTimeout();
        if (readTimeout != postdataReadTimeout) {
            try {
                setSoTimeout(readTimeout);
            } catch (SocketException e) {
                // ignore
            }
        }
    }

    /**
     * Hook for handing a still-usable connection back for its next request. It is empty here, so
     * in this class a kept-alive socket is just left open.
     */
    protected void returnToContainer() {
        // Override if required
    }

    enum State {
        /**
         * 요청 처리가 끝났거나 아직 시작되지 않은 상태
         */
        REQUEST_DONE,
        /**
         * servlet container에 RequestHeader가 전달되고
         * application이 발생한 요청을 처리하는 과정
         */
        REQUEST_READ_DONE,
        /**
         * Server Push 요청을 의미한다.
         * 클라이언트의 Request에 대한 추가적인 Resource 전송을 의미한다.
         */
        SERVER_PUSH_REQUEST,
        /**
         * Server Push에 대한 요청처리가 완료된 상태
         */
        SERVER_PUSH_REQUEST_DONE;
    }

    /**
     * Volatile, so a change made on one thread is seen by other threads without locking.
     */
    protected volatile State state = State.REQUEST_DONE;

    /**
     * 요청 처리가 끝난 상태인지 확인한다.
     */
    public boolean isRequestDone() {
        return state == State.REQUEST_DONE;
    }

    /**
     * servlet container에 RequestHeader가 전달되는 시점
     */
    public void requestReadDone() {
        if (logger.isLoggable(JeusMessage_WebContainer1._2600_LEVEL))
            logger.log(JeusMessage_WebContainer1._2600_LEVEL, JeusMessage_WebContainer1._2600, requestHeader, this);

        // Headers are now parsed, and from here requestDone treats the connection as eligible for
        // keep-alive.
        state = State.REQUEST_READ_DONE;

        int readTimeout = connectionDescriptor.getReadTimeout();
        int postdataReadTimeout = connectionDescriptor.getPostdataReadTimeout();
        // Example: readTimeout 30000 and postdataReadTimeout 5000 give a 30 s wait for headers,
        // while body reads time out after 5 s. Equal values skip the setSoTimeout calls here and
        // in reset.
        if (readTimeout != postdataReadTimeout) {
            try {
                setSoTimeout(postdataReadTimeout);
            } catch (SocketException e) {
                // ignore
            }
        }
    }

    public boolean isRequestReadDone() {
        return state == State.REQUEST_READ_DONE;
    }

    /**
     * 한 요청이 끝남
     */
    public void requestDone() {
        if (logger.isLoggable(JeusMessage_WebContainer1._2601_LEVEL))
            logger.log(JeusMessage_WebContainer1._2601_LEVEL, JeusMessage_WebContainer1._2601, requestHeader);

        //in case of upgrade(ex. WebSocket),
        // request header is needed to check "Upgrade" values.
        if (isUpgraded()) {
            // An upgraded connection is handed back without reset, so its header and upgrade state
            // stay available to the upgrade handler.
            returnToContainer();
        } else {
            // Keep-alive is honoured only once headers were fully read. This check runs before
            // reset, which would set the state to REQUEST_DONE. Any other state, such as a server
            // push or unfinished header parsing, takes the close branch.
            if(isRequestReadDone() && isKeepAlive()){
                reset();
                returnToContainer();
            } else {
                reset();
                IOUtil.closeSilently(this);
            }
        }
    }

    /**
     * Servlet3.0 Async 관리를 담당한다.
     */
    enum AsyncState {
        /**
         * 기본값인 동기 상태를 의미한다.
         */
        SYNC,
        /**
         * startAsync()를 수행한 상태
         */
        ASYNC_STARTED,
        /**
         * asyncContext.dispatch() 수행 상태
         */
        ASYNC_DISPATCHED,
        /**
         * asyncContext.complete() 수행 상태
         */
        ASYNC_COMPLETED
    }

    /**
     * Each setter below overwrites this value without checking the current one, so the order SYNC,
     * ASYNC_STARTED, ASYNC_DISPATCHED, ASYNC_COMPLETED is kept only by the callers.
     */
    protected volatile AsyncState asyncState = AsyncState.SYNC;

    public void sync() {
        asyncState = AsyncState.SYNC;
    }

    public boolean isSync() {
        return asyncState == AsyncState.SYNC;
    }

    public void asyncStarted() {
        asyncState = AsyncState.ASYNC_STARTED;
    }

    public boolean isAsyncStarted() {
        return asyncState == AsyncState.ASYNC_STARTED;
    }

    public void asyncDispatched() {
        asyncState = AsyncState.ASYNC_DISPATCHED;
    }

    public boolean isAsyncDispatched() {
        return asyncState == AsyncState.ASYNC_DISPATCHED;
    }

    public void asyncCompleted() {
        asyncState = AsyncState.ASYNC_COMPLETED;
    }

    public boolean isAsyncCompleted() {
        return asyncState == AsyncState.ASYNC_COMPLETED;
    }

    enum UpgradeState {
        NONE,
        /**
         * upgrade 를 요청한 상태
         */
        UPGRADE_REQUESTED,
        /**
         * 실제 upgrade 처리가 시작한 상태
         */
        UPGRADING,
        /**
         * Upgrade 완료 상태
         */
        UPGRADED

    }

    // upgrade 전에는 NONE
    protected volatile UpgradeState upgradeState = UpgradeState.NONE;

    public void upgradeRequested() {
        upgradeState = UpgradeState.UPGRADE_REQUESTED;
    }

    public boolean isUpgradeRequested() {
        return upgradeState == UpgradeState.UPGRADE_REQUESTED;
    }

    public void upgrading() {
        upgradeState = UpgradeState.UPGRADING;
        // Clears the end-of-body flag, so reads in the upgraded protocol after the HTTP body are
        // not treated as finished.
        eof = false;
    }

    public boolean isUpgrading() {
        return upgradeState == UpgradeState.UPGRADING;
    }

    public void upgraded() {
        upgradeState = UpgradeState.UPGRADED;
    }

    public boolean isUpgraded() {
        return upgradeState == UpgradeState.UPGRADED;
    }

    public void setSend100Continue() {
        this.send100Continue = true;
    }

    public boolean isSend100Continue() {
        return this.send100Continue;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public Executor getExecutor() {
        return this.executor;
    }

    @Override
    public SSLSession getSSLSession() {
        if( !isSecure() ) {
            // Plain sockets have no session, so callers get null.
            return null;
        }

        SSLSocket sslSocket = (SSLSocket) socket;
        return sslSocket.getSession();
    }

    @Override
    public void rehandshake() throws IOException {
        if( !isSecure() ) {
            return;
        }

        SSLSocket sslSocket = (SSLSocket) socket;
        SSLSession session = getSSLSession();
        // Invalidating the current session stops startHandshake from resuming it, so a full new
        // handshake runs.
        session.invalidate();
        // client 인증을 원하도록 설정되어 있지 않으면 client 인증을 요구한다.
        if( !sslSocket.getWantClientAuth() ) {
            // This requirement stays on after the method returns.
            sslSocket.setNeedClientAuth(true);
        }

        // The listener releases the latch when the new handshake completes, which may happen on
        // another thread. The finally block removes it again.
        final CountDownLatch latch = new CountDownLatch(1);
        final HandshakeCompletedListener listener = new HandshakeCompletedListener() {
            @Override
            public void handshakeCompleted(HandshakeCompletedEvent event) {
                latch.countDown();
            }
        };
        sslSocket.addHandshakeCompletedListener(listener);

        int timeout = getSoTimeout();
        // Uses a short 100 ms timeout while the handshake runs. The original value is restored
        // after the wait and again in finally, so it comes back even when an exception leaves
        // early.
        setSoTimeout(100);
        try {
            sslSocket.startHandshake();

            int read = getInputStream().read(new byte[0]);
            if( read > 0 ) {
                if (logger.isLoggable(JeusMessage_WebContainer0._1104_LEVEL)) {
                    logger.log(JeusMessage_WebContainer0._1104_LEVEL, JeusMessage_WebContainer0._1104);
                }
                throw new SSLException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1106));
            }

            boolean result = false;
            try {
                // Waits at most 30 seconds for the completion event. An interrupt is swallowed and
                // leaves result false, which is then reported as a SocketException.
                result = latch.await(30000L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // ignore
            }
            setSoTimeout(timeout);

            if( !result ) {
                throw new SocketException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1102));
            }
        } finally {
            setSoTimeout(timeout);
            sslSocket.removeHandshakeCompletedListener(listener);
        }
    }
}
