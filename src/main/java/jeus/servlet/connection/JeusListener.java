/*
 * Accepts connections handed over by a shared transport server and turns each into a
 * selector-driven stream. init looks up the server named by the descriptor's listener reference
 * and fails if none exists; start and stop register and unregister this object as that server's
 * accept listener. For each accepted transport, onAccept builds a listener socket and a stream
 * handler through the component creator, starts the transport and registers the handler with the
 * server's selector, undoing the transport if any step fails. Subclasses supply the request
 * processor.
 */
package jeus.servlet.connection;

import java.util.logging.Level;

import jeus.io.Selector;
import jeus.io.handler.StreamContentReceiver;
import jeus.io.handler.StreamHandler;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.ContainerException;
import jeus.servlet.engine.RequestProcessor;
import jeus.servlet.engine.ServletSocket;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.logger.message.JeusMessage_WebContainer1;
import jeus.transport.Transport;
import jeus.transport.TransportServer;
import jeus.transport.unification.UnifiedServerTransport;
import jeus.transport.unification.UnifiedTransportAcceptListener;
import jeus.transport.unification.UnifiedTransportConfig;
import jeus.transport.unification.UnifiedTransportServer;
import jeus.transport.unification.UnifiedTransportSocket;
import jeus.util.message.JeusMessageBundles;

public abstract class JeusListener extends WebAdaptor implements UnifiedTransportAcceptListener, StreamContentReceiver {
  /**
   * Set by init or setUnifiedTransportServer; start, stop, onAccept and getSelector all rely on
   * it.
   */
  protected UnifiedTransportServer unifiedTransportServer;
  /**
   * Factory for each connection's socket wrapper and its content handler creator.
   */
  protected final ListenerComponentCreator componentCreator;
  /**
   * Overwritten on every accepted connection, so it holds only the most recent handler.
   */
  protected NIOStreamHandler listenerStreamHandler;

  protected JeusListener(WebContainerManager webContainerManager, ConnectionDescriptor connectionDescriptor, ListenerComponentCreator componentCreator) {
    super(webContainerManager, connectionDescriptor);
    this.componentCreator = componentCreator;
  }

  public void run() {
  }

  @Override
  public ThreadPoolManager[] getThreadPoolManager() {
    // This listener exposes no thread pool managers, so callers receive null.
    return null;
  }

  public void init() throws ContainerException {
    super.init();

    String listenerRefName = connectionDescriptor.getServerListenerRefName();
    // Looks the server up by reference name; a missing server is reported with this listener's id
    // and that name.
    unifiedTransportServer = UnifiedTransportServer.getUnifiedTransportServer(listenerRefName);
    if (unifiedTransportServer == null) {
      throw new ContainerException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1060, new Object[]{id, listenerRefName}));
    }
  }

  public void setUnifiedTransportServer(UnifiedTransportServer transportServer) {
    this.unifiedTransportServer = transportServer;
  }

  public void start() throws ContainerException {
    // Does nothing when no server is set, so start before init registers nothing.
    if (unifiedTransportServer != null) {
      unifiedTransportServer.register(this);
    }
  }

  public void stop() {
    if (unifiedTransportServer != null) {
      unifiedTransportServer.unregister(this);
    }
  }

  public void destroy() {
    super.destroy();
  }

  public void onAccept(TransportServer transportServer, Transport transport) {
    UnifiedTransportSocket unifiedTransportSocket = ((UnifiedServerTransport) transport).getSocket();
    try {
      ListenerSocket listenerSocket = componentCreator.makeListenerSocket(unifiedTransportSocket.getSocket(), this);
      UnifiedTransportConfig config = unifiedTransportServer.getConfig();
      listenerStreamHandler = new NIOStreamHandler(listenerSocket, unifiedTransportSocket.getJeusSocketChannel(), this, componentCreator.getStreamContentHandlerCreator(this),
        config.getWriteLimit(), config.getWriteRestart(), config.getWriteRepeatCount());
      listenerStreamHandler.setContinuousMessageRead(false);
      // The handler is attached to the socket before the transport starts, and selector
      // registration comes last.
      listenerSocket.setStreamHandler(listenerStreamHandler);
      transport.start();
      listenerStreamHandler.registerTo(getSelector());
    } catch (Throwable th) {
      // At FINE the throwable is logged too; otherwise only the socket is logged at the message's
      // own level.
      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, JeusMessage_WebContainer0._1050, unifiedTransportSocket, th);
      } else if (logger.isLoggable(JeusMessage_WebContainer0._1050_LEVEL)) {
        logger.log(JeusMessage_WebContainer0._1050_LEVEL, JeusMessage_WebContainer0._1050, unifiedTransportSocket);
      }
      // A running transport is stopped; one that never started has its raw socket closed instead,
      // and errors in this cleanup are ignored.
      if (transport.isRunning()) {
        try {
          transport.stop();
        } catch (Throwable ignored) {
        }
      } else {
        try {
          unifiedTransportSocket.getSocket().close();
        } catch (Throwable ignored) {
        }
      }
    }
  }

  public Selector getSelector() {
    // Accepted streams share the transport server's selector, so this needs a server set by init
    // or setUnifiedTransportServer.
    return unifiedTransportServer.getSelector();
  }

  public String getNameForALPN() {
    return null;
  }

  public boolean isSelectable() {
    return true;
  }

  public boolean needDirectDispatch() {
    return true;
  }

  public boolean requireSequentialProcess() {
    return true;
  }

  public abstract RequestProcessor newRequestProcessor(ServletSocket socket);

  public void receiveException(Exception exception, StreamHandler reader) {
    // The detailed message carries the full exception; the fallback logs the listener id and only
    // the exception's string form.
    if (logger.isLoggable(JeusMessage_WebContainer1._2209_LEVEL)) {
      logger.log(JeusMessage_WebContainer1._2209_LEVEL, JeusMessage_WebContainer1._2209, reader, exception);
    } else if (logger.isLoggable(JeusMessage_WebContainer1._2210_LEVEL)) {
      logger.log(JeusMessage_WebContainer1._2210_LEVEL, JeusMessage_WebContainer1._2210, id, reader, exception.toString());
    }
  }

}
