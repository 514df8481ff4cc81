/*
 * Runs one asynchronous dispatch of a request to its target on the current thread. It reuses the
 * thread if it is a WebThread, otherwise builds one to carry name and statistics, then switches
 * into the target context, processes login, fires requestInitialized and executes the wrapper.
 * Three nested blocks fix the cleanup order: the context switch is undone first, requestDestroyed
 * fires only if requestInitialized ran, then the async context either handles the dispatch error
 * or completes, and thread cleanup runs last even if completion throws.
 */
package jeus.servlet.engine;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletResponse;

import jeus.server.ResourceLeakManager;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.servlet.logger.message.JeusMessage_WebContainer4;
import jeus.servlet.security.WebModuleSecurityUtil;
import jeus.util.ExecutionContext;
import jeus.util.logging.JeusLogger;

public class AsyncDispatcher extends AsyncRequestProcessor {

    private final static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.async");

    private final Context context;
    private final AsyncContextImpl asyncContext;

    private final ServletResponse response;
    private final ExecutionWrapper wrapper;
    private final String inputPath;

    public AsyncDispatcher(Context context, AsyncContextImpl asyncContext, ServletRequest request, ServletResponse response, ExecutionWrapper wrapper, String inputPath) {
        super(request, asyncContext.getOriginalRequest());
        this.context = context;
        this.asyncContext = asyncContext;
        this.response = response;
        this.wrapper = wrapper;
        this.inputPath = inputPath;
    }

    @Override
    public void run() {
        Thread thisThread = Thread.currentThread();

        WebThread thread;
        if (thisThread instanceof WebThread) {
            thread = (WebThread) thisThread;
        } else {
            // The new WebThread is not started; it only gives setupWebThread a thread object named
            // after the current thread.
            thread = new WebThread(this, thisThread.getName() + "-for-NodeJavaService", false);
        }

        setupWebThread(thread);

        if (logger.isLoggable(JeusMessage_WebContainer4._4035_LEVEL)) {
            logger.log(JeusMessage_WebContainer4._4035_LEVEL, JeusMessage_WebContainer4._4035, threadName, inputPath);
        }
        Throwable error = null;
        asyncContext.setReinitializable(true);
        ServletRequestEvent servletRequestEvent = null;
        ExecutionContext executionContext = WebAppContextSwitch.preContextSwitch(context, originalRequest, asyncContext.getOriginalResponse(), wrapper);
        // Flags this execution context as an async dispatch.
        executionContext.put("jeus.servlet.async.dispatch-mode", Boolean.TRUE);

        try { // postContextSwitch, context.requestDestroyed, doComplete
            try { // postContextSwitch, context.requestDestroyed
                try { // postContextSwitch
                    WebModuleSecurityUtil.processLogin(originalRequest, asyncContext.getOriginalResponse(), wrapper, false);

                    ResourceLeakManager.preInvoke(true);
                    context.requestInitialized(request);
                    // Recorded only after requestInitialized succeeds, so a failure in login or
                    // preInvoke produces no requestDestroyed event.
                    executionContext.put("jeus.servlet.async.requestInitializedOnDispatch", Boolean.TRUE);
                    wrapper.execute(request, response);
                } catch (Throwable e) {
                    if (logger.isLoggable(JeusMessage_WebContainer4._4026_LEVEL)) {
                        logger.log(JeusMessage_WebContainer4._4026_LEVEL, JeusMessage_WebContainer4._4026, threadName, e);
                    }
                    // handled as a dispatch error in the finally block
                    error = e;
                }
            } finally {
                // The context switch is reversed before requestDestroyed, and the flag is reset so
                // the event fires once.
                WebAppContextSwitch.postContextSwitch();

                if (Boolean.TRUE == executionContext.get("jeus.servlet.async.requestInitializedOnDispatch")) {
                    context.requestDestroyed(request);
                    executionContext.put("jeus.servlet.async.requestInitializedOnDispatch", Boolean.FALSE);
                }
            }
        } finally {
            try {
                // The async context is looked up from the original request at this point rather
                // than taken from the field.
                AsyncContextImpl currentAsyncContext = originalRequest.getAsyncContextImpl();
                if (error != null) {
                    currentAsyncContext.processDispatchError(error);
                }
                else
                {
                    boolean asyncStarted = request.isAsyncStarted();
                    // Completes when the target did not start async again, or when the original
                    // request's async context check fails; otherwise nothing is completed here.
                    if (!asyncStarted || !originalRequest.checkAsyncContext()) {
                        currentAsyncContext.doComplete();
                    }
                }
            } finally {
                RequestProcessor.cleanupThread();
            }
        }
    }
}
