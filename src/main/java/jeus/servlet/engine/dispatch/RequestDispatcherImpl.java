/*
 * Implements servlet forward, include and asynchronous dispatch to one target, which is fixed at
 * construction either as a path inside a context (split into a path and a query string) or as a
 * servlet wrapper for named dispatch. Each dispatch finds the innermost container-level request
 * (and, for include, response), builds a dispatch-specific wrapper around it, and splices that
 * wrapper into the caller's wrapper chain beneath any application wrappers. It then sets the path,
 * query and dispatch attributes the target will read. Forward and include run
 * processCommonRequestDispatcher, which switches the web context, fires request listeners when the
 * target context differs from the current one, and runs the filter chain or the servlet. In a
 * finally block the wrapper is spliced back out and the dispatcher-type and request-path
 * attributes are restored, while asynchronous dispatch prepares the request the same way but hands
 * it to an executor instead of running it.
 */
package jeus.servlet.engine.dispatch;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.concurrent.ExecutorService;

import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;
import javax.servlet.http.HttpServletMapping;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.AsyncContextImpl;
import jeus.servlet.engine.AsyncDispatcher;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.ExecutionWrapper;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.HttpServletResponseImpl;
import jeus.servlet.engine.RedirectExecutionWrapper;
import jeus.servlet.engine.io.WebServerOutputStream;
import jeus.servlet.engine.mapper.HttpServletMappingImpl;
import jeus.servlet.engine.mapper.MapperResult;
import jeus.servlet.engine.request.RequestPath;
import jeus.servlet.exception.NotFoundException;
import jeus.servlet.filter.FilterChainImpl;
import jeus.servlet.filter.FilterFactory;
import jeus.servlet.listener.ListenerManager;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.servlet.logger.message.JeusMessage_WebContainer1;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.property.WebProperties;
import jeus.servlet.util.RequestUtil;
import jeus.util.ExecutionContext;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

/**
 * Apart from the lazily built debug name, fields are only written in the constructor, so one
 * dispatcher can serve several calls; per-call state lives in the wrappers each call creates.
 */
public final class RequestDispatcherImpl implements RequestDispatcher {
    /**
     * Every log call below first checks isLoggable for the message level, so the message arguments
     * are not formatted when that level is off.
     */
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine");
    /**
     * Obtained once and used by processCommonRequestDispatcher to build the filter chain for each
     * dispatch.
     */
    private static final FilterFactory FILTER_FACTORY = FilterFactory.getInstance();

    //context servlet belongs to
    private final Context context;

    // The servlet path (without the query string) for this dispatcher
    private final String path;

    /**
     * Target servlet used when dispatch bypasses path mapping: the servlet given for a named
     * dispatcher, or the context's default servlet when both path and servlet are null. When it is
     * null, forward and include map the path through findMapper on every call;
     * asynchronousDispatch never reads this field.
     */
    private final ExecutionWrapper servletWrapper;

    // queryString
    private final String queryString;

    //Represents path, extraPath, and parameters
    private RequestPath requestPath;

    //debug
    private volatile String debugName;

    /**
     * Splits the dispatch path at the first '?' and normalizes the part before it with
     * removeDotDot. For example "/a/b?x=1" gives path "/a/b" and query string "x=1", while "/a/b?"
     * gives an empty query string rather than null. A null dispatch path leaves both the path and
     * the query string null, for named dispatch.
     */
    public RequestDispatcherImpl(Context context, String dispatchPath, ExecutionWrapper servletWrapper) {
        this.context = context;

        // find Servlet-path & QueryString
        if (dispatchPath != null) {
            // Only the first '?' splits the path; any later '?' stays inside the query string.
            int queryIndex = dispatchPath.indexOf('?');
            if (queryIndex < 0) {
                this.path = RequestUtil.removeDotDot(dispatchPath);
                this.queryString = null;
            } else {
                this.path = RequestUtil.removeDotDot(dispatchPath.substring(0, queryIndex));
                final int length = dispatchPath.length();
                if (queryIndex < length) {
                    this.queryString = dispatchPath.substring(queryIndex + 1);
                } else {
                    this.queryString = null;
                }
            }
        } else { // for NamedDispatcher
            this.path = null;
            this.queryString = null;
        }

        // prepare path & filter for the path.
        this.requestPath = new RequestPath();
        if (dispatchPath != null) {
            // The parsed value is prefixed with the context path and still carries the query
            // string. Only its parameter() is read later, as the extra parameters handed to the
            // forward, include and async wrappers; it is left unparsed when there is no dispatch
            // path.
            requestPath.parse(context.getContextPath() + dispatchPath, context.getContextPath());
        }

        // With neither a path nor a servlet, the dispatcher falls back to the context's default
        // servlet, so servletWrapper is non-null whenever path is null.
        if (dispatchPath == null && servletWrapper == null) {
            this.servletWrapper = context.getServletManager().getServerDefaultServlet();
        } else {
            this.servletWrapper = servletWrapper;
        }
    }

    @Override
    public void forward(final ServletRequest request, final ServletResponse response)
            throws ServletException, IOException {
        // A forward hands the whole response to the target, so it is refused once the response is
        // committed. resetBuffer then drops any body the caller buffered, while headers and status
        // stay as they are.
        if (response.isCommitted()) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3471));
        }

        response.resetBuffer();

        final ServletRequest outerRequest;
        final ServletRequestWrapper jeusRequestWrapper;
        final ExecutionWrapper wrapper;
        // Unwrapping stops at a container dispatch wrapper, so in a nested dispatch the new
        // wrapper is built around the previous dispatch's wrapper rather than around the base
        // request.
        ServletRequest originalRequest = unwrapRequest(request);
        if (originalRequest instanceof HttpServletRequest) {
            HttpServletRequest httpRequest = (HttpServletRequest) originalRequest;
            // the caller's mapping, read before the dispatch path below turns it to the target's
            final HttpServletMapping callerMapping = httpRequest.getHttpServletMapping();
            // Set on the unwrapped request before it is wrapped; the finally block later copies
            // this attribute back to the outer request from the wrapped request.
            httpRequest.setAttribute("jeus.servlet.filter.DISPATCHER_REQUEST_PATH", path);
            final ForwardHttpRequest forwardRequest = new ForwardHttpRequest(httpRequest, context, path);
            // The new wrapper is spliced directly above the unwrapped request. Any filter wrappers
            // the caller added therefore stay outermost, and outerRequest is either those wrappers
            // or forwardRequest itself.
            outerRequest = injectRequestWrapper(request, forwardRequest);
            jeusRequestWrapper = forwardRequest;

            // Named dispatch copies the caller's context path, servlet path, path info and query
            // string unchanged, and sets no forward attributes.
            if (this.servletWrapper != null) {
                /*
                 * dispatch to the given servlet, keeping the paths of the original request.
                 */
                wrapper = servletWrapper;
                setRequestPath(forwardRequest, httpRequest.getContextPath(), httpRequest.getServletPath(),
                        httpRequest.getPathInfo());

                // update Query String
                forwardRequest.setQueryString(httpRequest.getQueryString());
            } else {
                // Path dispatch takes the servlet path and path info from the mapping result
                // rather than from the raw dispatch path, and the request URI is rebuilt from them
                // by setRequestPath.
                final MapperResult<ExecutionWrapper> result = findMapper(this.path);
                wrapper = result.wrapper();
                /*
                 * check again the request path before reach servlet service method.
                 * So, generate checked ServletPath & PathInfo
                 */
                setRequestPath(forwardRequest, context.getContextPath(), result.servletPath(), result.pathInfo());

                // update Query String
                if (this.queryString != null) {
                    // The dispatch query always adds parameters. When
                    // FORWARD_KEEP_ORIGINAL_QUERY_STRING is true, getQueryString keeps returning
                    // the caller's query string; otherwise it returns the dispatch query.
                    forwardRequest.setQueryParams(queryString);
                    WebProperties props = context.getContextProperties();
                    if (!props.FORWARD_KEEP_ORIGINAL_QUERY_STRING.value) {
                        forwardRequest.setQueryString(queryString);
                    }
                }

                // check and update PathInfo & Parameter. may modify QueryString.
                forwardRequest.setExtraParameter(requestPath.parameter());
                // Update Forward Request Attributes if it is new.
                if (httpRequest.getAttribute(FORWARD_REQUEST_URI) == null) {
                    forwardRequest.setAttribute(FORWARD_REQUEST_URI, httpRequest.getRequestURI());
                    forwardRequest.setAttribute(FORWARD_CONTEXT_PATH, httpRequest.getContextPath());
                    forwardRequest.setAttribute(FORWARD_SERVLET_PATH, httpRequest.getServletPath());
                    forwardRequest.setAttribute(FORWARD_PATH_INFO, httpRequest.getPathInfo());
                    forwardRequest.setAttribute(FORWARD_QUERY_STRING, httpRequest.getQueryString());
                    // Uses the mapping captured before setRequestPath changed the paths, so it
                    // describes the caller and not the target.
                    forwardRequest.setAttribute(FORWARD_MAPPING, callerMapping);
                } else {
                    for (String key : DispatchAttributes.forwardAttributeNames) {
                        forwardRequest.setAttribute(key, httpRequest.getAttribute(key));
                    }
                }
            }

            // When application wrappers sit above the forward wrapper, the forward attributes are
            // also set through the outermost request object.
            if (outerRequest != forwardRequest) { // when filter resides between request-dispatch
                for (String key : DispatchAttributes.forwardAttributeNames) {
                    outerRequest.setAttribute(key, forwardRequest.getAttribute(key));
                }
            }

            // An error dispatch keeps its ERROR type. Otherwise filters see FORWARD and the
            // target's lookup path, for example servlet path "/t" and path info "/x" give "/t/x".
            if (request.getDispatcherType() != DispatcherType.ERROR) {
                outerRequest.setAttribute("jeus.servlet.filter.DISPATCHER_TYPE", DispatcherType.FORWARD);
                outerRequest.setAttribute("jeus.servlet.filter.DISPATCHER_REQUEST_PATH",
                        getLookupPath(forwardRequest.getServletPath(), forwardRequest.getPathInfo()));
            }

        } else {
            // Non-HTTP requests get only the wrapper and the target servlet, with no paths, query
            // string or forward attributes.
            ForwardRequest forwardRequest = new ForwardRequest(originalRequest);
            outerRequest = injectRequestWrapper(request, forwardRequest);
            jeusRequestWrapper = forwardRequest;

            if (this.servletWrapper != null) {
                wrapper = this.servletWrapper;
            } else {
                final MapperResult<ExecutionWrapper> result = findMapper(path);
                wrapper = result.wrapper();
            }

            if (request.getDispatcherType() != DispatcherType.ERROR) {
                outerRequest.setAttribute("jeus.servlet.filter.DISPATCHER_TYPE", DispatcherType.FORWARD);
            }
        }

        // The finally block runs even when the target throws, so the caller always gets its chain
        // and attributes back.
        try {
            doForward(wrapper, outerRequest, response);
        } finally {
            // After the forward wrapper is unlinked, the dispatch attributes are reset from the
            // request it wrapped, so the caller continues with the attribute values it had before
            // the forward.
            ejectRequestWrapper(outerRequest, jeusRequestWrapper);

            if (outerRequest != jeusRequestWrapper) { // when filter resides between request-dispatch
                for (String key : DispatchAttributes.forwardAttributeNames) {
                    outerRequest.setAttribute(key, jeusRequestWrapper.getRequest().getAttribute(key));
                }
            }
            outerRequest.setAttribute("jeus.servlet.filter.DISPATCHER_TYPE", jeusRequestWrapper.getRequest().getAttribute("jeus.servlet.filter.DISPATCHER_TYPE"));
            outerRequest.setAttribute("jeus.servlet.filter.DISPATCHER_REQUEST_PATH", jeusRequestWrapper.getRequest().getAttribute("jeus.servlet.filter.DISPATCHER_REQUEST_PATH"));
        }

        if (logger.isLoggable(JeusMessage_WebContainer2._3651_LEVEL)) {
            logger.log(JeusMessage_WebContainer2._3651_LEVEL, JeusMessage_WebContainer2._3651, this.path);
        }
    }

    /**
     * Runs the dispatch and converts its failures. After a successful dispatch that did not start
     * async processing, it also flushes and closes the response, so the caller cannot add to a
     * forwarded response.
     */
    private void doForward(final ExecutionWrapper wrapper, final ServletRequest request,
                           final ServletResponse response) throws IOException, ServletException {
        // set whether or not total process was successful
        boolean success = false;
        try {
            processCommonRequestDispatcher(wrapper, request, response);
            success = true;
        } catch (final FileNotFoundException fnfe) {
            WebProperties props = context.getContextProperties();
            if (props.FORWARD_FILENOTFOUND.value) {
                throw new NotFoundException(this.path);
            }
            throw new ServletException(JeusMessageBundles.getMessage(JeusMessage_WebContainer1._2204,
                    new Object[]{this.path}), fnfe);
        } catch (final IOException ioe) {
            /*
             * IOExceptions are sent raw up the filter chain to be handled
             */
            throw ioe;
        } catch (final ServletException se) {    // ServletException are handled according to FORWARD_FILENOTFOUND
            if (logger.isLoggable(JeusMessage_WebContainer1._2205_LEVEL)) {
                logger.log(JeusMessage_WebContainer1._2205_LEVEL, JeusMessage_WebContainer1._2205, this.path, se);
            }
            WebProperties props = context.getContextProperties();
            if (props.FORWARD_FILENOTFOUND.value) {
                // Only a FileNotFoundException root cause is converted; every other
                // ServletException is rethrown unchanged whether or not the property is set.
                if (se.getRootCause() instanceof FileNotFoundException) {
                    throw new NotFoundException(this.path, se.getRootCause());
                }
                throw se;
            }
            throw se;
        } catch (final Throwable th) { // The Throwable except for the above are catched.
            if (logger.isLoggable(JeusMessage_WebContainer2._3429_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3429_LEVEL, JeusMessage_WebContainer2._3429, this.path, th);
            }
            throw new ServletException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3429,
                    new Object[]{this.path}), th);
        } finally {
            /*
             * After a successful, non-async forward, flush the buffer on the
             * outermost response and close its writer or output stream.
             */
            if (success && !request.isAsyncStarted()) {
                // The forwardFlushPhase flag is true only while this flush runs, and the inner
                // finally resets it even if flushBuffer throws.
                try {
                    WebServerOutputStream.forwardFlushPhase.set(Boolean.TRUE);
                    response.flushBuffer();
                } finally {
                    WebServerOutputStream.forwardFlushPhase.set(Boolean.FALSE);
                }
                // getWriter throws IllegalStateException when the target already used
                // getOutputStream, and in that case the output stream is closed instead.
                try {
                    final PrintWriter pw = response.getWriter();
                    pw.close();
                } catch (final IllegalStateException e) {
                    final OutputStream os = response.getOutputStream();
                    os.close();
                }
            }
        }
    }

    /**
     * Include the response from the resource.
     *
     * @param request  a ServletRequest Object.
     * @param response a ServletResponse Object.
     * @throws ServletException if a servlet exception occurred.
     * @throws IOException      if an input or output exception occurred.
     */
    @Override
    public void include(final ServletRequest request, final ServletResponse response)
            throws ServletException, IOException {
        // A dispatch path containing '#' is logged and skipped: nothing is included and no
        // exception reaches the caller.
        if (this.path != null) {
            if(this.path.contains("#")) {
                if (logger.isLoggable(JeusMessage_WebContainer2._3625_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3625_LEVEL, JeusMessage_WebContainer2._3625, this.path);
                }
                return;
            }
        }

        final ServletRequest outerRequest;
        final ServletRequestWrapper jeusRequestWrapper;
        final ServletResponse outerResponse;
        final ServletResponseWrapper jeusResponseWrapper;
        final ExecutionWrapper wrapper;
        ServletRequest originalRequest = unwrapRequest(request);
        // Include also wraps the response, and it is unwrapped the same way as the request so that
        // the response wrapper can be spliced in.
        ServletResponse originalResponse = unwrapResponse(response);
        if (originalRequest instanceof HttpServletRequest) {
            HttpServletRequest httpRequest = (HttpServletRequest) originalRequest;
            // The caller's INCLUDE_CONTEXT_PATH attribute (null on a first include) is passed to
            // the wrapper along with the dispatch path.
            final IncludeHttpRequest includeRequest = new IncludeHttpRequest(httpRequest, context, this.path,
                    (String) httpRequest.getAttribute(INCLUDE_CONTEXT_PATH));
            outerRequest = injectRequestWrapper(request, includeRequest);
            jeusRequestWrapper = includeRequest;
            final ApplicationHttpResponse includeResponse =
                    new ApplicationHttpResponse((HttpServletResponse) originalResponse, true);
            outerResponse = injectResponseWrapper(response, includeResponse);
            jeusResponseWrapper = includeResponse;
            // In both branches include leaves the caller's request paths in place; the target
            // location appears only in the include attributes, which a named include does not set.
            if (this.servletWrapper != null) {
                wrapper = this.servletWrapper;
            } else {
                final MapperResult<ExecutionWrapper> result = findMapper(this.path);
                wrapper = result.wrapper();

                // update Query String
                if (this.queryString != null) {
                    // As in forward, the dispatch query always adds parameters, and
                    // INCLUDE_KEEP_ORIGINAL_QUERY_STRING decides whether getQueryString still
                    // returns the caller's query string.
                    includeRequest.setQueryParams(queryString);
                    WebProperties props = context.getContextProperties();
                    if (!props.INCLUDE_KEEP_ORIGINAL_QUERY_STRING.value) {
                        includeRequest.setQueryString(queryString);
                    }
                }
                // check PathInfo & Parameter. may modify QueryString.
                includeRequest.setExtraParameter(requestPath.parameter());

                // Include attributes describe the target and are overwritten on every include. For
                // example, context "/app", servlet path "/inc" and path info "/x" give
                // "/app/inc/x".
                includeRequest.setAttribute(INCLUDE_REQUEST_URI
                        , getRequestUri(context.getContextPath(), result.servletPath(), result.pathInfo()));
                includeRequest.setAttribute(INCLUDE_CONTEXT_PATH, context.getContextPath());
                includeRequest.setAttribute(INCLUDE_SERVLET_PATH, result.servletPath());
                includeRequest.setAttribute(INCLUDE_PATH_INFO, result.pathInfo());
                includeRequest.setAttribute(INCLUDE_QUERY_STRING, queryString);
                String lookupPath = getLookupPath(result.servletPath(), result.pathInfo());
                // The mapping's match value is the lookup path, and its pattern is emptied when
                // the lookup path is "/". For example, servlet path "/inc" with no path info gives
                // lookup path "/inc" and keeps the mapper's URL pattern.
                includeRequest.setAttribute(INCLUDE_MAPPING, new HttpServletMappingImpl(lookupPath, wrapper.getName(),
                        "/".equals(lookupPath) ? "" : result.getUrlPattern()));
            }

            // Include attributes are also set through any application wrappers that sit above the
            // include wrapper.
            if (outerRequest != includeRequest) { // when filter resides between request-dispatch
                for (String key : DispatchAttributes.includeAttributeNames) {
                    outerRequest.setAttribute(key, includeRequest.getAttribute(key));
                }
            }

            // INCLUDE is set unconditionally here, replacing even an ERROR type, unlike forward.
            outerRequest.setAttribute("jeus.servlet.filter.DISPATCHER_TYPE", DispatcherType.INCLUDE);
            outerRequest.setAttribute("jeus.servlet.filter.DISPATCHER_REQUEST_PATH",
                    getLookupPath((String) includeRequest.getAttribute(INCLUDE_SERVLET_PATH),
                            (String) includeRequest.getAttribute(INCLUDE_PATH_INFO)));

        } else {
            final IncludeRequest includeRequest = new IncludeRequest(originalRequest);
            outerRequest = injectRequestWrapper(request, includeRequest);
            jeusRequestWrapper = includeRequest;
            final ApplicationResponse includeResponse = new ApplicationResponse(originalResponse, true);
            outerResponse = injectResponseWrapper(response, includeResponse);
            jeusResponseWrapper = includeResponse;
            if (this.servletWrapper != null) {
                wrapper = this.servletWrapper;
            } else {
                final MapperResult<ExecutionWrapper> result = findMapper(this.path);
                wrapper = result.wrapper();
            }

            // Non-HTTP includes set only the dispatcher type; no include attributes or lookup path
            // are prepared.
            outerRequest.setAttribute("jeus.servlet.filter.DISPATCHER_TYPE", DispatcherType.INCLUDE);
        }

        // IOException and ServletException pass through unchanged; any other throwable is wrapped
        // in a ServletException naming the path.
        try {
            processCommonRequestDispatcher(wrapper, outerRequest, outerResponse);
        } catch (final Throwable th) {
            if (th instanceof IOException) {
                throw (IOException) th;
            }
            if (th instanceof ServletException) {
                throw (ServletException) th;
            }
            throw new ServletException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3431,
                    new Object[]{this.path}), th);
        } finally {
            // remove ApplicationRequest/ApplicationResponse in outer request/response.
            ejectRequestWrapper(outerRequest, jeusRequestWrapper);
            // Both wrappers are unlinked. Nothing is flushed or closed, so the caller can keep
            // writing to the response after the include returns.
            ejectResponseWrapper(outerResponse, jeusResponseWrapper);

            if (outerRequest != jeusRequestWrapper) { // when filter resides between request-dispatch
                for (String key : DispatchAttributes.includeAttributeNames) {
                    outerRequest.setAttribute(key, jeusRequestWrapper.getRequest().getAttribute(key));
                }
            }
            outerRequest.setAttribute("jeus.servlet.filter.DISPATCHER_TYPE", jeusRequestWrapper.getRequest().getAttribute("jeus.servlet.filter.DISPATCHER_TYPE"));
            outerRequest.setAttribute("jeus.servlet.filter.DISPATCHER_REQUEST_PATH", jeusRequestWrapper.getRequest().getAttribute("jeus.servlet.filter.DISPATCHER_REQUEST_PATH"));
        }

        if (logger.isLoggable(JeusMessage_WebContainer2._3650_LEVEL)) {
            logger.log(JeusMessage_WebContainer2._3650_LEVEL, JeusMessage_WebContainer2._3650, this.path);
        }
    }

    /**
     * Unlike forward and include, this always maps the path and ignores servletWrapper, does not
     * wrap the response, and leaves the request wrapper in place. The prepared request is run
     * later on a pool thread by AsyncDispatcher.
     */
    public void asynchronousDispatch(final AsyncContextImpl asyncContext, final ExecutorService asyncDispatcherPool,
                                     final ServletRequest request, final ServletResponse response) {
        final ServletRequest outerRequest;
        ServletRequest originalRequest = unwrapRequest(request);
        // Mapping happens before the branch because both request types pass the mapped wrapper to
        // AsyncDispatcher.
        final MapperResult<ExecutionWrapper> result = findMapper(this.path);
        final ExecutionWrapper wrapper = result.wrapper();
        if (originalRequest instanceof HttpServletRequest) {
            HttpServletRequest httpRequest = (HttpServletRequest) originalRequest;
            final AsyncHttpRequest asyncRequest = new AsyncHttpRequest(httpRequest, context, this.path);
            outerRequest = injectRequestWrapper(request, asyncRequest);
            // set ServletPath & PathInfo of target.
            setRequestPath(asyncRequest, context.getContextPath(), result.servletPath(), result.pathInfo());

            // The dispatch query replaces both the query string and the parameters; unlike forward
            // and include, no property keeps the caller's query string.
            if (queryString != null) {
                asyncRequest.setQueryString(queryString);
                asyncRequest.setQueryParams(queryString);
            }
            // set extra parameters if PathInfo included.
            asyncRequest.setExtraParameter(requestPath.parameter());

            // The async attributes are set only on the first async dispatch; later dispatches copy
            // the existing values forward.
            if (httpRequest.getAttribute("javax.servlet.async.request_uri") == null) {
                asyncRequest.setAttribute("javax.servlet.async.request_uri", httpRequest.getRequestURI());
                asyncRequest.setAttribute("javax.servlet.async.context_path", httpRequest.getContextPath());
                asyncRequest.setAttribute("javax.servlet.async.servlet_path", httpRequest.getServletPath());
                asyncRequest.setAttribute("javax.servlet.async.path_info", httpRequest.getPathInfo());
                asyncRequest.setAttribute("javax.servlet.async.query_string", httpRequest.getQueryString());
                asyncRequest.setAttribute("javax.servlet.async.mapping", httpRequest.getHttpServletMapping());
            } else {
                for (String key : DispatchAttributes.asyncAttributeNames) {
                    asyncRequest.setAttribute(key, httpRequest.getAttribute(key));
                }
            }

            if (outerRequest != asyncRequest) {
                for (String key : DispatchAttributes.asyncAttributeNames) {
                    outerRequest.setAttribute(key, asyncRequest.getAttribute(key));
                }
            }

            outerRequest.setAttribute("jeus.servlet.filter.DISPATCHER_TYPE", DispatcherType.ASYNC);
            outerRequest.setAttribute("jeus.servlet.filter.DISPATCHER_REQUEST_PATH",
                    getLookupPath(asyncRequest.getServletPath(), asyncRequest.getPathInfo()));
        } else {
            final AsyncRequest asyncRequest = new AsyncRequest(originalRequest);
            outerRequest = injectRequestWrapper(request, asyncRequest);
            outerRequest.setAttribute("jeus.servlet.filter.DISPATCHER_TYPE", DispatcherType.ASYNC);
        }
        // The async context records the dispatch before the task is submitted, so its state is
        // already updated when a pool thread starts AsyncDispatcher.
        asyncContext.asyncDispatched();
        asyncDispatcherPool.execute(new AsyncDispatcher(this.context, asyncContext, outerRequest, response, wrapper, this.path));
    }

    /**
     * Performs the actual dispatch.
     *
     * @param request  The servlet request to be dispatched
     * @param response The servlet response to be dispatched
     * @throws ServletException if this exception occurred.
     * @throws IOException      if this exception occurred.
     */
    private void processCommonRequestDispatcher(final ExecutionWrapper executionWrapper,
                                                final ServletRequest request, final ServletResponse response)
            throws ServletException, IOException {
        // A request event is built only when the target context differs from the current one. A
        // dispatch within the same context fires no listener events.
        Context currentWebContext = WebAppContextSwitch.getCurrentWebContext();
        ServletRequestEvent servletRequestEvent = null;
        if (this.context != currentWebContext) {
            servletRequestEvent = new ServletRequestEvent(this.context, request);
        }

        // The container's own request and response are read from the execution-context stacks and
        // handed to the context switch along with the target servlet.
        HttpServletRequestImpl originalRequest =
                (HttpServletRequestImpl) ExecutionContext.getFromContextStacks("jeus.servlet.engine.request_instance");
        HttpServletResponseImpl originalResponse =
                (HttpServletResponseImpl) ExecutionContext.getFromContextStacks("jeus.servlet.engine.response_instance");
        // preContextSwitch must be paired with postContextSwitch, which the finally block
        // guarantees even when a filter or servlet throws.
        WebAppContextSwitch.preContextSwitch(context, originalRequest, originalResponse, executionWrapper);
        if (servletRequestEvent != null) {
            ListenerManager listenerManager = this.context.getListenerManager();
            listenerManager.fireRequestInitializedEvent(servletRequestEvent);
        }
        try {
            // A null chain means no filter applies to this dispatch, so the servlet is executed
            // directly.
            final FilterChainImpl filterChain = FILTER_FACTORY.createFilterChain(executionWrapper, request);
            if (filterChain != null) {
                filterChain.doFilter(request, response);
            } else {
                executionWrapper.executeServlet(request, response);
            }
        } finally {
            // The destroyed event fires before postContextSwitch, while the target context is
            // still the current one, mirroring the initialized event fired after preContextSwitch.
            if (servletRequestEvent != null) {
                ListenerManager listenerManager = this.context.getListenerManager();
                listenerManager.fireRequestDestroyedEvent(servletRequestEvent);
            }
            WebAppContextSwitch.postContextSwitch();
        }
    }

    /**
     * Obtain the servlet path used to create this RequestDispatcher.
     */
    public String getPath() {
        return this.path;
    }

    /**
     * Peels wrappers until it reaches the first container dispatch wrapper or a request that is
     * not a wrapper. For example, FilterWrapper→ForwardHttpRequest→base returns the
     * ForwardHttpRequest, while FilterWrapper→base returns base.
     */
    private ServletRequest unwrapRequest(ServletRequest request) {
        while (!(request instanceof ApplicationRequest || request instanceof ApplicationHttpRequest) &&
                request instanceof ServletRequestWrapper) {
            request = ((ServletRequestWrapper) request).getRequest();
        }
        return request;
    }

    /**
     * Places toInject directly above the request it wraps and returns the new outermost request.
     * For example, with chain F→R and toInject wrapping R, F is relinked to give F→toInject→R and
     * F is returned; with no wrappers (outerRequest is R), toInject itself is returned.
     */
    private ServletRequest injectRequestWrapper(ServletRequest outerRequest, ServletRequestWrapper toInject) {
        ServletRequestWrapper outerRequestWrapper = null;
        ServletRequest request = outerRequest;
        // Precondition: the request that toInject wraps must be reachable from outerRequest; it is
        // here, because each wrapper is built around the result of unwrapRequest on the same
        // chain.
        for (; ; ) {
            if (request == toInject.getRequest()) {
                if (outerRequestWrapper == null) {
                    outerRequest = toInject;
                } else {
                    outerRequestWrapper.setRequest(toInject);
                }
                break;
            }
            if (request instanceof ServletRequestWrapper) {
                outerRequestWrapper = (ServletRequestWrapper) request;
                request = ((ServletRequestWrapper) request).getRequest();
            }
        }
        return outerRequest;
    }

    /**
     * Relinks the wrapper above toEject to toEject's inner request. If toEject is outermost there
     * is nothing to relink, and if it is not found in the chain the chain is left unchanged.
     */
    private void ejectRequestWrapper(ServletRequest outerRequest, ServletRequestWrapper toEject) {
        if (toEject == null) {
            return;
        }

        // Look for the wrapper to eject in the current request.
        ServletRequestWrapper parent = null;
        ServletRequest request = outerRequest;
        while (request != toEject) {
            if (request instanceof ServletRequestWrapper) {
                parent = (ServletRequestWrapper) request;
                request = ((ServletRequestWrapper) request).getRequest();
            } else {
                // The wrapper is not in the outer request.
                return;
            }
        }
        if (parent != null) {
            parent.setRequest(toEject.getRequest());
        }
    }

    /**
     * Same walk as unwrapRequest, stopping at ApplicationResponse or ApplicationHttpResponse.
     */
    private ServletResponse unwrapResponse(ServletResponse response) {
        while (!(response instanceof ApplicationResponse || response instanceof ApplicationHttpResponse) &&
                response instanceof ServletResponseWrapper) {
            response = ((ServletResponseWrapper) response).getResponse();
        }
        return response;
    }

    /**
     * Same splicing as injectRequestWrapper, applied to the response chain.
     */
    private ServletResponse injectResponseWrapper(ServletResponse outerResponse, ServletResponseWrapper toInject) {
        ServletResponseWrapper outerResponseWrapper = null;
        ServletResponse response = outerResponse;
        for (; ; ) {
            if (response == toInject.getResponse()) {
                if (outerResponseWrapper == null) {
                    outerResponse = toInject;
                } else {
                    outerResponseWrapper.setResponse(toInject);
                }
                break;
            }
            if (response instanceof ServletResponseWrapper) {
                outerResponseWrapper = (ServletResponseWrapper) response;
                response = ((ServletResponseWrapper) response).getResponse();
            }
        }
        return outerResponse;
    }

    /**
     * Same unlinking as ejectRequestWrapper, applied to the response chain.
     */
    private void ejectResponseWrapper(ServletResponse outerResponse, ServletResponseWrapper toEject) {
        if (toEject == null) {
            return;
        }

        // Look for the wrapper to eject in the current response.
        ServletResponseWrapper parent = null;
        ServletResponse response = outerResponse;
        while (response != toEject) {
            if (response instanceof ServletResponseWrapper) {
                parent = (ServletResponseWrapper) response;
                response = ((ServletResponseWrapper) response).getResponse();
            } else {
                // The wrapper is not in the outer response.
                return;
            }
        }
        if (parent != null) {
            parent.setResponse(toEject.getResponse());
        }
    }

    /**
     * A RedirectExecutionWrapper result triggers a second lookup with a trailing slash, e.g.
     * "/docs" becomes "/docs/". The second result is returned as is, whatever servlet it names.
     */
    private MapperResult<ExecutionWrapper> findMapper(final String servletPath) {
        MapperResult<ExecutionWrapper> result = context.getServletByPath(servletPath);

        if (result.wrapper() instanceof RedirectExecutionWrapper) {
            result = context.getServletByPath(servletPath + '/');
        }

        return result;
    }

    /**
     * Sets the context path, request URI, servlet path and path info together, so the URI always
     * matches the three parts it is built from.
     */
    private void setRequestPath(final ApplicationHttpRequest wrapper, String contextPath, String servletPath, String pathInfo) {
        String requestUri = getRequestUri(contextPath, servletPath, pathInfo);

        wrapper.setContextPath(contextPath);
        wrapper.setRequestURI(requestUri);
        wrapper.setServletPath(servletPath);
        wrapper.setPathInfo(pathInfo);
    }

    /**
     * Null parts count as empty. For example, "/app", "/inc" and "/x" give "/app/inc/x", and
     * "/app", "/inc" and null give "/app/inc".
     */
    private String getRequestUri(String contextPath, String servletPath, String pathInfo) {
        String requestUri;
        // A context path of "/" is dropped, so "/" with "/inc" gives "/inc" rather than "//inc".
        if (contextPath.equals("/")) {
            requestUri = ((servletPath != null) ? servletPath : "") + ((pathInfo != null) ? pathInfo : "");
        } else {
            requestUri = contextPath + ((servletPath != null) ? servletPath : "") + ((pathInfo != null) ? pathInfo : "");
        }
        return  requestUri;
    }

    /**
     * Returns null when there is no servlet path; otherwise the servlet path plus any path info,
     * e.g. "/t" and "/x" give "/t/x".
     */
    private String getLookupPath(String servletPath, String pathInfo) {
        if (servletPath == null) {
            return null;
        }
        return pathInfo == null ? servletPath : servletPath + pathInfo;
    }

    @Override
    public String toString(){
        // The label is built lazily and cached in the volatile field. Two threads may both build
        // it, in which case the last write is kept.
        String debugName = this.debugName;
        if (debugName == null) {
            StringBuilder builder = new StringBuilder();
            // The path is shown when present; a named dispatcher shows "name=" followed by its
            // servlet's name.
            builder.append("RequestDispatcher[").append((this.path != null) ? this.path :
                    "name=" + this.servletWrapper.getName()).append("]");
            debugName = builder.toString();
            this.debugName = debugName;
        }
        return debugName;
    }
}
