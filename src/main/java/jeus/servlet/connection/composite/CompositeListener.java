/*
 * Groups an HTTP listener and a WebtoB connector configured under one composite descriptor and
 * drives their lifecycle. Each part is built only when its sub-descriptor is present. init first
 * runs the base initialization, then hands the resulting transport server's selector to the
 * connector and the transport server itself to the HTTP listener, so init must come before start.
 * start and stop forward to whichever parts exist, connector first. No component creator is passed
 * to the base, and the composite's own protocol, processor and content methods do no work.
 */
package jeus.servlet.connection.composite;

import jeus.io.handler.StreamHandler;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connection.JeusListener;
import jeus.servlet.connection.http.HttpListener;
import jeus.servlet.connection.webtob.WebtoBConnector;
import jeus.servlet.engine.ContainerException;
import jeus.servlet.engine.RequestProcessor;
import jeus.servlet.engine.ServletSocket;
import jeus.servlet.engine.descriptor.CompositeConnectionDescriptor;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.descriptor.HttpConnectionDescriptor;
import jeus.servlet.engine.descriptor.WebtoBConnectionDescriptor;
import jeus.transport.unification.protocol.NetworkProtocol;

public class CompositeListener extends JeusListener {
	protected WebtoBConnector webtobConnector;
	protected HttpListener httpListener;

	public CompositeListener(WebContainerManager webContainerManager, ConnectionDescriptor connectionDescriptor) {
		super(webContainerManager, connectionDescriptor, null);

		// The cast requires a CompositeConnectionDescriptor; any other descriptor type throws
		// ClassCastException here.
		CompositeConnectionDescriptor compositeDescriptor = (CompositeConnectionDescriptor) connectionDescriptor;
		HttpConnectionDescriptor httpConnectionDescriptor = compositeDescriptor.getHttpConnectionDescriptor();
		if (httpConnectionDescriptor != null) {
			this.httpListener = new HttpListener(webContainerManager, httpConnectionDescriptor);
		}

		WebtoBConnectionDescriptor webtobConnectionDescriptor = compositeDescriptor.getWebtoBConnectionDescriptor();
		if (webtobConnectionDescriptor != null) {
			this.webtobConnector = new WebtoBConnector(webContainerManager, webtobConnectionDescriptor);
		}
	}

	@Override
	public void init() throws ContainerException {
		// Runs first because both parts below are wired from unifiedTransportServer.
		super.init();

		if (webtobConnector != null) {
			webtobConnector.init(unifiedTransportServer.getSelector());
		}

		if (httpListener != null) {
			httpListener.setUnifiedTransportServer(unifiedTransportServer);
		}
	}

	@Override
	public void start() throws ContainerException {
		if (webtobConnector != null) {
			webtobConnector.start();
		}

		if (httpListener != null) {
			httpListener.start();
		}
	}

	@Override
	public void stop() {
		if (webtobConnector != null) {
			webtobConnector.stop();
		}

		if (httpListener != null) {
			httpListener.stop();
		}
	}

	public NetworkProtocol getProtocol() {
		return null;
	}

	@Override
	public RequestProcessor newRequestProcessor(ServletSocket socket) {
		return null;
	}

	@Override
	public void receiveContent(Object content, StreamHandler streamHandler, byte[] lastProcessed) {
	}
}
