/*
 * Runs one HTTP request on a worker thread from start to finish. run() builds the socket, output
 * stream, request and response through the abstract factory methods. It then reads the request,
 * checks the client address and the form body size, sets the protocol version, and passes the
 * request and response to the first element of the container pipeline. Any throwable is turned
 * into an HTTP error status by handleThrowable and sendError. A finally block either hands the
 * request to asynchronous processing and tears down its CDI contexts, or finishes the response,
 * writes the access log, updates statistics and drops keep-alive on failure; it then clears the
 * transaction, resource-leak, work-area and security state left on the thread.
 * requestProcessorState records how far the current request got.
 */
package jeus.servlet.engine;

import static jeus.servlet.logger.message.JeusMessage_WebContainer2.*;
import static jeus.servlet.logger.message.JeusMessage_WebContainer4.*;
import static jeus.util.message.JeusMessageBundles.getMessage;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;

import javax.enterprise.inject.spi.BeanManager;
import javax.net.ssl.SSLSocket;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.Transaction;

import jeus.cdi.context.ContextUtil;
import jeus.cdi.context.http.HttpConversationContextActivator;
import jeus.cdi.context.http.HttpRequestContextActivator;
import jeus.cdi.context.http.HttpSessionContextActivator;
import jeus.security.base.SecurityCommonService;
import jeus.security.container.web.ServletSecurity;
import jeus.server.ResourceLeakManager;
import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connection.SSLSupport;
import jeus.servlet.deployment.descriptor.ContextDescriptor;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.io.WebServerOutputStream;
import jeus.servlet.engine.mapper.MapperResult;
import jeus.servlet.exception.HttpErrorCode;
import jeus.servlet.exception.HttpRuntimeException;
import jeus.servlet.exception.HttpServletException;
import jeus.servlet.exception.NotAllowedAddressException;
import jeus.servlet.exception.RequestBodyTooLargeException;
import jeus.servlet.loader.ClassLoaderManager;
import jeus.servlet.logger.AccessLogger;
import jeus.servlet.property.ContainerProperties;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.transaction.ThreadContexts;
import jeus.transaction.TxHelper;
import jeus.util.logging.JeusLogger;
import jeus.workarea.WorkAreaServiceHelper;

public abstract class RequestProcessor implements GeneralRequestProcessor {
    protected static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.threadpool");
    protected static final JeusLogger requestLogger = ServletLoggers.getLogger("jeus.servlet.engine.request");
    /**
     * Each thread gets its own 4096-byte array, created on its first get(). Later gets on that
     * thread return the same array, so whatever one use leaves in it is what the next use on that
     * thread sees.
     */
    public static final ThreadLocal<byte[]> reusedByteArray = new ThreadLocal<byte[]>() {
        @Override
        protected byte[] initialValue() {
            return new byte[4096];
        }
    };

    protected final WebContainerManager webContainerManager;

    protected final ConnectionDescriptor connectionDescriptor;

    /**
     * Copied once from the container properties when the processor is built. A later change to
     * COLLECT_STATISTICS does not affect a processor that already exists.
     */
    private final boolean collectStatistics;

    // Instance Variables
    protected ServletSocket socket;
    protected HttpServletRequestImpl request;
    protected HttpServletResponseImpl response;

    /**
     * Volatile so that another thread calling isRunning sees the latest value. It starts true and
     * nothing in this class changes it.
     */
    volatile boolean running = true;

    /**
     * Volatile for the same reason; isReconnecting reports it.
     */
    volatile boolean reconnecting;

    private AccessControl accessControl;

    /**
     * Reset to false at the start of every run() and passed to cleanupRequest, where it decides
     * between the successful and the unsuccessful request statistics.
     */
    protected boolean executionCompleted;

    protected WebThreadStatistic webThreadStatistic;

    protected WebThread thread;

    protected String threadId;

    private SSLSupport sslSupport;

    /**
     * The numeric stateValue, not the declaration order, is what ordering checks compare. The gap
     * between 3 and 100 separates the preparation states from SERVICE and CLEANUP.
     */
    public enum RequestProcessorState {
        IDLE(0),
        READ(1),
        PREPARE(2),
        EXECUTION_WRAPPER_FOUND(3),
        SERVICE(100),
        CLEANUP(101);

        private final int stateValue;

        RequestProcessorState(int stateValue) {
            this.stateValue = stateValue;
        }

        static boolean isPrepareState(RequestProcessorState state) {
            // True only for values in [2, 100), which means PREPARE and EXECUTION_WRAPPER_FOUND.
            // For example, SERVICE gives 100 < 100, so it is false, and READ gives 1 >= 2, so it
            // is false.
            return state.stateValue >= PREPARE.stateValue && state.stateValue < SERVICE.stateValue;
        }

        boolean isPreviousThan(RequestProcessorState otherState) {
            // Strict comparison on stateValue. READ.isPreviousThan(SERVICE) is 1 < 100, so true;
            // any state compared with itself gives false.
            return this.stateValue < otherState.stateValue;
        }
    }

    /**
     * run() sets READ, PREPARE, CLEANUP and finally IDLE. Other states, such as SERVICE, arrive
     * through setRequestProcessorState, and sendError reads this field to choose between 404 and
     * 500.
     */
    protected RequestProcessorState requestProcessorState = RequestProcessorState.IDLE;

    protected RequestProcessor(WebContainerManager webContainerManager, ConnectionDescriptor connectionDescriptor) {
        this.webContainerManager = webContainerManager;
        // The allowed-server list and enable flag are fixed when the processor is built.
        // checkAccessControl applies them to every request this processor handles.
        this.accessControl =
                new AccessControl(connectionDescriptor.isAccessControlEnabled(), connectionDescriptor.getAllowedServers());
        this.connectionDescriptor = connectionDescriptor;
        ContainerProperties containerProperties = webContainerManager.getContainerProperties();
        this.collectStatistics = containerProperties.COLLECT_STATISTICS.value;
    }

    //
    // Public Methods
    //

    // Runnable Methods
    @Override
    public void run() {
        /*
         * Prepare Processing
         *
         * Objects used in final request processing are stored to local
         * variables.
         *
         */

        executionCompleted = false;
        // Binds the thread, its id and its statistic only on the first run of this processor;
        // later runs keep the same binding.
        setThreadInformation();

        try {
            // Creates the socket and the request and response objects. They must exist before
            // setCurrentRequest and before the read below.
            this.prepareProcessing();

            thread.setCurrentRequest(this.request);

            this.webThreadStatistic.initializeProcessingTime();
        } catch (Throwable t) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, _3320, threadId, t.toString(), t);
            } else if (logger.isLoggable(_3320_LEVEL)) {
                logger.log(_3320_LEVEL, _3320, threadId, t.toString());
            }
            terminate();
            return;
        }
        // Later code, including the finally block, uses these local copies of the objects prepared
        // above.
        final HttpServletRequestImpl request = this.request;
        final HttpServletResponseImpl response = this.response;
        final WebThreadStatistic webThreadStatistic = this.webThreadStatistic;

        try {
            try {
                /*
                 * Request Reading
                 *
                 * During this step partial/malformed request handling is
                 * controlled. More request handling logics will be controlled in
                 * prepareRequest().
                 *
                 */

                requestProcessorState = RequestProcessorState.READ;

                Throwable readThrowable;
                try {
                    int readTimeout = connectionDescriptor.getReadTimeout();
                    // The read waits at most the configured read timeout. The returned request
                    // type decides below whether processing goes on.
                    int requestType = request.readRequest(readTimeout);

                    /*
                     * Quick return if can not be proceed more(requestType < 0)
                     */
                    if (checkIfRequestTypeNeedsToStop(requestType)) {
                        // Even when the request stops early, a start time is recorded so the
                        // statistics computed during cleanup have a base. The return still passes
                        // through the outer finally, so cleanup and cleanupThread run.
                        setStartTimeToRequest(request, webThreadStatistic);
                        return;
                    }
                } catch (Throwable t) {
                    // The failure is logged with a stack trace only at FINE; an EOFException
                    // usually means the peer closed the connection. The rethrow sends it to the
                    // outer catch, and handleThrowable decides whether an error response can still
                    // be written.
                    readThrowable = t;
                    String cause = t.toString();


                    if (readThrowable instanceof EOFException) {
                        /* Happen when browser is off */
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, _3322, threadId, socket, cause, readThrowable);
                        }
                    } else if (readThrowable instanceof RuntimeException) {
                        logger.log(Level.FINE, _3322, threadId, socket, cause, readThrowable);
                    } else {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, _3322, threadId, socket, cause, readThrowable);
                        } else if (logger.isLoggable(_3322_LEVEL)) {
                            logger.log(_3322_LEVEL, _3322, threadId, socket, cause);
                        }
                    }
                    throw t;
                }
                // Marks the request as fully read. handleThrowable and cleanupRequest both check
                // isRequestReadDone to decide whether to write an error page and finish the
                // response.
                socket.requestReadDone();

                // Thread.interrupted() also clears the interrupt flag, so an interrupt left over
                // from earlier work does not reach servlet code. It is only logged.
                if (Thread.interrupted()) {
                    if (logger.isLoggable(_3329_LEVEL)) {
                        logger.log(_3329_LEVEL, _3329, threadId);
                    }
                }

                setStartTimeToRequest(request, webThreadStatistic);

                // Shared request processing runs before any PREPARE step, so the access and length
                // checks below see a processed request.
                request.processCommonRequest();

                /*
                 * Request Preparation
                 *
                 * checkAccessControl() : check if remote ip is allowed or not
                 * prepareRequest() : request related setting
                 *
                 */

                requestProcessorState = RequestProcessorState.PREPARE;

                // The address check runs first, so a client that is not allowed is rejected before
                // its body length or protocol is examined. A NotAllowedAddressException goes to
                // handleThrowable like any other failure.
                checkAccessControl(socket);
                checkPostFormBodyLength();
                prepareRequest();
                // The processor is attached to the request only while the pipeline runs. The first
                // step of the finally block detaches it again, whatever the outcome.
                request.setRequestProcessor(this);


                /*
                 * Pipe Line
                 *
                 * Delegated to the pipeline that connects to the web contexts and the servlets.
                 */
                WebContainer.getInstance().getPipeline().getFirst().invoke(request, response);
            } catch (Throwable t) {
                // Every throwable, including Errors, stops here and is turned into a response
                // where possible. Nothing propagates out of run() from this stage.
                handleThrowable(t);
            }
        } finally {
            request.setRequestProcessor(null);

            requestProcessorState = RequestProcessorState.CLEANUP;

            // If asynchronous processing started, the response is not finished and
            // socket.requestDone() is not called on this path. The thread statistic and the
            // context (when it exists) each count one more asynchronous request, and the CDI
            // contexts are torn down.
            if (request.checkAsyncContext()) {
                if (logger.isLoggable(_3851_LEVEL)) {
                    logger.log(_3851_LEVEL, _3851, threadId, request);
                }

                // still start async event

                webThreadStatistic.updateAsynchronousProcessingCount();
                Context context = request.getContext();
                if (context != null) {
                    context.updateAsynchronousProcessingCount();
                }

                // The same thread-local clear is done before a protocol upgrade in cleanupRequest.
                WebServerOutputStream.REUSABLE_RESPONSE_OBJECTS_THREAD_LOCAL.set(null);
                cleanupForAsynchronousProcessing();
            } else {
                // Request Clean-up
                beforeCleanupRequest();
                RequestCleanupResult cleanupStatus = cleanupRequest();
                Throwable cleanupError = cleanupStatus.getError();
                // Only the two failure outcomes need action here. OKAY and
                // OKAY_BUT_DO_NOT_HANDLE_CONNECTION fall through to requestDone().
                switch (cleanupStatus.getValue()) {
                    case IO_EXCEPTION:
                        if (logger.isLoggable(_4009_LEVEL)) {
                            // The log level is chosen by cause. A closed socket or a
                            // SocketException logs only the message under 4014. A plain
                            // HttpRequestProcessor with FINE disabled logs only the message under
                            // 4011. Anything else logs the full stack under 4009.
                            if (socket.isClosed() || cleanupError instanceof SocketException) {
                                logger.log(_4014_LEVEL, _4014, threadId, socket, cleanupError.toString());
                            } else if (this instanceof HttpRequestProcessor && !logger.isLoggable(Level.FINE)) {
                                logger.log(_4011_LEVEL, _4011, threadId, socket, cleanupError.toString());
                            } else {
                                logger.log(_4009_LEVEL, _4009, threadId, socket, cleanupError);
                            }
                        }

                        // After a write failure the connection must not be reused for another
                        // request.
                        socket.keepAlive(false);
                        break;
                    case SYSTEM_ERROR:
                        if (logger.isLoggable(_4010_LEVEL)) {
                            logger.log(_4010_LEVEL, _4010, threadId, socket, cleanupError);
                        }

                        socket.keepAlive(false);
                        break;
                    default:
                }
                // Called on the synchronous path whatever the cleanup outcome, after keep-alive
                // has been settled.
                socket.requestDone();
            }

            // Thread Clean-up
            cleanupThread();
            requestProcessorState = RequestProcessorState.IDLE;
        }
    }

    private void setStartTimeToRequest(HttpServletRequestImpl request, WebThreadStatistic webThreadStatistic) {
        /*
         * set start time to current time stamp to take into account time which is spent in request reading.
         */
        long startTime = System.currentTimeMillis();
        // One timestamp is used for both the thread statistic and the request, so the two
        // durations start at the same instant.
        webThreadStatistic.setStartTime(startTime);
        request.setStartTime(startTime);
    }

    protected void setThreadInformation() {
        Thread thisThread = Thread.currentThread();
        if (this.thread == null) {
            if (thisThread instanceof WebThread) {
                WebThread thread = (WebThread) thisThread;
                this.threadId = thread.getWebThreadName();
                this.webThreadStatistic = thread.getStatistic();
                this.thread = thread;
            } else {
                // A thread that is not a WebThread, such as a caller's own thread, gets a
                // WebThread object wrapping this processor. That object supplies only the id and
                // the statistic; the current thread's name with a suffix becomes its name.
                WebThread thread = new WebThread(this, thisThread.getName() + "-for-NodeJavaService", false);
                this.threadId = thread.getWebThreadName();
                this.webThreadStatistic = thread.getStatistic();
                this.thread = thread;
            }
        }
    }

    /**
     * Subclass hook called last in prepareProcessing, once the socket, stream, request and
     * response are all linked.
     */
    protected void internalPrepareProcessing() throws IOException{

    }

    public void prepareProcessing() throws IOException{
        // The order matters. The stream needs the socket, the request is built from the socket's
        // header, and the stream can take the request and response only after both exist. An
        // IOException here goes to run(), which terminates the processor.
        this.socket = createSocket();

        WebServerOutputStream outputStream = createOutputStream(this.socket, connectionDescriptor.getOutputBufferSize());
        outputStream.setRequestProcessor(this);


        request = createRequest(socket.getRequestHeader());
        request.setSocket(socket);

        response = createResponse(outputStream);
        response.setSocket(socket);

        request.setResponse(response);
        response.setRequest(request);

        outputStream.setRequestAndResponse(request, response);

        internalPrepareProcessing();
    }

    /**
     * Subclasses supply the socket, request, response and stream types that prepareProcessing
     * wires together.
     */
    protected abstract ServletSocket createSocket() throws IOException;

    public abstract HttpServletRequestImpl createRequest(RequestHeader header);

    protected abstract HttpServletResponseImpl createResponse(WebServerOutputStream outputStream);

    public abstract WebServerOutputStream createOutputStream(ServletSocket socket, int outputBufferSize) throws IOException;

    protected boolean checkIfRequestTypeNeedsToStop(int requestType) {
        // With the default rule a request type of -1 stops processing and 0 continues. Subclasses
        // may stop on other values.
        return requestType < 0;
    }

    protected void prepareRequest() throws HttpServletException {
        String protocol;
        HttpServletRequestImpl request = this.request;

        // If getProtocol throws, the request is treated the same as one with no protocol at all.
        try {
            protocol = request.getProtocol();
        } catch (Exception e) {
            protocol = null;
        }

        // Exact, case-sensitive comparison against each version's string. A null protocol maps to
        // HTTP09, an empty one to EMPTY, and any string that matches no constant to UNKNOWN.
        if (protocol == null) {
            request.setProtocolVersion(ProtocolVersion.HTTP09);
        } else if (protocol.equals(ProtocolVersion.HTTP20.getString())) {
            request.setProtocolVersion(ProtocolVersion.HTTP20);
        } else if (protocol.equals(ProtocolVersion.HTTP11.getString())) {
            request.setProtocolVersion(ProtocolVersion.HTTP11);
        } else if (protocol.equals(ProtocolVersion.HTTP10.getString())) {
            request.setProtocolVersion(ProtocolVersion.HTTP10);
        } else if (protocol.equals(ProtocolVersion.HTTP09.getString())) {
            request.setProtocolVersion(ProtocolVersion.HTTP09);
        } else if (protocol.isEmpty()) {
            request.setProtocolVersion(ProtocolVersion.EMPTY);
        } else {
            request.setProtocolVersion(ProtocolVersion.UNKNOWN);
        }
    }

    private void checkPostFormBodyLength() throws RequestBodyTooLargeException {
        final String method = request.getMethod();
        // The check applies only to POST, matched case-insensitively, whose content type starts
        // with the url-encoded form type; that prefix match is case-sensitive.
        if (method != null && "POST".equalsIgnoreCase(method)) {
            final String contentType = request.getContentType();
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                final long length = request.getContentLengthLong();
                // Rejects lengths above 2147483647. For example, a declared length of 3000000000
                // throws, while -1 (an unknown length in the servlet API) passes.
                if (length > Integer.MAX_VALUE) {
                    throw new RequestBodyTooLargeException(getMessage(_3328));
                }
            }
        }
    }

    public ExecutionWrapper findExecutionWrapper(HttpServletRequestImpl request) throws FileNotFoundException, UnavailableException {
        Context context = request.getContext();
        // A request that maps to no web context is reported as FileNotFoundException. sendError
        // then answers 404, or 500 if the state is SERVICE.
        if (context == null) {
            throw new FileNotFoundException(request.getRequestURI());
        }

        ContextDescriptor contextDescriptor = context.getContextDescriptor();
        // The context class loader is reloaded here, once per request, only when both auto-reload
        // and check-on-demand are enabled.
        if (contextDescriptor.isAutoReload() && contextDescriptor.isCheckOnDemand()) {
            ClassLoaderManager.reloadContextLoader(context.getContextLoader(), true);
        }

        // The servlet is looked up by the lookup path. A hit sets the execution wrapper, servlet
        // path and path info on the request together, so they always come from the same mapping.
        MapperResult<ExecutionWrapper> result = context.getServletByPath(request.getLookupPath());

        if (result == null) {
            throw new FileNotFoundException(getMessage(_3129, new Object[]{request.getRequestURI()}));
        }

        request.setExecutionWrapper(result.wrapper());
        request.setServletPath(result.servletPath());
        request.setPathInfo(result.pathInfo());
        return result.wrapper();
    }

    public void sendRedirectWithSlash() throws IOException {
        String requestPath, remainPath = "";
        requestPath = request.getRequestURI();

        // Path parameters after the first ';' stay after the added slash. For example,
        // "/app;jsessionid=X" with query "a=1" becomes "/app/;jsessionid=X?a=1".
        int index = requestPath.indexOf(';');
        if (index > -1) {
            remainPath = requestPath.substring(index);
            requestPath = requestPath.substring(0, index);
        }

        requestPath += "/";
        requestPath += remainPath;
        String query = request.getQueryString();
        // A null or empty query adds nothing, so no trailing "?" is produced.
        if (query != null && !query.equals("")) {
            requestPath += "?" + query;
        }

        WebProperties webProperties = PropertyUtil.getContainerProperties();
        // Sends a 301 when the container property is on, otherwise a 307.
        if (webProperties.SET_SENDREDIRECT_STATUS_CODE_301.value) {
            response.sendRedirectInternal(requestPath, HttpServletResponse.SC_MOVED_PERMANENTLY);
        } else {
            response.sendRedirectInternal(requestPath, HttpServletResponse.SC_TEMPORARY_REDIRECT);
        }
    }

    public final void prepareDataSourceConnections() {
        // Sends a message to the resource leak detection service (allocation process).
        ResourceLeakManager.preInvoke(true);
    }

    public final void handleThrowable(Throwable t) {
        // The subclass hook gets the first chance. If it returns true, nothing else happens here.
        if (handleThrowableByProtocol(t)) {
            // do nothing.
        } else if (socket.isRequestReadDone()) {
            if (t instanceof SocketException) {
                if (logger.isLoggable(_3336_LEVEL)) {
                    logger.log(_3336_LEVEL, _3336, threadId, socket, t);
                } else {
                    logger.log(_3337_LEVEL, _3337, threadId, socket, t.toString());
                }
            } else if (logger.isLoggable(_3323_LEVEL)) {
                logger.log(_3323_LEVEL, _3323, threadId, t);
            }
            sendError(t);
        } else if ((t instanceof HttpServletException) || (t instanceof EOFException) || (t instanceof HttpRuntimeException)) {
            sendError(t);
        }
    }

    protected boolean handleThrowableByProtocol(Throwable t) {
        // Default: no protocol-specific handling, so handleThrowable always applies its generic
        // rules.
        return false;
    }

    protected void cleanupForAsynchronousProcessing() {
        // Subclasses that override this should still tear down the CDI contexts, since this
        // default is what does it.
        cleanupContextForAsynchronousProcessing();
    }

    protected void beforeCleanupRequest() {

    }

    protected void afterCleanupRequest() {

    }

    @Override
    public boolean isRunning() {
        return running;
    }

    protected void sendError(Throwable t) {
        // All three messages are built up front, before the type of t is known.
        final String msg404 = getMessage(_3129, new Object[]{request.getRequestURI()});
        final String msg500 = getMessage(_3985);
        final String msg503 = getMessage(_3986);
        try {
            // A missing resource during SERVICE is treated as a server error (500), because the
            // existing comment ties it to RequestDispatcher.forward. Before SERVICE it is a 404.
            if (t instanceof FileNotFoundException) {
                // RequestDispatcher.forward
                if (requestProcessorState == RequestProcessorState.SERVICE) {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg500, t);
                } else {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND, msg404, t);
                }
            } else if (t instanceof HttpErrorCode) {
                final HttpErrorCode httpErrorCode = (HttpErrorCode) t;
                response.sendError(httpErrorCode.getErrorCode(), t.getMessage(), t);
            } else if (t instanceof EOFException) {
                Socket socket = request.getSocket();
                // A 400 is attempted only while the socket is still connected.
                if (socket.isConnected()) {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST, t.getMessage(), t);
                }
            } else if (t instanceof UnavailableException) {
                UnavailableException unavailableException = (UnavailableException) t;

                if (unavailableException.isPermanent()) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND, msg404, t);
                } else {
                    // A temporary outage adds Retry-After only for a positive delay. For example,
                    // 30 seconds gives "Retry-After: 30", while 0 or a negative value adds no
                    // header; the status is 503 either way.
                    int unavailableSeconds = unavailableException.getUnavailableSeconds();
                    if (unavailableSeconds > 0) {
                        response.setHeader("Retry-After", String.valueOf(unavailableSeconds));
                    }
                    response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, msg503, t);
                }
            } else if (t instanceof ServletException) {
                ServletException e = (ServletException) t;

                // The root cause decides the status. FileNotFoundException gives 404, an
                // HttpErrorCode gives its own code, and anything else gives 500.
                Throwable rc = e.getRootCause();
                if (rc instanceof FileNotFoundException) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND, msg404, e);
                } else if (rc instanceof HttpErrorCode) {
                    final HttpErrorCode httpErrorCode = (HttpErrorCode) rc;
                    response.sendError(httpErrorCode.getErrorCode(), rc.getMessage(), e);
                } else {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg500, e);
                }
            } else {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg500, t);
            }
        } catch (Throwable e) {
            // A failure while writing the error is only logged, never thrown. RuntimeExceptions
            // and Errors are raised to WARNING when the 3830 level is disabled.
            if (logger.isLoggable(_3830_LEVEL)) {
                logger.log(_3830_LEVEL, _3830, Thread.currentThread().getName(), e);
            } else if (logger.isLoggable(Level.WARNING) && (e instanceof RuntimeException || e instanceof Error)) {
                logger.log(Level.WARNING, _3830, Thread.currentThread().getName(), e);
            } else if (logger.isLoggable(_3829_LEVEL)) {
                logger.log(_3829_LEVEL, _3829, Thread.currentThread().getName(), e.toString());
            }
        }
    }

    protected void setSSLAttribute() {
        // Without SSL support, set by setSSLSupport, no SSL attributes are added.
        if (sslSupport == null) {
            return;
        }

        // Each standard servlet SSL attribute is set only for a non-null value. The certificate
        // chain is fetched only when client authentication is configured. A throwable stops the
        // remaining attributes and is only logged.
        try {
            Object sslO = sslSupport.getCipherSuite();
            if (sslO != null) {
                request.setAttribute("javax.servlet.request.cipher_suite", sslO);
            }

            if (connectionDescriptor.isClientAuth()) {
                sslO = sslSupport.getPeerCertificateChain(false);
                if (sslO != null) {
                    request.setAttribute("javax.servlet.request.X509Certificate", sslO);
                }
            }

            sslO = sslSupport.getKeySize();
            if (sslO != null) {
                request.setAttribute("javax.servlet.request.key_size", sslO);
            }

            sslO = sslSupport.getSessionId();
            if (sslO != null) {
                request.setAttribute("javax.servlet.request.ssl_session", sslO);
            }
        } catch (Throwable th) {
            if (logger.isLoggable(_3827_LEVEL)) {
                logger.log(_3827_LEVEL, _3827, socket, th);
            }
        }
    }

    protected void setSSLSupport(Socket socket, HttpServletRequestImpl request) {
        SSLSupport sslSupport;
        // A secure ServletSocket is unwrapped to its underlying SSLSocket, and a raw SSLSocket is
        // used as it is. Any other socket sets null, which also clears support left from an
        // earlier request.
        if (socket instanceof ServletSocket && ((ServletSocket) socket).isSecure()) {
            SSLSocket sslSocket = (SSLSocket) ((ServletSocket) socket).getSocket();
            sslSupport = new SSLSupport(sslSocket);
        } else if (socket instanceof SSLSocket) {
            sslSupport = new SSLSupport((SSLSocket) socket);
        } else {
            sslSupport = null;
        }

        // Stored both here, for setSSLAttribute, and on the request.
        this.sslSupport = sslSupport;
        request.setSslSupport(sslSupport);
    }

    // Access Control
    protected void checkAccessControl(Socket soc) throws NotAllowedAddressException {
        // Uses the AccessControl built in the constructor. A rejected address surfaces as
        // NotAllowedAddressException in the catch of run().
        accessControl.check(soc.getInetAddress());
    }

    //
    // Thread Clean-up
    //

    private static void doTransactionRollback() {
        // Rolls back any transaction still associated with this thread after the request. Failures
        // are logged, and initNextTimeout runs in every case.
        try {
            final Transaction tx = TxHelper.getTransactionManager().getTransaction();
            if (tx != null) {
                if (logger.isLoggable(_3961_LEVEL)) {
                    logger.log(_3961_LEVEL, _3961, Thread.currentThread().getName());
                }
                tx.rollback();
            }
        } catch (Throwable th) {
            if (logger.isLoggable(_3960_LEVEL)) {
                logger.log(_3960_LEVEL, _3960, Thread.currentThread().getName(), th);
            }
        } finally {
            ThreadContexts.initNextTimeout();
        }
    }

    /**
     * The order is transaction rollback, leak-tracking release, work-area clear, then security. It
     * is static so that cleanup can run without a processor instance.
     */
    public static void cleanupThread() {
        // transaction cleanup
        doTransactionRollback();

        // Sends a message to the resource leak detection service (releasing process).
        ResourceLeakManager.postInvoke();

        // work area service related clean-up
        WorkAreaServiceHelper.clearUserWorkArea();

        // clear the security stuff left on this thread
        try {
            // The two security clears are guarded separately, so a failure in the first does not
            // skip the second.
            SecurityCommonService.clearSubjectStack();
        } catch (Throwable t) {
            if(logger.isLoggable(_4016_LEVEL)) {
                logger.log(_4016_LEVEL, _4016, Thread.currentThread().getName(), t);
            }
        }

        try {
            ServletSecurity.clearServletSecurityContext();
        } catch(Throwable t) {
            if(logger.isLoggable(_4017_LEVEL)) {
                logger.log(_4017_LEVEL, _4017, Thread.currentThread().getName(), t);
            }
        }
    }

    protected final RequestCleanupResult cleanupRequest() {
        // The socket's read-done flag becomes requestPrepared, so a request that was never fully
        // read gets no finish() unless an error was already sent.
        return cleanupRequest(webThreadStatistic, request, response, socket.isRequestReadDone(), socket.isKeepAlive(), executionCompleted, collectStatistics);
    }

    public static RequestCleanupResult cleanupRequest(WebThreadStatistic threadStatistic, HttpServletRequestImpl request,
            HttpServletResponseImpl response, boolean requestPrepared, boolean keepAlive,
            boolean executionCompleted, boolean collectStatistics) {
        RequestCleanupResult status = RequestCleanupResult.OKAY;

        // Listeners are told about the destroyed request before anything else. A postProcess
        // failure is only logged and does not change the result.
        Context context = request.getContext();
        if (context != null) {
            context.requestDestroyed(request);
        }

        try {
            request.postProcess();
        } catch (Throwable t) {
            if (logger.isLoggable(_4008_LEVEL)) {
                logger.log(_4008_LEVEL, _4008, threadStatistic.getThreadName(), t);
            }
        }

        boolean isProcessingTimeCalculated = false;

        final ServletSocket socket = request.getSocket();
        final ExecutionWrapper executionWrapper = request.getExecutionWrapper();
        // The response is finished, and the access log written, only when the request was fully
        // read or an error response was sent.
        if (requestPrepared || response.errorSent()) {
            final AccessLogger accessLogger = request.getAccessLogger();

            try {
                socket.beforeFinish();

                boolean finished = response.finish();
                if (!finished) {
                    // finish() returning false still counts as success, but tells run() not to
                    // manage the connection further.
                    status = RequestCleanupResult.OKAY_BUT_DO_NOT_HANDLE_CONNECTION;
                }

                long lastCompletionTime, processingTime;
                if (collectStatistics) {
                    lastCompletionTime = threadStatistic.updateProcessingTime();
                    processingTime = threadStatistic.getProcessingTime();
                    isProcessingTimeCalculated = true;
                } else {
                    // With statistics off, the access log receives 0 for both the processing time
                    // and the completion time.
                    processingTime = lastCompletionTime = 0;
                }

                if (accessLogger != null) {
                    if (accessLogger.isLoggable(Level.INFO)) {
                        accessLogger.log(request, response, processingTime, lastCompletionTime);
                    }
                }

                socket.afterFinish();

                request.finish();


                // The thread-local response objects are cleared before the upgrade so the upgraded
                // connection does not share them with later requests on this thread.
                if (socket.isUpgradeRequested()) {
                    // remove the thread local response objects before the upgrade
                    WebServerOutputStream.REUSABLE_RESPONSE_OBJECTS_THREAD_LOCAL.set(null);

                    request.performUpgrade();
                }

                if (logger.isLoggable(_4005_LEVEL)) {
                    logger.log(_4005_LEVEL, _4005, threadStatistic.getThreadName(), response.getResponseInfo());
                }
            } catch (IOException ioe) {
                // On any failure the output stream is cleaned up, and the failure is returned
                // instead of thrown. IO_EXCEPTION and SYSTEM_ERROR tell run() to drop keep-alive.
                response.cleanUpOutputStream(true);
                status = new RequestCleanupResult(RequestCleanupResultValues.IO_EXCEPTION, ioe);
            } catch (Throwable t) {
                response.cleanUpOutputStream(true);
                WebServerOutputStream.REUSABLE_RESPONSE_OBJECTS_THREAD_LOCAL.set(null);
                status = new RequestCleanupResult(RequestCleanupResultValues.SYSTEM_ERROR, t);
            }
        }

        if (context != null) {
            // Called whenever a context exists, even when finishing failed or the request was
            // never read.
            context.decrementAccessCount();
        }

        if (collectStatistics) {
            // Processing time is updated once. If the finish block already did it, the flag skips
            // a second update.
            if (!isProcessingTimeCalculated) {
                threadStatistic.updateProcessingTime();
            }

            boolean isSetSuccessfulThreadStat = false;
            long processingTime = threadStatistic.getProcessingTime();
            if (context != null) {
                // A request counts as successful only with both a context and executionCompleted.
                // Without a context, or when execution did not complete, the thread records it as
                // unsuccessful; the context and wrapper counters change only when a context
                // exists.
                if (executionCompleted) {
                    if (executionWrapper != null) executionWrapper.updateSuccessfulRequestStatistic(processingTime);
                    context.updateSuccessfulRequestStatistic(processingTime);
                    threadStatistic.updateCountersForSuccessfulRequest(processingTime);
                    isSetSuccessfulThreadStat = true;
                } else {
                    if (executionWrapper != null) executionWrapper.updateUnsuccessfulRequestStatistic();
                    context.updateUnsuccessfulRequestStatistic();
                }
            }

            if (!isSetSuccessfulThreadStat) {
                threadStatistic.updateCountersForUnsuccessfulRequest(processingTime);
            }
        }

        request.clearing();

        // The request and response are reset for reuse, with the response told whether the
        // connection stays alive.
        response.clearing(keepAlive);

        return status;
    }

    @Override
    public void threadExitCallback() {
        // nothing to do.
    }

    @Override
    public boolean isRequestSuccessfullyRead() {
        // Before prepareProcessing, or if createSocket failed, there is no socket, so the read is
        // reported as not done.
        if (socket == null)
            return false;

        return socket.isRequestReadDone();
    }

    @Override
    public boolean isReconnecting() {
        return reconnecting;
    }

    private void cleanupContextForAsynchronousProcessing() {
        // Only a CDI application with a mapped context has contexts to tear down. The
        // conversation, session and request contexts are each deactivated and dissociated on their
        // own, so a failure in one does not stop the others.
        if (this.request.getContext() == null) {
            return;
        }

        if (this.request.getContext().getWebModuleDeployer().isCDIApplication() == false) {
            return;
        }

        BeanManager beanManager = request.getContext().getWebModuleDeployer().getCDIBeanManager();

        // conversation context
        if (ContextUtil.isConversationScopeActive(beanManager)) {
            HttpConversationContextActivator httpConversationContextActivator = null;

            try {
                httpConversationContextActivator = new HttpConversationContextActivator(beanManager, this.request);
                httpConversationContextActivator.deactivateContext();
                httpConversationContextActivator.dissociateContext();

            } catch (RuntimeException e) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log("An exception has occured while deactivating a http conversation context.", e);
                }
            } finally {
                if (httpConversationContextActivator != null) {
                    // cleanup runs even when deactivation threw, as long as the activator was
                    // created.
                    httpConversationContextActivator.cleanup();
                }
            }
        }

        // session context
        if (ContextUtil.isSessionScopeActive(beanManager)) {
            HttpSessionContextActivator httpSessionContextActivator = null;

            try {
                httpSessionContextActivator = new HttpSessionContextActivator(beanManager, this.request);
                httpSessionContextActivator.deactivateContext();
                httpSessionContextActivator.dissociateContext();

            } catch (RuntimeException e) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log("An exception has occured while deactivating a http session context.", e);
                }
            } finally {
                if (httpSessionContextActivator != null) {
                    httpSessionContextActivator.cleanup();
                }
            }
        }

        // request context
        if (ContextUtil.isRequestScopeActive(beanManager)) {
            HttpRequestContextActivator httpRequestContextActivator = null;

            try {
                httpRequestContextActivator = new HttpRequestContextActivator(beanManager, this.request);
                httpRequestContextActivator.deactivateContext();
                httpRequestContextActivator.dissociateContext();

            } catch (RuntimeException e) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log("An exception has occured while deactivating a http request context.", e);
                }
            } finally {
                if (httpRequestContextActivator != null) {
                    httpRequestContextActivator.cleanup();
                }
            }
        }
    }

    @Override
    public String getAddress() {
        // No address by default.
        return null;
    }

    public RequestProcessorState getRequestProcessorState() {
        return requestProcessorState;
    }

    public void setRequestProcessorState(RequestProcessorState requestProcessorState) {
        // Lets code outside run() move the state, for example to SERVICE, which changes how
        // sendError maps a FileNotFoundException.
        this.requestProcessorState = requestProcessorState;
    }

    public String getThreadId() {
        return threadId;
    }

    public boolean isExecutionCompleted() {
        return executionCompleted;
    }

    public void setExecutionCompleted(boolean executionCompleted) {
        // Decides whether cleanupRequest records the request as successful or unsuccessful.
        this.executionCompleted = executionCompleted;
    }
}
