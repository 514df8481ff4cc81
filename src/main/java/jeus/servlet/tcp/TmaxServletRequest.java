/*
 * An abstract HTTP request for the Tmax TCP dispatch path. It keeps the raw protocol header bytes
 * and reads the request body lazily, caching it in an array. The subclass fills `header` and
 * `servletInputStreamImpl` before `getBody` is called.
 */
package jeus.servlet.tcp;

import java.io.EOFException;
import java.io.IOException;

import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.RequestHeader;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.util.IOUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public abstract class TmaxServletRequest extends HttpServletRequestImpl {
	protected static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.request.tmax");
    protected TCPDispatcherConfig config;
	/**
	 * Raw message header bytes; in the subclass shown they are received in `readRequest` and
	 * dropped in `clearing`.
	 */
	protected byte[] header;
	protected byte[] body;

    protected TmaxServletRequest(WebContainerManager webContainerManager, ConnectionDescriptor cd, TCPDispatcherConfig config, RequestHeader h) {
        super(webContainerManager, cd, h);
		this.config = config;
	}

	public byte[] getHeader() {
		return header;
	}

	/**
	 * throw IOException when
	 * read rest of message from bin is not possible
	 */
	public byte[] getBody() throws IOException {
		if (body != null)
			return body;

		// get content-length
		int l = this.getContentLength();
		if (l <= 0)
			return null;

		// read data from request
		byte[] b = new byte[l];

		int r = IOUtil.readFully(servletInputStreamImpl, b);
		// For example, a content length of 10 and a stream that ends after 7 bytes gives an
		// EOFException. In that case `body` stays null, so a later call tries to read again.
		if (r < l) {
			throw new EOFException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3325));
		}
		body = b;

		return body;
	}

	/**
	 * Returns null here; the subclass answers from its connection descriptor instead.
	 */
	public String getServerGroupName() {
        return null;
    }
}
