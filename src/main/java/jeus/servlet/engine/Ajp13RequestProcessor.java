/*
 * Specializes RequestProcessor for one already open AJP13 ServletSocket. Its factory methods
 * return the AJP13 request, response and output stream types. internalPrepareProcessing ties the
 * request to the response's output stream and marks the socket keep-alive. Terminating the
 * processor, or exiting its thread, closes that socket quietly.
 */
package jeus.servlet.engine;

import java.io.IOException;

import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.io.Ajp13OutputStream;
import jeus.servlet.engine.io.WebServerOutputStream;
import jeus.util.io.IOUtil;

public class Ajp13RequestProcessor extends RequestProcessor {
	private final ServletSocket socket;

	public Ajp13RequestProcessor(WebContainerManager webContainerManager, ConnectionDescriptor connectionDescriptor,
			ServletSocket socket) {
		super(webContainerManager, connectionDescriptor);
		this.socket = socket;
	}

	@Override
	protected ServletSocket createSocket() throws IOException {
		return socket;
	}

	@Override
	public HttpServletRequestImpl createRequest(RequestHeader requestHeader) {
		return new Ajp13ServletRequest(webContainerManager, connectionDescriptor, requestHeader);
	}

	@Override
	protected HttpServletResponseImpl createResponse(WebServerOutputStream os) {
		return new Ajp13ServletResponse(webContainerManager, os);
	}

	@Override
	public WebServerOutputStream createOutputStream(ServletSocket s, int outputBufferSize) throws IOException {
		// The connector's configured output buffer size is always used.
		return new Ajp13OutputStream(s, connectionDescriptor.getOutputBufferSize(),
				connectionDescriptor.getPostdataReadTimeout());
	}

	@Override
	protected void internalPrepareProcessing() throws IOException {
		// Ajp13 specific request implementation need to use this servlet
		// response output stream and specific protocol.
		((Ajp13ServletRequest) request).setOutputStream((Ajp13OutputStream) response.getOutputStreamInternal());
		socket.keepAlive(true);
	}

	@Override
	public void terminate() {
		IOUtil.closeSilently(socket);
	}

	@Override
	public void threadExitCallback() {
		// When the worker thread exits, the same quiet socket close as terminate is run.
		terminate();
	}

	@Override
	public String toString() {
		return "ajp13:" + socket.toString();
	}
}
