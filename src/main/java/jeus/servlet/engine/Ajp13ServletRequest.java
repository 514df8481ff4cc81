/*
 * Turns an AJP13 forward-request packet into a servlet request. setSocket wraps the socket's input
 * in an Ajp13InputStream, which must exist before setOutputStream, parse or readRequest run. parse
 * reads the rest of the packet into a buffer and decodes the method, protocol, URI, client and
 * web-server addresses, headers and trailing attributes, enforcing the listener's header, body and
 * query limits. readRequest instead copies properties from the Ajp13Request held by the header
 * adaptor and sets up the body stream. SSL cipher, key size, session and certificate bytes are
 * held in fields and merged into the request attributes only on the first lookup of an SSL
 * attribute.
 */
package jeus.servlet.engine;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import jeus.servlet.ServletLoggers;
import jeus.servlet.ajp13.Ajp13Request;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connection.SSLSupport;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.io.Ajp13InputStream;
import jeus.servlet.engine.io.Ajp13OutputStream;
import jeus.servlet.engine.io.ServletInputStreamImpl;
import jeus.servlet.exception.NotAllowedRequestException;
import jeus.servlet.exception.RequestBodyTooLargeException;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.util.ByteString;
import jeus.servlet.util.IOUtil;
import jeus.servlet.util.LimitedInputStream;
import jeus.util.StringUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class Ajp13ServletRequest extends HttpServletRequestImpl {

	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.request.ajp");

	// HTTP Methods.
	public static final String[] METHOD_ARRAY = { "OPTIONS", "GET", "HEAD", "POST",
			"PUT", "DELETE", "TRACE", "PROPFIND", "PROPPATCH", "MKCOL",
			"COPY", "MOVE", "LOCK", "UNLOCK", "ACL", "REPORT",
			"VERSION-CONTROL", "CHECKIN", "CHECKOUT", "UNCHECKOUT", "SEARCH",
			"MKWORKSPACE", "UPDATE", "LABEL", "MERGE", "BASELINE-CONTROL",
			"MKACTIVITY" };

	// HTTP Header Types
	public static final String[] HEADER_ARRAY = { "accept", "accept-charset",
			"accept-encoding", "accept-language", "authorization", "connection", "content-type",
			"content-length", "cookie", "cookie2", "host", "pragma", "referer",
			"user-agent" };

	// AJP Codes
	public static final byte SC_A_CONTEXT = 1;
	public static final byte SC_A_SERVLET_PATH = 2;
	public static final byte SC_A_REMOTE_USER = 3;
	public static final byte SC_A_AUTH_TYPE = 4;
	public static final byte SC_A_QUERY_STRING = 5;
	public static final byte SC_A_JVM_ROUTE = 6;
	public static final byte SC_A_SSL_CERT = 7;
	public static final byte SC_A_SSL_CIPHER = 8;
	public static final byte SC_A_SSL_SESSION = 9;
	public static final byte SC_A_SSL_KEY_SIZE = 11;
	public static final byte SC_A_SECRET = (byte) 12;
	public static final byte SC_A_REQ_ATTRIBUTE = 10;
	/**
	 * Request attribute name matched case-insensitively in parse; its value becomes remotePort
	 * instead of a request attribute.
	 */
	public static final String SC_A_REQ_REMOTE_PORT = "AJP_REMOTE_PORT";
	/**
	 * Marks the end of the attribute list: parse stops reading attribute codes when it meets this
	 * value.
	 */
	public static final byte SC_A_ARE_DONE = /* 0xFF - byte -1 */ (byte) '\u00ff';

	/**
	 * Null until setSocket runs; every method here that reads the connection depends on it.
	 */
	private Ajp13InputStream ajp13in;

	private String webServerName;
	/**
	 * Port of the fronting web server as sent in the packet; getInnerServerPort returns it.
	 */
	private int webServerPort;
	/**
	 * Set once the held SSL data has been copied into the attributes, so the copy and the
	 * certificate conversion happen at most once per request.
	 */
	private boolean isSSLAttributeProcessed;

	// These are all protected by isSSLAttributeProcessed.

	private final ByteString certificates = new ByteString();
	/**
	 * SSL values keyed by their servlet attribute names; they stay out of the attribute map until
	 * getAttribute merges them.
	 */
	private final Map<String, Object> sslAttributes=new HashMap<String, Object>();

	Ajp13ServletRequest(WebContainerManager webContainerMngr,
			ConnectionDescriptor connectionDescriptor, RequestHeader requestHeader) {
		super(webContainerMngr, connectionDescriptor, requestHeader);
	}

    /**
     * Delegates to the input stream, so setSocket must have been called first.
     */
    void setOutputStream(Ajp13OutputStream outputStream) {
    	ajp13in.setOutputStream(outputStream);
    }

	@Override
	public int readRequest(int readTimeout) throws IOException,
			NotAllowedRequestException, RequestBodyTooLargeException {
		// Body reads go through the AJP stream, which is bound to this request and has its first
		// flag set before any body is read.
		InputStream is = ajp13in;

		ajp13in.setRequest(this);
		ajp13in.setFirst(true);

		long contentLength = getContentLengthLong();
		// A known length of zero or more caps body reads at that many bytes; a negative value,
		// meaning unknown, leaves the stream unbounded.
		if (contentLength >= 0L) {
			is = new LimitedInputStream(is, contentLength);
		}

		Ajp13RequestHeaderAdaptor ajp13Header = (Ajp13RequestHeaderAdaptor) this.requestHeader;

		this.servletInputStreamImpl = new ServletInputStreamImpl(is, this);

		// Attributes, scheme, addresses and SSL values come from the decoded Ajp13Request rather
		// than from this stream.
		initialzeAjp13SpecificRequestProperties(ajp13Header);

		// The listener's limits, as the HTTP listener applies them: 413 for the body, 414 for the query.
		final long maxPostSize = connectionDescriptor.getMaxPostSize();
		// Example: a limit of 1000 with a Content-Length of 1500 throws; a limit of zero or less
		// disables the check, and an unknown length of -1 never exceeds it.
		if (maxPostSize > 0 && contentLength > maxPostSize) {
			throw new RequestBodyTooLargeException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3809, contentLength, maxPostSize));
		}
		final int maxQueryStringSize = connectionDescriptor.getMaxQueryStringSize();
		final String queryString = requestHeader.getQueryStringBytes().toString();
		// This limit counts characters of the decoded string: a 300-character query against a
		// limit of 256 is rejected with 414.
		if (maxQueryStringSize > 0 && queryString != null && queryString.length() > maxQueryStringSize) {
			throw new NotAllowedRequestException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3814), HttpServletResponse.SC_REQUEST_URI_TOO_LONG);
		}

		// logger
		if (logger.isLoggable(JeusMessage_WebContainer2._3260_LEVEL)) {
			StringBuilder builder = new StringBuilder();
			builder.append("\tmethod       : ").append(requestHeader.getMethodBytes())
					.append(StringUtil.lineSeparator);
			builder.append("\tprotocol     : ").append(requestHeader.getProtocolBytes())
					.append(StringUtil.lineSeparator);
			builder.append("\tcontext-path : ").append(requestPath.contextPath()).append(StringUtil.lineSeparator);
			builder.append("\trequest-uri  : ").append(requestHeader.getOriginalRequestURIBytes())
					.append(StringUtil.lineSeparator);
			builder.append("\tquery-string : ").append(requestHeader.getQueryStringBytes())
					.append(StringUtil.lineSeparator);
			builder.append("\tcontent-len  : ").append(getContentLengthLong())
					.append(StringUtil.lineSeparator);
			builder.append(requestHeader.getHeadersAsStringBuilder());
			logger.log(JeusMessage_WebContainer2._3260_LEVEL,
					JeusMessage_WebContainer2._3260, this, builder.toString());
		}

		return 1;
	}

	/**
	 * Fills fields from the decoded Ajp13Request: its attributes are added to the map, the scheme
	 * follows the SSL flag, and SSL values are held back rather than exposed.
	 */
	private void initialzeAjp13SpecificRequestProperties(Ajp13RequestHeaderAdaptor ajp13Header) {
		Ajp13Request ajp13Request = ajp13Header.getAjp13Request();
		this.attributes.putAll(ajp13Request.getAttributes());

		if(ajp13Request.isSSL()) {
			this.scheme = "https";
		} else {
			this.scheme = "http";
		}
		
		this.authType = ajp13Request.getAuthType();
		this.remoteAddr = ajp13Request.getRemoteAddr();
		this.remoteHost = ajp13Request.getRemoteHost();
		this.remoteUser = ajp13Request.getRemoteUser();

		this.serverName = ajp13Request.getServerName();

		// The port from the packet is applied only when the current serverPort is not -1; a -1
		// value stays as it is.
		if (this.serverPort != -1) {
			this.serverPort = ajp13Request.getServerPort();
		}

		byte[] sslCert = ajp13Request.getSSLCert();
		String sslCipher = ajp13Request.getSSLCipher();
		int sslKeySize = ajp13Request.getSSLKeySize();
		String sslSession = ajp13Request.getSSLSession();

		// Only values actually sent are kept: a null certificate, cipher or session, or a key size
		// of zero or less, leaves that entry absent.
		if (sslCert != null) {
			this.certificates.setBytes(sslCert, 0, sslCert.length);
		}
		if (sslCipher != null) {
			this.sslAttributes.put("javax.servlet.request.cipher_suite",
					sslCipher);
		}
		if (sslKeySize > 0) {
			this.sslAttributes.put("javax.servlet.request.key_size",
					Integer.valueOf(sslKeySize));
		}

		if (sslSession != null) {
			this.sslAttributes.put("javax.servlet.request.ssl_session",
					sslSession);
		}
	}
	
	/**
	 * AJP protocol
	 * <p>
	 * method code 1byte
	 * <p>
	 * protocol String 2~n byte + 1byte
	 * <p>
	 * request_uri String
	 * <p>
	 * remote_addr String
	 * <p>
	 * remote_host String
	 * <p>
	 * server_name String
	 * <p>
	 * server_port Int 2byte
	 * <p>
	 * isSSL Boolean 1byte
	 * <p>
	 * number of headers
	 * <p>
	 * [header*]
	 * <p>
	 * request_attribute
	 * <p>
	 * [request_attribute*]
	 */
	public void parse() throws IOException,	NotAllowedRequestException, RequestBodyTooLargeException {
		
		byte attributeCode;
		int hcnt, i;

		// The buffer is one byte shorter than the payload length and is filled completely from the
		// stream; all later fields are decoded from this buffer.
		int httpHeaderSize = ajp13in.getPayloadLength() - 1;
		byte[] buf = new byte[httpHeaderSize];
		IOUtil.readFully(ajp13in, buf);

		byte methodCode = ajp13in.getByte(buf);
		// Method codes are 1-based: code 2 gives "GET" and code 4 gives "POST"; a code outside 1
		// to 27 makes the array index fail.
		requestHeader.getMethodBytes().setString(METHOD_ARRAY[methodCode - 1]);

		requestHeader.getProtocolBytes().setString(ajp13in.getString(buf));

		ByteString originalRequestURIBytes = requestHeader.getOriginalRequestURIBytes();
		// ISO-8859-1 maps each byte to one char, so the raw URI bytes survive unchanged.
		originalRequestURIBytes.setString(ajp13in.getString(buf, "ISO-8859-1"));

		remoteAddr = ajp13in.getString(buf);
		remoteHost = ajp13in.getString(buf);
		webServerName = ajp13in.getString(buf);
		webServerPort = ajp13in.getShort(buf);

		boolean isSSL = ajp13in.getBool(buf);

		if (isSSL) {
			scheme = "https";
		} else {
			scheme = "http";
		}
		// number of headers
		hcnt = ajp13in.getShort(buf);
		for (i=0 ; i<hcnt ; i++) {
			String name;
			
			ByteString value = new ByteString();

			// Get short value and check if header is in the Array of Headers..
			int isc = ajp13in.peekShort(buf);
			int hid = isc & 0xFF;


			isc &= 0xFF00;
			if (isc == 0xA000) {
				ajp13in.getShort(buf); // To advance stream pointer by two.
				name = HEADER_ARRAY[hid - 1];
			} else {
				name = ajp13in.getString(buf, "ISO-8859-1");
			}
			
			ajp13in.getBytes(buf, value);
			
			// The size check runs before addHeader, so an oversized header is never stored.
			checkHeaderLength(name, value);

			addHeader(name, value, true);
			
			// The count is checked after the header is added: with a limit of 3, a request with
			// three headers passes and the fourth one triggers rejection, after the headers
			// collected so far are logged.
			final int maxHeaderCount = connectionDescriptor.getMaxHeaderCount();
			if(maxHeaderCount > 0 && i+1 > maxHeaderCount){
				if(logger.isLoggable(JeusMessage_WebContainer2._3801_LEVEL)){
					logger.log(JeusMessage_WebContainer2._3801_LEVEL, JeusMessage_WebContainer2._3801, maxHeaderCount, originalRequestURIBytes.toString());
				}
				
				if(logger.isLoggable(JeusMessage_WebContainer2._3816_LEVEL)){
					for(Enumeration<String> headers = getHeaderNames(); headers.hasMoreElements();){
						final String headerName = headers.nextElement();
						final String headerValue = getHeader(headerName);
						logger.log(JeusMessage_WebContainer2._3816_LEVEL, JeusMessage_WebContainer2._3816, "Ajp13ServletRequest", headerName, headerValue);
					}
				}
				
				throw new NotAllowedRequestException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3802));
			}
		}
		
		// The body limit is checked only after the header loop; a length of zero or less skips it.
		final long contentLength = getContentLengthLong();
		final long maxPostSize = connectionDescriptor.getMaxPostSize();
		if(contentLength > 0 && maxPostSize > 0 && contentLength > maxPostSize){
			if(logger.isLoggable(JeusMessage_WebContainer2._3809_LEVEL)){
				logger.log(JeusMessage_WebContainer2._3809_LEVEL, JeusMessage_WebContainer2._3809, contentLength, maxPostSize);
			}
			
			throw new RequestBodyTooLargeException("");
		}

		// Each attribute is a one-byte code followed by its payload; the loop must consume every
		// payload, even unused ones, to land on the next code.
		attributeCode = ajp13in.getByte(buf);
		while (attributeCode != SC_A_ARE_DONE) {
			switch (attributeCode) {
				// Context and servlet path codes read no payload here.
				case SC_A_CONTEXT :
					break;
					
				case SC_A_SERVLET_PATH :
					break;
					
				case SC_A_REMOTE_USER :
					String s = ajp13in.getString(buf);
					// A null or empty user or auth type leaves the earlier value in place.
					if (s != null && !s.isEmpty()){
						remoteUser = s;
					}
					break;
					
				case SC_A_AUTH_TYPE :
					s = ajp13in.getString(buf);
					if (s != null && !s.isEmpty()){
						authType = s;
					}
					break;
					
				case SC_A_QUERY_STRING :
					String qStr = ajp13in.getString(buf, "ISO-8859-1");
					// Length is counted in bytes of the platform default encoding of the decoded
					// string: 300 bytes against a limit of 256 is rejected with 414.
					int lenQuery = qStr.getBytes().length;
					
					final int maxQueryStringSize = connectionDescriptor.getMaxQueryStringSize();
					if(maxQueryStringSize > 0 && lenQuery > 0 && lenQuery > maxQueryStringSize){
						if(logger.isLoggable(JeusMessage_WebContainer2._3813_LEVEL)){
							logger.log(JeusMessage_WebContainer2._3813_LEVEL, JeusMessage_WebContainer2._3813, lenQuery, maxQueryStringSize, originalRequestURIBytes.getString());
						}
						throw new NotAllowedRequestException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3814), HttpServletResponse.SC_REQUEST_URI_TOO_LONG);
					}
					
					requestHeader.getQueryStringBytes().setString(qStr);
					break;
					
				case SC_A_JVM_ROUTE :
					// Route and secret values are read only to move past them.
					ajp13in.getString(buf);
					break;
					
				case SC_A_SSL_CERT :
					// Raw certificate bytes are kept as they are; conversion to X509Certificate
					// objects waits for getAttribute.
					ajp13in.getBytes(buf, certificates);
					break;
					
				case SC_A_SSL_CIPHER :
					String cipher = ajp13in.getString(buf);
					this.sslAttributes.put("javax.servlet.request.cipher_suite", cipher);
					break;
					
				case SC_A_SSL_SESSION :
					String sslSession = ajp13in.getString(buf);
					this.sslAttributes.put("javax.servlet.request.ssl_session",
							sslSession);
					break;
					
				case SC_A_REQ_ATTRIBUTE :
					String attrName = ajp13in.getString(buf);
					String attrValue = ajp13in.getString(buf);
					if (SC_A_REQ_REMOTE_PORT.equalsIgnoreCase(attrName)) {
						try {
							// A non-numeric port value leaves remotePort unchanged.
							this.remotePort = Integer.parseInt(attrValue);
						} catch (NumberFormatException e) {
							// Ignore invalid value
						}
					} else {
						setAttribute(attrName, attrValue);
					}
					break;
					
				case SC_A_SSL_KEY_SIZE :
					// The key size arrives as a two-byte short, unlike the cipher and session,
					// which are strings.
					this.sslAttributes.put("javax.servlet.request.key_size", Integer.valueOf(ajp13in.getShort(buf)));
					
					break;
				case SC_A_SECRET : 
					ajp13in.getString(buf);
					break;
				default :
					// Unknown codes are treated as carrying a single string, which is read and
					// dropped.
					ajp13in.getString(buf);
					break;
			}

			attributeCode = ajp13in.getByte(buf);
		}
		
	}
	
    /**
     * Counts name bytes in the default encoding plus value length plus one for the colon: "host"
     * with a 20-byte value gives 25, which fails a limit of 24; a limit of zero or less disables
     * the check.
     */
    private void checkHeaderLength(String name, ByteString value) throws NotAllowedRequestException {
        int maxHeaderSize = connectionDescriptor.getMaxHeaderSize();
        if (maxHeaderSize > 0) {
            final int headerLength = (name.getBytes().length + value.getLength() + 1/*for : */);
            if (headerLength > maxHeaderSize) {
                if (logger.isLoggable(JeusMessage_WebContainer2._3803_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3803_LEVEL, JeusMessage_WebContainer2._3803, headerLength, maxHeaderSize, requestHeader.getOriginalRequestURIBytes().toString());
                }
                throw new NotAllowedRequestException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3804));
            }
        }
    }

	@Override
	public void setSocket(ServletSocket soc) throws IOException {
		this.socket = soc;

		// Creates the AJP input stream that parse, readRequest and setOutputStream all use, so
		// this must run first.
		ajp13in = new Ajp13InputStream(soc.getInputStream());
	}

	@Override
	public int getRemotePort() {
		// A port of zero or less is reported as -1.
		if (remotePort <= 0)
			return -1;
		else{
			return remotePort;
		}			
	}

	@Override
	public String getRemoteHost() {
		// Returns getRemoteHostOfWebServerClient rather than the remoteHost field set from the
		// packet.
		return getRemoteHostOfWebServerClient();
	}

	@Override
	public Object getAttribute(String name) {
		// Only a lookup of an SSL attribute name triggers the merge; other names leave the held
		// values untouched, so certificate conversion happens only when SSL data is asked for.
		if (!this.isSSLAttributeProcessed) {

			// on the first request for an SSL attribute, move the collected
			// SSL information into the request attributes
			if (SSLSupport.isSSLAttribute(name)) {
				// put additional SSL info as request attributes
				this.attributes.putAll(sslAttributes);

				// The certificate chain is built only when certificate data was received, from the
				// stored bytes, offset and length.
				if (certificates.getString() != null
						|| certificates.getBytes() != null) {
					X509Certificate[] jsseCerts = makeX509CertificateFromByteArray(certificates.getBytes(), certificates.getOffset(), certificates.getLength());
					this.attributes.put("javax.servlet.request.X509Certificate",
							jsseCerts);
				}

				isSSLAttributeProcessed = true;
			}
		}
		return super.getAttribute(name);
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		if (!this.isSSLAttributeProcessed) {
			// On a secure request, listing names first forces the SSL merge so the SSL entries
			// appear in the list.
			if (isSecure()) {
				getAttribute("javax.servlet.request.X509Certificate");
			}
		}
		return super.getAttributeNames();
	}

	@Override
	protected int getInnerServerPort() {
		return webServerPort;
	}

	@Override
	protected void clearPostData() throws IOException {
		// Marks form data as already read and records that the body was cleared.
		super.setDidReadFormData(true);
    	isClearPostData = true;
		// At end of stream there is nothing to drain; otherwise the rest of the body is skipped
		// through the servlet input stream, which stops at the content length when one was known.
		if (socket.isEof()) {
			return;
		}
        if (null != this.servletInputStreamImpl) {
            IOUtil.skipFully(this.servletInputStreamImpl);
        }
	}

	/**
	 * Set by clearPostData; the setter lets callers reset it.
	 */
	private boolean isClearPostData = false;
	public boolean isClearPostData(){
		return isClearPostData;
	}
	
	public void setClearPostData(boolean clearPostData){
		isClearPostData = clearPostData;
	}

	@Override
	public String getScheme() {
        return this.scheme;
    }
    
	@Override
	public String getRemoteAddr() {
		// Prefers the address sent in the packet and falls back to the parent only when none was
		// set.
		if (remoteAddr != null) {
			return remoteAddr;
		}
		return super.getRemoteAddr();
	}
}
