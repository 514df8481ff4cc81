/*
 * Dispatches decoded AJP13 content from a connection to request processing. The content reader
 * hands receiveContent either a parsed request or a raw buffer. If the socket is idle, the first
 * delivery is recorded on it as header or body, the socket is marked as in a worker, and a
 * processor is started. That processor is queued on the first thread pool manager registered for
 * this listener id, or runs on the calling thread when none is registered. Deliveries that arrive
 * while the socket is in a worker go to the socket as further body data.
 */
package jeus.servlet.connection.ajp13;

import jeus.io.buffer.Buffer;
import jeus.io.handler.StreamHandler;
import jeus.servlet.ajp13.Ajp13Request;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connection.JeusListener;
import jeus.servlet.engine.Ajp13RequestHeaderAdaptor;
import jeus.servlet.engine.Ajp13RequestProcessor;
import jeus.servlet.engine.ContainerException;
import jeus.servlet.engine.RequestProcessor;
import jeus.servlet.engine.ServletSocket;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.transport.unification.protocol.AJP13;
import jeus.transport.unification.protocol.NetworkProtocol;

public class Ajp13Listener extends JeusListener {
	public Ajp13Listener(WebContainerManager wmManager, ConnectionDescriptor connectionDescriptor) throws ContainerException {
		super(wmManager, connectionDescriptor, new Ajp13ListenerComponentCreator());
	}

	public NetworkProtocol getProtocol() {
		return AJP13.getInstance();
	}

	@Override
	public RequestProcessor newRequestProcessor(ServletSocket socket) {
		return new Ajp13RequestProcessor(webContainerManager, connectionDescriptor, socket);
	}

	@Override
	public void receiveContent(Object content, StreamHandler streamHandler, byte[] lastProcessed) {
		ThreadPoolManager threadPoolManager = null;
		ThreadPoolManager[] threadPoolManagers = webContainerManager.getThreadPoolManagersMap().get(id);
		if (threadPoolManagers != null) {
			threadPoolManager = threadPoolManagers[0];
		}

		Ajp13ListenerSocket socket = (Ajp13ListenerSocket) streamHandler.getSocket();
		if (!socket.isInWorker()) {
			if (content instanceof Ajp13Request) {
				Ajp13Request request = (Ajp13Request) content;
				Ajp13RequestHeaderAdaptor adaptor = new Ajp13RequestHeaderAdaptor(request);
				socket.setRequestHeader(adaptor);
			} else {
				socket.setBodyBuffer((Buffer) content);
			}

			// The flag is set before the processor starts, so the content reader slices every
			// later read as raw body instead of framing it as a new message.
			socket.inWorker();
			if (threadPoolManager != null) {
				threadPoolManager.offerProcessor(newRequestProcessor(socket));
			} else {
				RequestProcessor requestProcessor = newRequestProcessor(socket);
				requestProcessor.run();
			}
		} else {
			socket.onRead((Buffer) content);
		}
	}
}
