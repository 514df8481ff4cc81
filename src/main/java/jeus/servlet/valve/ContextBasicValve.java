/*
 * Runs one request against its web application context as a pipeline valve. It finds the execution
 * wrapper, moves the request processor through its states, and rejects WEB-INF and META-INF paths.
 * It then switches into the context, fires request-initialized listeners, runs login, prepares
 * data source connections and the session, executes the servlet and secures the response. Any
 * throwable raised inside the switched section goes to the request processor's handleThrowable.
 * The context switch is undone in finally on every exit.
 */
package jeus.servlet.valve;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.ExecutionWrapper;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.HttpServletResponseImpl;
import jeus.servlet.engine.RedirectExecutionWrapper;
import jeus.servlet.engine.RequestProcessor;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.security.WebModuleSecurityUtil;
import jeus.servlet.security.jaspic.LoginResult;
import jeus.servlet.util.SecurityCheckUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class ContextBasicValve extends ValveBase {
    /**
     * This logger carries the worker ID trace at step 1; requestLogger carries the servlet-service
     * trace.
     */
    protected static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.threadpool");
    protected static final JeusLogger requestLogger = ServletLoggers.getLogger("jeus.servlet.engine.request");

    @Override
    public void init() throws ValveException {
    }

    @Override
    public void invoke(HttpServletRequest originalRequest, HttpServletResponse originalResponse) throws IOException, ServletException {
        // These casts assume the container's own request and response classes; any other type
        // fails with ClassCastException.
        HttpServletRequestImpl request = (HttpServletRequestImpl) originalRequest;
        HttpServletResponseImpl response = (HttpServletResponseImpl) originalResponse;

        RequestProcessor requestProcessor = request.getRequestProcessor();

        // get current executionWrapper
        ExecutionWrapper wrapper = requestProcessor.findExecutionWrapper(request);

        /* 1. ** worker ID logging point **/
        if (logger.isLoggable(JeusMessage_WebContainer2._3850_LEVEL)) {
            logger.log(JeusMessage_WebContainer2._3850_LEVEL,
                    JeusMessage_WebContainer2._3850,
                    requestProcessor.getThreadId(),
                    request.getRequestInfo());
        }
        // 2. notify that ExecutionWrapper is found
        requestProcessor.setRequestProcessorState(RequestProcessor.RequestProcessorState.EXECUTION_WRAPPER_FOUND);

        // 3. get context of this request
        Context context = request.getContext();

        // block access to /WEB-INF, /META-INF
        String lookupPath = request.getLookupPath();
        // This check runs before the context switch, so its FileNotFoundException reaches the
        // caller directly instead of going through handleThrowable.
        if (SecurityCheckUtil.isUriWithWebInf(lookupPath, true)) {
            throw new FileNotFoundException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3129, new Object[]{request.getRequestURI()}));
        }

        // 4. notify context switching
        WebAppContextSwitch.preContextSwitch(context, request, response, wrapper);
        // Every exit from this block, including the redirect and failed-login returns, reaches
        // postContextSwitch in finally.
        try {
            // if requested context root works like ROOT(proxy)
            if (wrapper instanceof RedirectExecutionWrapper) {
                // A redirect wrapper skips the request listeners, login and servlet execution; the
                // processor sends the redirect itself.
                requestProcessor.sendRedirectWithSlash();
                return;
            }
            // 5. notify Servlet 3.0's ServletRequestListener
            context.requestInitialized(request);

            // 6.1 execute JASPIC server authentication module
            LoginResult loginResult = WebModuleSecurityUtil.processLogin(request, response, wrapper, false);
            // A failed login returns without executing the servlet, marking execution complete or
            // securing the response.
            if (!loginResult.isSuccess()) {
                return;
            }
            // 6.2 prepare DB connections
            requestProcessor.prepareDataSourceConnections();

            // 6.3 prepare servlet session
            request.accessSession();

            requestProcessor.setRequestProcessorState(RequestProcessor.RequestProcessorState.SERVICE);
            if (requestLogger.isLoggable(JeusMessage_WebContainer2._3852_LEVEL)) {
                requestLogger.log(JeusMessage_WebContainer2._3852_LEVEL,
                        JeusMessage_WebContainer2._3852,
                        requestProcessor.getThreadId(),
                        wrapper.getName(),
                        wrapper.getClassName());
            }
            // 6.4 execute servlet
            if (loginResult.getMessageInfo() != null) {
                // When the authentication module supplies message info, its request and response
                // messages are passed to the servlet in place of the originals.
                wrapper.execute((HttpServletRequest) loginResult.getMessageInfo().getRequestMessage(),
                        (HttpServletResponse) loginResult.getMessageInfo().getResponseMessage());
            } else {
                wrapper.execute(request, response);
            }
            // This is set only when the servlet returns normally; a throwable skips both this and
            // secureResponse.
            requestProcessor.setExecutionCompleted(true);

            // 6.5 response security
            response.secureResponse();
        } catch (Throwable e) {
            // Errors are caught as well as exceptions, so anything thrown in this section is
            // handled by the processor rather than propagated.
            requestProcessor.handleThrowable(e);
        } finally {
            // 7. notify context switching
            WebAppContextSwitch.postContextSwitch();
        }
    }
}
