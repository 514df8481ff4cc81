/*
 * Manages one asynchronous request from the moment it goes async until it is completed,
 * dispatched, fails or times out. A two-party handshake on isThreadCompleted decides who does the
 * pending work: checkAndDoAsynchronousJob runs on the container side, and complete() or dispatch()
 * run on the application side. Whichever of the two arrives second performs doComplete or
 * doDispatch. asyncTimeoutStart schedules an AsyncTimeoutWork that races with complete/dispatch
 * under asyncContextLock. Per-thread ExecutionContext flags let calls made from listeners or error
 * handling skip the timeout and illegal-state checks. Listener callbacks run through
 * AsyncListenerWrapper, which switches to the listener's web context class loader.
 */
package jeus.servlet.engine;

import static jeus.servlet.logger.message.JeusMessage_WebContainer4.*;
import static jeus.util.message.JeusMessageBundles.getMessage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.DispatcherType;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jeus.cdi.context.servlet.async.AsyncServletContextActivator;
import jeus.servlet.engine.dispatch.RequestDispatcherImpl;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.util.ExecutionContext;
import jeus.util.io.IOUtil;
import jeus.util.logging.JeusLogger;

public class AsyncContextImpl implements AsyncContext {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.async");

	private static final String DO_COMPLETE_OR_DISPATCH_FORCIBLY_FLAG = "jeus.servlet.async.completeOrDispatchForcibly";
	private static final String IGNORE_TIMEOUT_FLAG = "jeus.servlet.async.ignoreTimeoutFlag";
	private static final String DISPATCH_METHOD = "dispatch";
	private static final String COMPLETE_METHOD = "complete";
	public static final String DISPATCH_MODE_INDICATOR_FLAG = "jeus.servlet.async.dispatch-mode";
	public static final String REQUEST_INITIALIZED_ON_DISPATCH_MODE = "jeus.servlet.async.requestInitializedOnDispatch";

	private final ExecutorService asyncProcessorPool;
	private final ExecutorService asyncDispatcherPool;
	private final ScheduledThreadPoolExecutor asyncTimeoutProcessorPool;

	private final HttpServletRequestImpl originalRequest;
	private final ServletRequest servletRequest;
	private final HttpServletResponseImpl originalResponse;
	private final ServletResponse servletResponse;
	/**
	 * Taken from the calling thread at construction, so the object must be created on the thread
	 * that is serving the request.
	 */
	private Context context;
	
	private final ExecutionWrapper executionWrapper;

	/**
	 * True only when both the request and the response passed in are the very objects the
	 * container created, not wrappers.
	 */
	private boolean hasOriginalRequestAndResponse;
	/**
	 * Path that the no-argument dispatch() goes back to: the servlet path followed by the path
	 * info, fixed when this object is built.
	 */
	private String zeroArgDispatchTarget;

	private final Lock asyncContextLock = new ReentrantLock();
	/**
	 * Handshake flag for the two sides. The first side to set it leaves the pending work to the
	 * other side, and the second side does that work.
	 */
	private AtomicBoolean isThreadCompleted = new AtomicBoolean(false);

	private boolean isDispatchCalled;

	private AtomicBoolean isCompleteCalled = new AtomicBoolean(false);
	/**
	 * Set once the timeout task has claimed this request. After that, complete/dispatch are
	 * silently ignored unless the thread's ignore-timeout flag is set.
	 */
	private final AtomicBoolean isTimeoutCalled = new AtomicBoolean();
	
	private ServletContext dispatchTargetContext;
	private String dispatchTargetUrlpath;

	private final List<AsyncListenerWrapper> asyncListenerList = new ArrayList<AsyncListenerWrapper>();

	private ScheduledFuture<?> scheduledFuture;

	private long timeout;

	/**
	 * Set by asyncTimeoutStart. From then on, addListener and setTimeout throw
	 * IllegalStateException.
	 */
	private boolean hasRequestInitiatorReturnedToTheContainer;

	private boolean reinitializable;

	/**
	 * Once any ERROR event has been delivered, later COMPLETE events are not sent to any listener.
	 */
	private boolean onErrorCalled;
	private AsyncServletContextActivator asyncServletContextActivator;
	
	public AsyncContextImpl(HttpServletRequestImpl originalRequest, ServletRequest servletRequest, HttpServletResponseImpl originalResponse,
							ServletResponse servletResponse) {
		asyncServletContextActivator = null;
		this.originalRequest = originalRequest;
		this.originalResponse = originalResponse;
		this.servletRequest = servletRequest;
		this.servletResponse = servletResponse;
		this.context = WebAppContextSwitch.getCurrentWebContext();
		this.executionWrapper = WebAppContextSwitch.getCurrentExecutionWrapper();

		// Identity comparison: a wrapper around the same request still counts as not original.
		if (originalRequest == servletRequest && originalResponse == servletResponse) {
			hasOriginalRequestAndResponse = true;
		}

		zeroArgDispatchTarget = getZeroArgDispatchTarget(originalRequest);

		asyncProcessorPool = originalRequest.getContext().getAsyncBackgroundProcessorPool();
		asyncDispatcherPool = originalRequest.getContext().getAsyncDispatcherPool();
		asyncTimeoutProcessorPool = WebContainer.getInstance().getAsyncTimeoutProcessorPool();

		// Default timeout in milliseconds from the web app descriptor; a value of zero or less
		// means no timeout is scheduled.
		timeout = originalRequest.getContext().getContextDescriptor().getAsyncTimeoutMillis();
	}

	/**
	 * Example: servlet path "/shop" plus path info "/cart" gives "/shop/cart". When both are null
	 * the result is "", not null.
	 */
	private String getZeroArgDispatchTarget(HttpServletRequest req) {
		StringBuilder sb = new StringBuilder();

		if (req.getServletPath() != null) {
			sb.append(req.getServletPath());
		}

		if (req.getPathInfo() != null) {
			sb.append(req.getPathInfo());
		}

		return sb.toString();
	}

	public Context getContext() {
		return context;
	}

	public ServletRequest getRequest() {
		return servletRequest;
	}

	public ServletResponse getResponse() {
		return servletResponse;
	}

	public boolean hasOriginalRequestAndResponse() {
		return hasOriginalRequestAndResponse;
	}

	public List<AsyncListenerWrapper> getAsyncListenerList() {
		return asyncListenerList;
	}

	public void addAsyncListeners(List<AsyncListenerWrapper> olds) {
		asyncListenerList.addAll(olds);
	}

	public void clearAsyncListeners() {
		asyncListenerList.clear();
	}

	/**
	 * Returns true when a timeout has already taken over, meaning the caller should quietly do
	 * nothing. It throws when complete or dispatch was already called, and returns false when the
	 * call may go ahead. The timeout test comes first, so a late call after a timeout is logged,
	 * not thrown.
	 */
	private boolean checkTimeoutOrIllegalState(String method) throws IllegalStateException {
		if (!needToIgnoreTimeoutFlag() && isTimeoutCalled.get()) {
			if (logger.isLoggable(_4022_LEVEL)) {
				logger.log(_4022_LEVEL, _4022, Thread.currentThread().getName(), method);
			}

			return true;
		} else if (isCompleteCalled.get()) {
			throw new IllegalStateException(getMessage(_4028, new Object[]{method}));
		} else if (isDispatchCalled) {
			throw new IllegalStateException(getMessage(_4029, new Object[]{method}));
		} else {
			return false;
		}
	}

	/**
	 * The forcible flag skips every state check, for example when the container itself has to
	 * finish the request.
	 */
	public void dispatch() {
		final boolean dispatchForcibly = needToCompleteOrDispatchForcibly();

		if (!dispatchForcibly && checkTimeoutOrIllegalState(DISPATCH_METHOD)) {
			return;
		}

		if (zeroArgDispatchTarget == null) {
			String threadName = Thread.currentThread().getName();

			if (logger.isLoggable(_4018_LEVEL)) {
				logger.log(_4018_LEVEL, _4018, threadName);
			}

			processDispatchError(new FileNotFoundException(getMessage(_4018, new Object[]{threadName})));
		} else {
			dispatch(context, zeroArgDispatchTarget);
		}
	}

	public void dispatch(String urlPath) {
		dispatch(context, urlPath);
	}

	public void dispatch(ServletContext context, String urlPath) {
		final boolean dispatchForcibly = needToCompleteOrDispatchForcibly();

		if (!dispatchForcibly && checkTimeoutOrIllegalState(DISPATCH_METHOD)) {
			return;
		}

		// Set before the handshake so that checkAndDoAsynchronousJob, if it runs later, sees that
		// a dispatch is pending and which target it has.
		isDispatchCalled = true;

		dispatchTargetContext = context;
		dispatchTargetUrlpath = urlPath;
		// If the flag was still false, the request thread has not returned yet, so the dispatch is
		// deferred to checkAndDoAsynchronousJob; otherwise it is done here now.
		if (!isThreadCompleted.compareAndSet(false, true)) {
			doDispatch(context, urlPath);
		}
	}

	public void doDispatch(ServletContext context, String urlPath) {
		final boolean dispatchForcibly = needToCompleteOrDispatchForcibly();

		// The lock makes the timeout test and the cancelling of the timeout task one step, as seen
		// by needTimeoutProcessing.
		asyncContextLock.lock();
		try {
			if (!dispatchForcibly && !needToIgnoreTimeoutFlag() && isTimeoutCalled.get()) {
				if (logger.isLoggable(_4022_LEVEL)) {
					logger.log(_4022_LEVEL, _4022, Thread.currentThread().getName(), DISPATCH_METHOD);
				}

				return;
			}

			// Cancelled so that the timeout task cannot fire during or after the dispatch.
			if (scheduledFuture != null) {
				cancelAndRemoveScheduledFuture(scheduledFuture);
				scheduledFuture = null;
			}
		} finally {
			asyncContextLock.unlock();
		}

		dispatchRequestAndResponse(context, urlPath);
	}

	/**
	 * A null context or path does not throw. It goes through processDispatchError, so listeners
	 * get onError with an IllegalArgumentException.
	 */
	private void dispatchRequestAndResponse(ServletContext context, String urlPath) {
		if (urlPath != null && context != null) {
			// Taken out of the context's list of pending async contexts before the request is
			// handed to the dispatcher pool.
			originalRequest.getContext().removeAsyncContextList(this);

			// TODO Refactor to avoid cast to RequestDispatcherImpl, which is
			// not portable.
			RequestDispatcherImpl requestDispatcher = (RequestDispatcherImpl) context.getRequestDispatcher(urlPath);

			requestDispatcher.asynchronousDispatch(this, asyncDispatcherPool, servletRequest, servletResponse);
		} else {
			processDispatchError(new IllegalArgumentException(getMessage(_4023)));
		}
	}

	/**
	 * Resets both call flags so that ERROR listeners may legally call complete() or dispatch().
	 * Any throwable from the listeners is logged and dropped.
	 */
	void processDispatchError(Throwable th) {
		isDispatchCalled = false;
		isCompleteCalled.set(false);

		try {
			// Catch and ignore throwables from listeners.
			callAsyncListener(AsyncEventType.ERROR, th);
		} catch (Throwable otherError) {
			if (logger.isLoggable(_4027_LEVEL)) {
				logger.log(_4027_LEVEL, _4027, Thread.currentThread().getName(), otherError);
			}
		}

		// no listener completed or dispatched: send an error response
		if (!isCompleteOrDispatchCalled()) {
			// Marks this thread as dispatching, and tags the request with the ERROR dispatcher
			// type, before the error page is produced.
			ExecutionContext executionContext = ExecutionContext.getExecutionContext();
			executionContext.put(AsyncContextImpl.DISPATCH_MODE_INDICATOR_FLAG, Boolean.TRUE);
			try {
				originalRequest.setAttribute("jeus.servlet.filter.DISPATCHER_TYPE", DispatcherType.ERROR);
				
				try {
					originalResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, getMessage(_4030), th);
				} finally {
					// If the error page itself dispatched, completing here would clash with that
					// dispatch, so complete() is only called when no dispatch happened.
					if (!isDispatchCalled()) {
						complete();
					}
				}
			} catch (Throwable otherError) {
				// Catch and ignore throwables from sendError
				if (logger.isLoggable(_4021_LEVEL)) {
					logger.log(_4021_LEVEL, _4021, Thread.currentThread().getName(), otherError);
					logger.log(_4031_LEVEL, _4031, th);
				}
			}
		}
	}

	private ExecutionWrapper getExecutionWrapper() {
		return executionWrapper;
	}

	/**
	 * Called when the container takes the request back. It first starts the timeout clock, then
	 * plays its side of the handshake. It returns false only when it arrives second and neither
	 * dispatch nor complete has been recorded.
	 */
	public boolean checkAndDoAsynchronousJob() {
		asyncTimeoutStart();

		// whichever of this and complete()/dispatch() comes second does the pending work
		if (isThreadCompleted.compareAndSet(false, true)) {
			return true;
		} else if (isDispatchCalled) {
			doDispatch(dispatchTargetContext, dispatchTargetUrlpath);
			return true;
		} else if (isCompleteCalled.get()) {
			doComplete();
			return true;
		}

		return false;
	}

	/**
	 * Unlike dispatch, a second complete() throws at once, because of the compare-and-set on
	 * isCompleteCalled, even if the timeout check passed.
	 */
	public void complete() {
		final boolean completeForcibly = needToCompleteOrDispatchForcibly();

		if (!completeForcibly && checkTimeoutOrIllegalState(COMPLETE_METHOD)) {
			return;
		}

		if (!isCompleteCalled.compareAndSet(false, true)) {
			throw new IllegalStateException(getMessage(_4028, new Object[]{COMPLETE_METHOD}));
		}

		// Completion is deferred to checkAndDoAsynchronousJob if the request thread has not yet
		// returned to the container.
		if (!isThreadCompleted.compareAndSet(false, true)) {
			doComplete();
		}
	}

	public void doComplete() {
		final boolean completeForcibly = needToCompleteOrDispatchForcibly();

		asyncContextLock.lock();
		try {
			// When the timeout has already won, this path releases the context's access read lock
			// and returns without firing COMPLETE listeners.
			if (!completeForcibly && !needToIgnoreTimeoutFlag() && isTimeoutCalled.get()) {
				if (logger.isLoggable(_4022_LEVEL)) {
					logger.log(_4022_LEVEL, _4022, Thread.currentThread().getName(), COMPLETE_METHOD);
				}

				getContext().getContextAccessSynchronizer().readUnlock();

				return;
			}

			if (scheduledFuture != null) {
				cancelAndRemoveScheduledFuture(scheduledFuture);
				scheduledFuture = null;
			}
		} finally {
			asyncContextLock.unlock();
		}

		callAsyncListener(AsyncEventType.COMPLETE, null);

		originalRequest.asyncCompleted();
	}

	/**
	 * cancel(false) does not interrupt a timeout task that is already running. A cancelled task is
	 * also removed from the executor's queue so it does not stay there until its delay ends.
	 * Returns true only if it was actually cancelled.
	 */
	private boolean cancelAndRemoveScheduledFuture(ScheduledFuture<?> scheduledFuture) {
		boolean result = false;
		boolean cancelled = scheduledFuture.cancel(false);
		if (cancelled && scheduledFuture instanceof RunnableScheduledFuture) {
			asyncTimeoutProcessorPool.remove((RunnableScheduledFuture<?>) scheduledFuture);

			result = true;
		}
		return result;
	}

	/**
	 * Optional contexts are activated around the callbacks and always deactivated in finally, even
	 * if a listener throws.
	 */
	public void callAsyncListener(AsyncEventType eventType, Throwable error) {
		try {
			if(asyncServletContextActivator != null) {
				// activate contexts
				asyncServletContextActivator.activateContexts();
			}
			callAsyncListener0(eventType, error);
		} finally {
			if(asyncServletContextActivator != null) {
				// clean up contexts
				asyncServletContextActivator.deactivateContexts();
			}
		}
	}
	
	private void callAsyncListener0(AsyncEventType eventType, Throwable error) {
		// Iterates over a copy, so listeners added or cleared during a callback do not disturb
		// this loop.
		List<AsyncListenerWrapper> listenerWrappers = new ArrayList<AsyncListenerWrapper>(asyncListenerList);
		for (AsyncListenerWrapper asyncListenerWrapper : listenerWrappers) {
			// Each event carries the request and response given when that listener was registered,
			// which may differ from this context's own pair.
			AsyncEvent event = new AsyncEvent(this, asyncListenerWrapper.getRequest(), asyncListenerWrapper.getResponse(), error);
			try {
				switch (eventType) {
				case COMPLETE:
					if (!onErrorCalled) {
						asyncListenerWrapper.onComplete(event);
					}
					break;
				case TIMEOUT:
					asyncListenerWrapper.onTimeout(event);
					break;
				case ERROR:
					// The flag is set before onError runs, so a complete() called from inside
					// onError will not fire COMPLETE listeners.
					onErrorCalled = true;
					asyncListenerWrapper.onError(event);
					break;
				case START:
					asyncListenerWrapper.onStartAsync(event);
					break;
				default:
					break;
				}
			} catch (Throwable th) {
				// Catch and ignore throwables from listeners.

				if (logger.isLoggable(_4019_LEVEL)) {
					logger.log(_4019_LEVEL, _4019, Thread.currentThread().getName(), th);
				}
			}
		}
	}

	public void start(Runnable run) {
		// The runnable runs on the web app's background pool. It is wrapped so that it runs inside
		// the original request's web context and execution wrapper.
		asyncProcessorPool.execute(new AsyncWork(run, this, servletRequest, originalRequest, originalResponse, executionWrapper));
	}

	public void addListener(AsyncListener listener) {
		addListener(listener, servletRequest, servletResponse);
	}

	public void addListener(AsyncListener listener, ServletRequest servletRequest, ServletResponse servletResponse) {
		if (hasRequestInitiatorReturnedToTheContainer) {
			throw new IllegalStateException(getMessage(_4020));
		}
		
		asyncListenerList.add(new AsyncListenerWrapper(listener, servletRequest, servletResponse));
	}

	public <T extends AsyncListener> T createListener(Class<T> clazz) throws ServletException {
		try {
			// Delegates to the context's managed-instance factory. Any failure, including an
			// Error, is wrapped in a ServletException.
			return (T) originalRequest.getContext().getManagedInstance(clazz);
		} catch (Throwable e) {
			throw new ServletException(getMessage(_4032), e);
		}
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		if (hasRequestInitiatorReturnedToTheContainer) {
			throw new IllegalStateException(getMessage(_4020));
		}
		
		this.timeout = timeout;
	}

	/**
	 * Schedules the timeout only once, because of the null check, and only when the timeout is
	 * positive. For example, 30000 fires AsyncTimeoutWork thirty seconds after the request thread
	 * returns.
	 */
	private void asyncTimeoutStart() {
		hasRequestInitiatorReturnedToTheContainer = true;

		if (timeout > 0 && scheduledFuture == null) {
			scheduledFuture = asyncTimeoutProcessorPool.schedule(new AsyncTimeoutWork(this), timeout, TimeUnit.MILLISECONDS);
		}
	}

	HttpServletRequestImpl getOriginalRequest() {
		return originalRequest;
	}

	HttpServletResponseImpl getOriginalResponse() {
		return originalResponse;
	}

	public void asyncDispatched() {
		originalRequest.asyncDispatched();
	}

	/**
	 * Under the lock, the timeout task wins only if neither complete nor dispatch has been
	 * recorded, and then it marks isTimeoutCalled itself. This is the counterpart of the lock in
	 * doDispatch and doComplete.
	 */
	private boolean needTimeoutProcessing() {
		asyncContextLock.lock();
		try {
			if (isCompleteOrDispatchCalled()) {
				return false;
			} else {
				isTimeoutCalled.set(true);
				return true;
			}
		} finally {
			asyncContextLock.unlock();
		}
	}

	private boolean isCompleteOrDispatchCalled() {
		return isDispatchCalled || isCompleteCalled.get();
	}

	private boolean isDispatchCalled() {
		return this.isDispatchCalled;
	}

	void setReinitializable(boolean reinitializable) {
		this.reinitializable = reinitializable;
	}
	
	public boolean isReinitializable() {
		return this.reinitializable;
	}

	/**
	 * Reads a per-thread Boolean from ExecutionContext and defaults to false when the key is
	 * absent.
	 */
	private boolean needToCompleteOrDispatchForcibly() {
		boolean b = false;

		ExecutionContext executionContext = ExecutionContext.getExecutionContext();
		if (executionContext.containsKey(AsyncContextImpl.DO_COMPLETE_OR_DISPATCH_FORCIBLY_FLAG)) {
			b = (Boolean) executionContext.get(AsyncContextImpl.DO_COMPLETE_OR_DISPATCH_FORCIBLY_FLAG);
		}

		return b;
	}

	private boolean needToIgnoreTimeoutFlag() {
		boolean b = false;

		ExecutionContext executionContext = ExecutionContext.getExecutionContext();
		if (executionContext.containsKey(AsyncContextImpl.IGNORE_TIMEOUT_FLAG)) {
			b = (Boolean) executionContext.get(AsyncContextImpl.IGNORE_TIMEOUT_FLAG);
		}

		return b;
	}

	/**
	 * Applies to the current thread's ExecutionContext only. It lets complete/dispatch made on
	 * this thread, for example from onTimeout, go past the isTimeoutCalled guard.
	 */
	private void setIgnoreTimeoutFlag() {
		ExecutionContext executionContext = ExecutionContext.getExecutionContext();

		if (executionContext != null) {
			executionContext.put(AsyncContextImpl.IGNORE_TIMEOUT_FLAG, Boolean.TRUE);
		}
	}

	/**
	 * Unwraps to the innermost request. It gives the URI for HTTP requests and toString() for
	 * anything else; the result is used only in log text.
	 */
	private static String extractRequestInfo(ServletRequest request) {
		while (request instanceof ServletRequestWrapper) {
			request = ((ServletRequestWrapper) request).getRequest();
		}

		String requestInfo;
		if (request instanceof HttpServletRequest) {
			requestInfo = ((HttpServletRequest) request).getRequestURI();
		} else {
			requestInfo = request.toString();
		}
		return requestInfo;
	}

	/**
	 * Returns true when there was no pending timeout or it was cancelled in time, and in that case
	 * marks the context completed. Returns false when the timeout task could no longer be
	 * cancelled.
	 */
	boolean removeFromTimeOutThreadPool() {
		boolean result = true;
		asyncContextLock.lock();
		try {
			if (scheduledFuture != null) {
				result = cancelAndRemoveScheduledFuture(scheduledFuture);
				scheduledFuture = null;
			}

			if (result) {
				isCompleteCalled.set(true);
			}
		} finally {
			asyncContextLock.unlock();
		}
		return result;
	}

	/**
	 * Closes the client socket without throwing and logs the request it belonged to.
	 */
	void asyncContextCloseConnection() {
		Socket socket = getOriginalRequest().getSocket();

		if (logger.isLoggable(_4036_LEVEL)) {
			String requestInfo = extractRequestInfo(getRequest());
			logger.log(_4036_LEVEL, _4036, requestInfo, socket);
		}

		IOUtil.closeSilently(socket);
	}

// =====================================================================================================================
// inner classes
	
    private static class AsyncWork extends AsyncRequestProcessor {
		private final Runnable runnable;
		private final AsyncContextImpl asyncContext;
		private final HttpServletResponseImpl originalResponse;
		private final ExecutionWrapper executionWrapper;
		
		private AsyncWork(Runnable runnable, AsyncContextImpl asyncContext, ServletRequest servletRequest,
				HttpServletRequestImpl originalRequest, HttpServletResponseImpl originalResponse,
				ExecutionWrapper executionWrapper) {
			super(servletRequest, originalRequest);
			this.runnable = runnable;
			this.asyncContext = asyncContext;
			this.originalResponse = originalResponse;
			this.executionWrapper = executionWrapper;
		}
		
		@Override
        public void run() {
            WebThread thread;
            String requestInfo;
            Thread thisThread = Thread.currentThread();

            // Pool threads that are not WebThreads get a WebThread object built around this task,
            // so that the setup below works on every pool thread.
            if (thisThread instanceof WebThread) {
                thread = (WebThread) thisThread;
            } else {
                thread = new WebThread(this, thisThread.getName() + "-for-NodeJavaService", false);
            }

            requestInfo = extractRequestInfo(this.request);
            setupWebThread(thread);

            if (logger.isLoggable(_4034_LEVEL)) {
                logger.log(_4034_LEVEL, _4034, this.threadName, requestInfo);
            }

            // Runs the runnable inside the original request's web context. postContextSwitch in
            // finally undoes this even when the runnable throws.
            WebAppContextSwitch.preContextSwitch(originalRequest.getContext(), originalRequest, originalResponse, executionWrapper);
            try {
                runnable.run();
            } catch (Throwable th) {
                if (logger.isLoggable(_4025_LEVEL)) {
                    logger.log(_4025_LEVEL, _4025, this.threadName, requestInfo, th);
                }

                // An uncaught throwable from application code becomes an ERROR event and a 500
                // response, but only if the application had not yet completed or dispatched.
                if (!asyncContext.isCompleteOrDispatchCalled()) {
                    asyncContext.processDispatchError(th);
                }
            } finally {
                RequestProcessor.cleanupThread();
                WebAppContextSwitch.postContextSwitch();
            }
        }
	}
	
	/**
	 * Scheduled by asyncTimeoutStart. It does nothing if complete or dispatch got in first.
	 */
	private static class AsyncTimeoutWork implements Runnable {
		private final AsyncContextImpl asyncContext;
		
		private AsyncTimeoutWork(AsyncContextImpl asyncContext) {
			this.asyncContext = asyncContext;
		}
		
		@Override
        public void run() {
            if (asyncContext.needTimeoutProcessing()) {
                HttpServletRequestImpl request = asyncContext.getOriginalRequest();
                HttpServletResponseImpl response = asyncContext.getOriginalResponse();

                if (logger.isLoggable(_4024_LEVEL)) {
                    StringBuilder builder = new StringBuilder(request.getRequestURI());
                    String queryString = request.getQueryString();
                    if (queryString != null) {
                        builder.append('?').append(queryString);
                    }
                    logger.log(_4024_LEVEL, _4024, Thread.currentThread().getName(), builder.toString());
                }

                asyncContext.callAsyncListener(AsyncEventType.TIMEOUT, null);

                // If no onTimeout listener completed or dispatched, a 500 is sent. Then, unless
                // sendError dispatched, the ignore flag is set so that doComplete on this thread
                // is not stopped by this very timeout.
                if (!asyncContext.isCompleteOrDispatchCalled()) {
                    try {
                        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, getMessage(_4033));
                    } catch (Throwable th) {
                        // Catch and ignore throwables from sendError()
                        if (logger.isLoggable(_4021_LEVEL)) {
                            logger.log(_4021_LEVEL, _4021, Thread.currentThread().getName(), th);
                        }
                    }
				if (!asyncContext.isDispatchCalled()) {
					asyncContext.setIgnoreTimeoutFlag();
					asyncContext.doComplete();
				}
                }
            }
        }
    }
	
	/**
	 * Registered listener with the request/response pair to report in its events. Each callback
	 * runs with the class loader of that request's servlet context, which is assumed to be the
	 * container's Context.
	 */
	public class AsyncListenerWrapper implements AsyncListener {
		private final AsyncListener listener;
		private final ServletRequest request;
		private final ServletResponse response;

		private AsyncListenerWrapper(AsyncListener listener, ServletRequest request, ServletResponse response) {
			this.listener = listener;
			this.request = request;
			this.response = response;
		}

		public ServletRequest getRequest() {
			return request;
		}

		public ServletResponse getResponse() {
			return response;
		}

		@Override
		public void onComplete(AsyncEvent event) throws IOException {
			WebAppContextSwitch.preContextSwitch(((Context) request.getServletContext()).getContextLoader());
			try {
				listener.onComplete(event);
			} finally {
				WebAppContextSwitch.postContextSwitch();
			}
		}

		@Override
		public void onTimeout(AsyncEvent event) throws IOException {
			WebAppContextSwitch.preContextSwitch(((Context) request.getServletContext()).getContextLoader());
			try {
				// This is to detect complete() or dispatch() from timeout().
				AsyncContextImpl.this.setIgnoreTimeoutFlag();
				listener.onTimeout(event);
			} finally {
				WebAppContextSwitch.postContextSwitch();
			}
		}

		@Override
		public void onError(AsyncEvent event) throws IOException {
			WebAppContextSwitch.preContextSwitch(((Context) request.getServletContext()).getContextLoader());
			try {
				listener.onError(event);
			} finally {
				WebAppContextSwitch.postContextSwitch();
			}
		}

		@Override
		public void onStartAsync(AsyncEvent event) throws IOException {
			WebAppContextSwitch.preContextSwitch(((Context) request.getServletContext()).getContextLoader());
			try {
				listener.onStartAsync(event);
			} finally {
				WebAppContextSwitch.postContextSwitch();
			}
		}
	}

	public enum AsyncEventType {
		COMPLETE, ERROR, TIMEOUT, START
	}

	public void setAsyncServletContextActivator(AsyncServletContextActivator asyncServletContextActivator) {
        this.asyncServletContextActivator = asyncServletContextActivator;
    }
}
