/*
 * Reads one request from a WebtoB connection and exposes its WJP header values. readRequest reads
 * fixed-size WJP headers in a loop, answering pings with a pong and passing WebSocket frames to
 * their client's upgrade handler, until some other message arrives. A system message returns its
 * type at once. For an HTTP request, readRequest reads the header, checks the content length
 * against the post limit and wraps the remaining body in a version-specific input stream. The
 * wjpHeader getters work only after readRequest, and getWJPConnectionId only after setSocket. SSL
 * attributes and a client certificate string are kept aside and merged into the request attributes
 * on the first SSL attribute lookup.
 */
package jeus.servlet.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import jeus.annotation.Published;
import jeus.io.buffer.Buffer;
import jeus.io.handler.ParseResult;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connection.SSLSupport;
import jeus.servlet.connection.UpgradeHandler;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.descriptor.WebtoBConnectionDescriptor;
import jeus.servlet.engine.io.ServletInputStreamImpl;
import jeus.servlet.exception.NotAllowedRequestException;
import jeus.servlet.exception.RequestBodyTooLargeException;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.logger.message.JeusMessage_WebContainer5;
import jeus.servlet.util.IOUtil;
import jeus.servlet.webtob.WebtoBSocket;
import jeus.servlet.webtob.upgrade.InternalClientId;
import jeus.servlet.webtob.upgrade.WriteManager;
import jeus.servlet.webtob.v1.WJPV1InputStream;
import jeus.servlet.webtob.v2.WJPV2InputStream;
import jeus.servlet.webtob.v2.WJPV2Response;
import jeus.util.StringUtil;
import jeus.util.message.JeusMessageBundles;
import jeus.util.trace.GID;

/**
 * Request extension class for <code>WJP Protocol</code>
 */
public class WebtoBServletRequest extends HttpServletRequestImpl {
	/**
	 * WJP version of current connection
	 */
	private final int wjpVersion;
	/**
	 * Member var. that represent WJP Header
	 */
	private WJPHeader wjpHeader;

	/**
	 * Same object as socket, kept with its WebtoB type for WJP-specific calls.
	 */
	private WebtoBSocket webtobSocket;

	private String webServerName;

	/**
	 * Port returned by getInnerServerPort, set through setWebServerPort.
	 */
	private int webServerPort;

	/**
	 * Set after the SSL attributes are first merged, so the merge runs at most once per request.
	 */
	private boolean isSSLAttributeProcessed;

	private String clientCertificates;

	/**
	 * Filled through getSSLAttributes and copied into attributes only on the first SSL attribute
	 * lookup; entries added later are not copied.
	 */
	private final Map<String, Object> sslAttributes = new HashMap<String, Object>();

	WebtoBServletRequest(WebContainerManager webContainerManager, ConnectionDescriptor connectionDescriptor, RequestHeader requestHeader) {
		super(webContainerManager, connectionDescriptor, requestHeader);
		WebtoBConnectionDescriptor webtobConnectionDescriptor = (WebtoBConnectionDescriptor)connectionDescriptor;
		// The version comes from the connection descriptor and chooses both the header format and
		// the body stream for every request.
		wjpVersion = webtobConnectionDescriptor.getWjpVersion();
	}

	@Override
	public void setSocket(ServletSocket socket) throws IOException {
		this.socket = socket;
		// Both fields must point at the same socket: reads go through socket, while host, port and
		// connection id come from webtobSocket.
		this.webtobSocket = (WebtoBSocket) socket;
	}

	public void copySocket(HttpServletRequestImpl copy) throws IOException {
		// Takes over the connection of the given request.
		this.setSocket(copy.socket);
	}

	@Override
	public int getRemotePort() {
		// Zero or negative ports are reported as -1.
		if (remotePort <= 0) {
			return -1;
		}
		return remotePort;
	}

	@Override
	public String getRemoteHost() {
		return getRemoteHostOfWebServerClient();
	}

	/**
	 * Reads a request using WJP Protocol<br>
	 * Analyze a WJP Header and set its own characteristics. The internal
	 * member variable wjpHeader is extracted and produced. Sets up the WJP
	 * Header, PostData, set up Attribute and then completes the preparation for
	 * Submit a request.
	 */
	public int readRequest(int readTimeout) throws IOException, NotAllowedRequestException, RequestBodyTooLargeException {
		// Version 1 uses WJPV1Header; every other version uses WJPV2Header.
		if (wjpVersion == 1) {
			wjpHeader = new WJPV1Header();
		} else {
			wjpHeader = new WJPV2Header();
		}

		/**
		 * Receive wjp header first
		 */
		byte[] header = new byte[wjpHeader.getHeaderSize()];
		int msgType;

		// Each pass reads one whole header into the reused buffer. Ping and WebSocket messages are
		// answered here and the loop reads the next header, so the loop exits only for a system
		// message or an HTTP request.
		while (true) {
			int size = IOUtil.readFully(socket.getInputStream(), header);

			// A short read fails the request: a negative size means end of stream, and any other
			// short count is logged with the bytes received, for example 10 when the header needs
			// more.
			if (size < header.length) {
				if (size < 0) {
					if (logger.isLoggable(JeusMessage_WebContainer2._3362_LEVEL)) {
						logger.log(JeusMessage_WebContainer2._3362_LEVEL, JeusMessage_WebContainer2._3362);
					}
					throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3362));
				} else {
					if (logger.isLoggable(JeusMessage_WebContainer2._3360_LEVEL)) {
						logger.log(JeusMessage_WebContainer2._3360_LEVEL, JeusMessage_WebContainer2._3360, Integer.valueOf(size));
					}
					throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3360, new Object[]{Integer.valueOf(size)}));
				}
			}

			wjpHeader.parseHeader(header, webtobSocket.isLongTypeLengthSupported());

			boolean hasShutdownReason = false;
			// With GID tracing on, every header read, pings included, gets a fresh GID and raises
			// the sequence number.
			if(GID.useGID) {
				GID gid = new GID();
				GID.setCurrentGID(gid);
				GID.increaseSeqNumber();
			}

			msgType = wjpHeader.getMessageType();

			if(wjpHeader.isPing()) {
				// The pong is built in the same header buffer and written straight back, after
				// which the loop waits for the next header.
				wjpHeader.makePongMessage(header, false);
				OutputStream os = socket.getOutputStream();
				os.write(header);
				os.flush();

				if(logger.isLoggable(JeusMessage_WebContainer2._3265_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3265_LEVEL, JeusMessage_WebContainer2._3265 , Thread.currentThread().getName());
				}
			} else if (wjpHeader.isWebSocket()) {
				// Stays 0 if reading the frame fails before the client id is known, and the close
				// message below is then sent for client 0.
				int clientId = 0;
				try {
					Buffer buffer = wjpHeader.readWebSocketRequest(socket.getInputStream());
					clientId = wjpHeader.getClientId();

					// Handlers are looked up by this socket's host and port together with the
					// client id.
					InternalClientId internalClientId = new InternalClientId(webtobSocket.getHost(), webtobSocket.getPort(), clientId);
					WriteManager writeManager = WriteManager.getInstance();
					UpgradeHandler handler = writeManager.getUpgradeHandler(internalClientId);

					if (handler == null) {
						// A missing handler is thrown into the catch below, which answers with a
						// close message for this client.
						throw new IOException();
					}

					// Message type 13: hand the handler a masked close frame with status 1001
					if (msgType == 13)  {
						buffer = Buffer.wrap(new byte[]{(byte) 0x88, (byte) 0x82, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x03, (byte) 0xE9});
					}

					// The handler parses the frame, and any parsed message is run on this thread
					// before the request-done reply is sent.
					ParseResult result = handler.process(buffer);

					if(result != null) {
						Processable message = (Processable) result.getMessage();
						if (message != null) {
							Processor processor = message.getProcessor();
							processor._run();
						}
					}


					ByteBuffer requestDoneMessage = WJPV2Response.writeWebSocketRequestDone(clientId);
					OutputStream os = socket.getOutputStream();
					os.write(requestDoneMessage.array());
					os.flush();

				} catch (Exception e) {
					if (logger.isLoggable(JeusMessage_WebContainer5._5705_LEVEL)) {
						logger.log(JeusMessage_WebContainer5._5705_LEVEL, JeusMessage_WebContainer5._5705, e);
					}

					// Any failure, a missing handler included, is answered with a close message,
					// and the loop goes on with the next header.
					ByteBuffer closeMessage = WJPV2Response.writeWebSocketClose(clientId, 0);
					OutputStream os = socket.getOutputStream();
					os.write(closeMessage.array());
					os.flush();
				}
			} else {
				break;
			}
		}

		// System messages return their type without reading any HTTP request or body; the
		// processor decides from it whether to stop.
		if (wjpHeader.isSystemMessage()) {
			if(wjpHeader != null) {
				if(wjpHeader.getShutdownReason() == 0x1) {
					webtobSocket.setShutdownReason();
				}
			}
			return msgType;
		}

		// The returned count is passed as the remaining length to the body stream built below.
		long remained = wjpHeader.readHttpRequest(socket.getInputStream(), this);

		long contentLength = wjpHeader.getContentLength();

		long maxPostSize = connectionDescriptor.getMaxPostSize();
		// The limit applies only when both values are positive. For example, a content length of
		// 2048 with a max post size of 1024 throws, while a max post size of 0 or less turns the
		// check off.
		if(contentLength > 0 && maxPostSize > 0) {
			if(contentLength > maxPostSize) {
				if(logger.isLoggable(JeusMessage_WebContainer2._3809_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3809_LEVEL, JeusMessage_WebContainer2._3809, Long.valueOf(contentLength), Long.valueOf(maxPostSize));
				}
				throw new RequestBodyTooLargeException("");
			}
		}

		setContentLengthLong(contentLength);

		InputStream is = null;

		// Version 2 streams also get the header's last flag; version 1 streams get only the
		// remaining count.
		if (wjpVersion > 1) {
			is = new WJPV2InputStream(socket.getInputStream(), remained, wjpHeader.isLast());
		} else {
			is = new WJPV1InputStream(socket.getInputStream(), remained);
		}

		servletInputStreamImpl = new ServletInputStreamImpl(is, this);

		// The request line, content length and headers are built into text only when this log
		// level is loggable.
		if (logger.isLoggable(JeusMessage_WebContainer2._3264_LEVEL)) {
			StringBuilder builder = new StringBuilder();
			builder.append("\tmethod       : ").append(requestHeader.getMethodBytes()).append(StringUtil.lineSeparator);
			builder.append("\tprotocol     : ").append(requestHeader.getProtocolBytes()).append(StringUtil.lineSeparator);
			builder.append("\tcontext-path : ").append(requestPath.contextPath()).append(StringUtil.lineSeparator);
			builder.append("\trequest-uri  : ").append(requestHeader.getOriginalRequestURIBytes()).append(StringUtil.lineSeparator);
			builder.append("\tquery-string : ").append(requestHeader.getQueryStringBytes()).append(StringUtil.lineSeparator);
			builder.append("\tcontent-len  : ").append(getContentLengthLong()).append(StringUtil.lineSeparator);
			builder.append(requestHeader.getHeadersAsStringBuilder());
			logger.log(JeusMessage_WebContainer2._3264_LEVEL, JeusMessage_WebContainer2._3264, this, builder.toString());
		}
		return msgType;
	}

	/**
	 * <p>
	 * Retrieves the request sequence number
	 * </p>
	 * 
	 * @return webtobSequenceNumber
	 */
	@Published
	public int getWebtobSequenceNumber() {
		// Valid only after readRequest has created wjpHeader.
		return wjpHeader.getRequestSequenceNumber();
	}

	/**
	 * Same value as {@link #getWebtobSequenceNumber()}.
	 * WjpHeader#getRequestSequenceNumber
	 * 
	 * @return requestSequenceNumber
	 */
	public int getRequestSequenceNumber() {
		return wjpHeader.getRequestSequenceNumber();
	}

	/**
	 * <p>
	 * Retrieves the client identifier number
	 * </p>
	 * 
	 * @return webtobClientId
	 */
	@Published
	public int getWebtobClientId() {
		return wjpHeader.getClientId(); /* client id */
	}

	/**
	 * Internal, reference only
	 * 
	 * @return WJPHeader#getSvciFlags()
	 */
	public int getWebtobSvciFlags() {
		return wjpHeader.getSvciFlags();
	}

	/**
	 * Internal, reference only
	 * 
	 * @return WJPHeader#getEtcFlag()
	 */
	public int getWebtobEtc() {
		return wjpHeader.getEtcFlag();
	}

	/**
	 * Retrieves the service code values.
	 * 
	 * @return wjpHeader.getSvciCd()
	 */
	public int getWebtobSvciCd() {
		return wjpHeader.getSvciCd();
	}

	public WJPHeader getWjpHeader() {
		return wjpHeader;
	}

	/**
	 * Gets the connectionId of the socket used between the current WebServer and WAS.
	 * 
	 * @return connectionId
	 */
	@Published
	public int getWJPConnectionId() {
		// Needs setSocket to have been called first.
		return webtobSocket.getConnectionId();
	}

	/**
	 * True for WJP version 2 and later; isBiggerThanWJPv1 returns the same value.
	 */
	public boolean supportMessageStyleBody() {
		return wjpVersion > 1;
	}

	public Object getAttribute(String name) {
		// The first lookup of any SSL attribute copies all stored SSL attributes into the
		// attributes, plus a certificate chain built from the client certificate string. Lookups
		// of other names skip this.
		if (!isSSLAttributeProcessed && SSLSupport.isSSLAttribute(name)) {
			attributes.putAll(sslAttributes);
			if (clientCertificates != null) {
				// getBytes turns the stored certificate text into bytes with the platform default
				// charset.
				byte[] bytes = clientCertificates.getBytes();
				X509Certificate[] jsseCerts = makeX509CertificateFromByteArray(bytes, 0, bytes.length);
				attributes.put("javax.servlet.request.X509Certificate", jsseCerts);
			}
			isSSLAttributeProcessed = true;
		}

		return super.getAttribute(name);
	}

	public Enumeration<String> getAttributeNames() {
		if (!isSSLAttributeProcessed && isSecure()) {
			// On secure requests the SSL attributes are merged first, so the returned names
			// include them.
			getAttribute("javax.servlet.request.X509Certificate"); // Prepare attributes
		}

		return super.getAttributeNames();
	}

	@Override
	protected int getInnerServerPort() {
		return webServerPort;
	}

	int getMaxQueryStringSize() {
		return connectionDescriptor.getMaxQueryStringSize();
	}

	int getMaxHeaderSize() {
		return connectionDescriptor.getMaxHeaderSize();
	}

	int getMaxHeaderCount() {
		return connectionDescriptor.getMaxHeaderCount();
	}

	void setWebServerName(String webServerName) {
		this.webServerName = webServerName;
	}

	void setOriginalRequestURI(String requestUri) {
		requestHeader.getOriginalRequestURIBytes().setString(requestUri);
	}

	void setQueryString(String queryString) {
		requestHeader.getQueryStringBytes().setString(queryString);
	}

	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	void setWebServerPort(int webServerPort) {
		this.webServerPort = webServerPort;
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	@Override
	public String getRemoteAddr() {
		// Falls back to the superclass value when no address was set.
		if (remoteAddr != null) {
			return remoteAddr;
		}
		return super.getRemoteAddr();
	}

	Map<String, Object> getSSLAttributes() {
		// Returns the live map, so entries callers put into it are picked up by the first SSL
		// attribute merge.
		return this.sslAttributes;
	}

	void setClientCertificates(String clientCertificates) {
		this.clientCertificates = clientCertificates;
	}

	void setRemoteUser(String remoteUser) {
		this.remoteUser = remoteUser;
	}

	public boolean isBiggerThanWJPv1() {
		return wjpVersion > 1;
	}
}
