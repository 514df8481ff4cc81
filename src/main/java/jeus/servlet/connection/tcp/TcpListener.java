/*
 * Listener that accepts raw TCP requests and dispatches them to servlet request processors. init
 * loads a dispatcher config class by name, wraps it, and records whether that class declares a
 * long body-length method. The wrapper is later handed to content readers and to each socket.
 * receiveContent receives each parsed TcpRequest, prepares the socket for worker-side processing,
 * and then either queues a TCPRequestProcessor on the listener's thread pool or runs it on the
 * calling thread. init must complete before any content arrives, because the wrapper is only
 * assigned there.
 */
package jeus.servlet.connection.tcp;

import java.lang.reflect.Method;

import jeus.io.buffer.Buffer;
import jeus.io.handler.StreamHandler;
import jeus.server.Server;
import jeus.server.classloader.RootClassLoaderHelper;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connection.JeusListener;
import jeus.servlet.engine.ContainerException;
import jeus.servlet.engine.RequestHeaderAdaptor;
import jeus.servlet.engine.RequestProcessor;
import jeus.servlet.engine.ServletSocket;
import jeus.servlet.engine.TCPRequestProcessor;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.tcp.TCPDispatcherConfig;
import jeus.servlet.tcp.TCPDispatcherConfigWrapper;
import jeus.servlet.tcp.TcpRequest;
import jeus.transport.TransportException;
import jeus.transport.unification.UnifiedTransportServer;
import jeus.transport.unification.protocol.NetworkProtocol;
import jeus.util.message.JeusMessageBundles;

public class TcpListener extends JeusListener {

    /**
     * Set only by init; stays null until init succeeds.
     */
    private TCPDispatcherConfigWrapper wrapper;
    /**
     * Fully qualified name of the TCPDispatcherConfig implementation, taken from the connection
     * descriptor.
     */
    private String dispatcherConfigClass;

    public TcpListener(WebContainerManager webContainerManager, ConnectionDescriptor descriptor) throws ContainerException {
        super(webContainerManager, descriptor, new TcpListenerComponentCreator());
        dispatcherConfigClass = descriptor.getDispatcherConfigClass();
    }

    @Override
    public void init() throws ContainerException {
        super.init();

        // This listener must not share the server's base unified transport server; being the same
        // instance is rejected with an error naming this listener's id.
        UnifiedTransportServer exclusiveUnifiedTransportServer = Server.getInstance().getBaseUnifiedTransportServer();

        if (unifiedTransportServer == exclusiveUnifiedTransportServer) {
            throw new ContainerException(JeusMessageBundles.getMessage(
                    JeusMessage_WebContainer0._1018, new Object[]{id}));
        }

        try {

            // The class is loaded through the root class loader and instantiated with newInstance,
            // so it needs an accessible no-argument constructor and must implement
            // TCPDispatcherConfig.
            Class<?> clazz = RootClassLoaderHelper.loader.loadClass(dispatcherConfigClass);

            TCPDispatcherConfig config = (TCPDispatcherConfig) clazz.newInstance();
            wrapper = new TCPDispatcherConfigWrapper(config);
            wrapper.init();

            // long body lengths are used only when the config class declares getBodyLengthLong(byte[])
            Method method;
            try {
                // getDeclaredMethod finds only methods declared on this exact class, so a
                // getBodyLengthLong inherited from a superclass leaves the flag unset.
                method = clazz.getDeclaredMethod("getBodyLengthLong", byte[].class);
            } catch (NoSuchMethodException e) {
                method = null;
            }

            if (method != null) {
                wrapper.setUseBodyLengthLong(true);
            } else {
                if (logger.isLoggable(JeusMessage_WebContainer2._3045_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3045_LEVEL, JeusMessage_WebContainer2._3045, clazz);
                }
            }
        } catch (Throwable th) {
            throw new ContainerException(JeusMessageBundles.getMessage(
                    JeusMessage_WebContainer2._3059, new Object[]{id, dispatcherConfigClass}), th);
        }
    }

    public NetworkProtocol getProtocol() {
        return TCP.getInstance();
    }

    /**
     * Singleton protocol reported as exclusive; recognize returns OK for every buffer without
     * inspecting its bytes.
     */
    private static class TCP implements NetworkProtocol {

        private static final NetworkProtocol instance = new TCP();

        public static NetworkProtocol getInstance() {
            return instance;
        }

        public String getName() {
            return "TCP-Servlet";
        }

        public boolean isExclusive() {
            return true;
        }

        public Result recognize(Buffer buf) throws TransportException {
            return Result.OK;
        }
    }

    public TCPDispatcherConfigWrapper getTCPDispatcherConfigWrapper() {
        return wrapper;
    }

    /**
     * Creates a new processor for each call, bound to this listener's manager, descriptor and the
     * given socket.
     */
    @Override
    public RequestProcessor newRequestProcessor(ServletSocket socket) {
        return new TCPRequestProcessor(webContainerManager, connectionDescriptor, socket);
    }

    @Override
    public void receiveContent(Object content, StreamHandler handler, byte[] data) {

        // Looks up the thread pools registered under this listener's id and uses only the first
        // one; with no entry, processing falls back to the calling thread.
        ThreadPoolManager threadPoolManager = null;
        ThreadPoolManager[] threadPoolManagers = webContainerManager.getThreadPoolManagersMap().get(id);
        if (threadPoolManagers != null) {
            threadPoolManager = threadPoolManagers[0];
        }

        // The handler's socket must be a TcpListenerSocket, which TcpListenerComponentCreator
        // creates for this listener.
        TcpListenerSocket socket = (TcpListenerSocket) handler.getSocket();
        socket.requestReadDone();
        RequestHeaderAdaptor adaptor = new RequestHeaderAdaptor((TcpRequest) content);
        // The socket gets the request header and the dispatcher config before it is handed on, so
        // that the processor and isKeepAlive can read them.
        socket.setRequestHeader(adaptor);
        socket.setTCPDispatcherConfigWrapper(wrapper);
        // Switches to the timeout handler that does nothing, so an idle timeout does not close the
        // connection while a worker owns the request.
        socket.setTimeoutHandler(TcpTimeoutHandler.IN_WORKER.getInstance());

        if (threadPoolManager != null) {
            threadPoolManager.offerProcessor(newRequestProcessor(socket));
        } else {
            RequestProcessor requestProcessor = newRequestProcessor(socket);
            requestProcessor.run();
        }
    }
}
