/*
 * Routes content decoded from HTTP connections to request processing. receiveContent receives a
 * new request, a piece of body, an HTTP/2 stream or a trailer map. Requests under admin context
 * paths get a 404 or waiting page when the listener or server is not set up to serve them. Other
 * requests get header and timeout state on the socket and a processor on an executor chosen by
 * path, with a special branch for caller-thread execution. Body pieces and trailers go to the
 * socket, and HTTP/2 streams run on the fallback executor.
 */
package jeus.servlet.connection.http;

import java.util.Collection;
import java.util.concurrent.Executor;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.io.handler.StreamHandler;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.server.Server;
import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connection.JeusListener;
import jeus.servlet.connection.UpgradeHandler;
import jeus.servlet.connection.unified.http2.Http2Settings;
import jeus.servlet.connection.unified.http2.Http2StreamSocket;
import jeus.servlet.connection.unified.http2.Http2WriteProcessor;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.ContextHolder;
import jeus.servlet.engine.ExecutionWrapper;
import jeus.servlet.engine.HttpRequestProcessor;
import jeus.servlet.engine.RequestHeaderAdaptor;
import jeus.servlet.engine.RequestProcessor;
import jeus.servlet.engine.ServletSocket;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.VirtualHost;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.descriptor.Http2Descriptor;
import jeus.servlet.engine.descriptor.HttpConnectionDescriptor;
import jeus.servlet.engine.mapper.MapperResult;
import jeus.servlet.executor.Case;
import jeus.servlet.executor.ExecutorManager;
import jeus.servlet.http.CaseInsensitiveHeaderNameMap;
import jeus.servlet.http.HttpBody;
import jeus.servlet.http.HttpRequest;
import jeus.servlet.util.PathUtil;
import jeus.transport.unification.protocol.HTTP;
import jeus.transport.unification.protocol.NetworkProtocol;
import jeus.util.logging.JeusLogger;
import jeus.util.pool.ManagedThreadPool;
import jeus.util.pool.ManagedThreadPoolFactory;
import jeus.util.server.constants.SystemAppID;

public class HttpListener extends JeusListener {
	/**
	 * Non-null only when the connection descriptor has an HTTP/2 section; when set, it also
	 * switches the ALPN name to h2.
	 */
	private Http2Settings serverSettings;
	private Http2WriteProcessor http2WriteProcessor;

	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener");

	public HttpListener(WebContainerManager wmManager, ConnectionDescriptor connectionDescriptor) {
		super(wmManager, connectionDescriptor, new HttpListenerComponentCreator());

		Http2Descriptor http2Descriptor = ((HttpConnectionDescriptor) connectionDescriptor).getHttp2Descriptor();
		if (http2Descriptor != null) {
			serverSettings = new Http2Settings(http2Descriptor);
		}
	}

	public Http2Settings getHttp2Settings() {
		return serverSettings;
	}

	/**
	 * Creates the write processor on first call and reuses it afterward; synchronized so
	 * concurrent callers share one instance. Returns null, on this and every later call, when no
	 * HTTP/2 section is configured.
	 */
	public synchronized Http2WriteProcessor getHttp2WriteProcessor() {
		if (http2WriteProcessor != null) {
			return http2WriteProcessor;
		}

		Http2Descriptor http2Descriptor = ((HttpConnectionDescriptor) connectionDescriptor).getHttp2Descriptor();
		if (http2Descriptor != null) {
			http2WriteProcessor = new Http2WriteProcessor("Http2WriteProcessor for listener " + getId());
		}

		return http2WriteProcessor;
	}

	@Override
	public boolean requireSequentialProcess() {
		return false;
	}

	public NetworkProtocol getProtocol() {
		return HTTP.getInstance();
	}

	@Override
	public String getNameForALPN() {
		if (serverSettings != null) {
			// requires HTTP/2
			return "h2";
		}
		return super.getNameForALPN();
	}

	@Override
	public RequestProcessor newRequestProcessor(ServletSocket socket) {
		return new HttpRequestProcessor(webContainerManager, connectionDescriptor, socket);
	}

	@Override
	public void receiveContent(Object original, StreamHandler streamHandler, byte[] lastProcessed) {
		HttpListenerSocket socket = (HttpListenerSocket) streamHandler.getSocket();
		// A connection with an upgrade handler sends all its content through that handler instead
		// of the HTTP branches below.
		UpgradeHandler upgradeHandler = socket.getUpgradeHandler();
		if (upgradeHandler != null) {
			upgradeHandler.dispatch(original, streamHandler);
			return;
		}

		if (original instanceof HttpRequest) {
			HttpRequest httpRequest = (HttpRequest) original;
			final String path = httpRequest.getRequestUri();

			// admin request?
			if (PathUtil.isSubpath(path, webContainerManager.getAdminContextPaths())) {
				// A listener not enabled for admin HTTP answers admin paths with a 404 page
				// written and closed on the system thread pool.
				if (connectionDescriptor.isAdminHttp() == false) {
					ManagedThreadPool threadPool = ManagedThreadPoolFactory.getSystemThreadPool();
					threadPool.submit(new ErrorPageWriteTask((NIOStreamHandler) streamHandler, 404));
					return;
				}

				final JEUSConfigurationRoot configurationRoot = JEUSConfigurationRoot.getInstance();
				JEUSDomainDescriptor domainDescriptor = configurationRoot.getDomainDescriptor();
				if (Server.getInstance().isAdminServer() && domainDescriptor.isEnableWebAdmin()) {
					// On the admin server with web admin enabled, a waiting page is written unless
					// the system virtual host maps the path to the web admin context and that
					// context is serviceable. On other servers, admin paths continue to normal
					// dispatch.
					boolean isRequestNeededWait = true;
					VirtualHost systemVirtualHost = webContainerManager.getSystemVirtualHost();
					ContextHolder contextHolder = systemVirtualHost.getContextHolder(path);
					if (contextHolder != null) {
						Context context = contextHolder.getContext(null);
						if (context.getContextName().equals(SystemAppID.WEBADMIN.id) &&
								context.isServiceable()) {
							isRequestNeededWait = false;
						}
					}

					if (isRequestNeededWait) {
						ManagedThreadPool threadPool = ManagedThreadPoolFactory.getSystemThreadPool();
						threadPool.submit(new WaitingPageWriteTask((NIOStreamHandler) streamHandler));
						return;
					}
				}
			}

			ExecutorManager executorManager = webContainerManager.getExecutorManager(id);
			// The executor is selected by the request path, exposed through this Case.
			Executor executor = executorManager.getExecutor(new Case() {
				@Override
				public String path() {
					return path;
				}
			});

			RequestHeaderAdaptor requestHeaderAdaptor = new RequestHeaderAdaptor(httpRequest);
			socket.setRequestHeader(requestHeaderAdaptor);
			socket.setTimeoutHandler(HttpTimeoutHandler.IN_WORKER.getInstance());

			// For the caller executor, contexts are matched by walking up the path. For example,
			// /app/a/b is tried as /app/a/b, /app/a, /app, then /, where / also matches a context
			// whose path is empty. The walk stops at the first level where any context matches. If
			// that context maps the full path to the servlet with the fixed name checked below,
			// the request runs on this thread.
			if (executor == ExecutorManager.CALLER_EXECUTOR) {
				boolean isResponseChecked = false;
				Collection<Context> contexts = getWebContainerManager().getSnapshotContextList();
				String resolvedPath = path;
				// walk up the path until a context matches it
				childLoop:
				while (!isResponseChecked) {
					for (Context context : contexts) {
						if (context.getContextPath().equals(resolvedPath) || (context.getContextPath().isEmpty() && "/".equals(resolvedPath))) {
							isResponseChecked = true;
							MapperResult<ExecutionWrapper> result = context.getServletByPath(path);
							if (result.wrapper().getName().equals("ProObjectHttpEndpointServlet")) {
								socket.setExecutor(ExecutorManager.CALLER_EXECUTOR);
								newRequestProcessor(socket).run();
								return;
							}
						}
					}

					if (isResponseChecked) {
						continue;
					}
					int p = resolvedPath.lastIndexOf('/');
					if (p > -1 && resolvedPath.length() > 1) {
						resolvedPath = resolvedPath.substring(0, p);
						if (resolvedPath.length() == 0) // root
							resolvedPath = "/";
					} else {
						break childLoop;
					}
				}

				// Otherwise, if this listener has a thread pool manager with a web executor, the
				// request runs there. Only when neither exists does it use the executor chosen
				// above.
				ThreadPoolManager[] threadPoolManagers = webContainerManager.getThreadPoolManagersMap().get(id);
				if (threadPoolManagers != null) {
					Executor webExecutor = threadPoolManagers[0].getWebThreadPoolExecutor();
					if (webExecutor != null) {
						socket.setExecutor(webExecutor);
						webExecutor.execute(newRequestProcessor(socket));
						return; // each request is processed once
					}
				}
			}

			socket.setExecutor(executor);
			executor.execute(newRequestProcessor(socket));
		} else if (original instanceof HttpBody) {
			HttpBody httpBody = (HttpBody) original;
			// Body bytes read after the request header go to the socket for the processor already
			// running.
			socket.onRead(httpBody.getBuffer());
		} else if (original instanceof Http2StreamSocket) {
			ExecutorManager executorManager = webContainerManager.getExecutorManager(id);
			// Each HTTP/2 stream is a socket of its own and gets a separate processor on the
			// fallback executor, with no path-based selection.
			Executor executor = executorManager.getFallbackExecutor();
			Http2StreamSocket http2Socket = (Http2StreamSocket) original;
			http2Socket.setExecutor(executor);
			executor.execute(newRequestProcessor(http2Socket));
		} else if (original instanceof CaseInsensitiveHeaderNameMap) {
			// Trailers read after their request ended belong to no request: reading goes on with
			// the next request.
			if (socket.isRequestDone()) {
				socket.getStreamHandler().notifyMessageProcessDone();
				return;
			}
			// A trailer map that arrives while the request is still open is stored on the socket,
			// and then onRead is called with no new body bytes.
			socket.setTrailerMap((CaseInsensitiveHeaderNameMap) original);
			socket.onRead(null);
		}
	}
}
