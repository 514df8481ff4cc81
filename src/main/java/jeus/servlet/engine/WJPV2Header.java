/*
 * Decodes and encodes version-2 WJP frames exchanged with a WebtoB server. parseHeader must run
 * first on each frame: it checks the magic value and version, then stores the message type, last
 * flag, control type and body length. readHttpRequest or readWebSocketRequest then reads the body
 * from the stream, bounded by that stored length. Request attributes such as client id, sequence
 * number and the HTTP/2 flag stay in fields, and writeResponseAttributes echoes them back, so one
 * instance carries state from request parsing through to response writing. Pong and response
 * headers are written with the same magic value 5678 and version 2.
 */
package jeus.servlet.engine;

import static jeus.servlet.logger.message.JeusMessage_WebContainer2.*;
import static jeus.util.message.JeusMessageBundles.getMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collection;

import jeus.io.buffer.Buffer;
import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.io.ResponseInfo;
import jeus.servlet.engine.io.WebtoBOutputStream;
import jeus.servlet.exception.NotAllowedRequestException;
import jeus.servlet.util.ByteString;
import jeus.servlet.webtob.v2.WJPV2Constants;
import jeus.util.StringUtil;
import jeus.util.io.IOUtil;
import jeus.util.logging.JeusLogger;

public class WJPV2Header implements WJPHeader, WJPV2Constants {
	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.request.webtob");

	/**
	 * Wire method codes index this table. Index 0 is empty because code 0 means the method name
	 * follows inline as a length-prefixed string, while code 2, for example, selects "POST".
	 */
	public static final String METHOD_ARRAY[] = { "", "GET", "POST", "HEAD", "OPTIONS", "PUT", "DELETE", "TRACE",
			"PROPFIND", "PROPPATCH", "MKCOL", "COPY", "MOVE", "LOCK", "UNLOCK", "ACL", "REPORT", "VERSION-CONTROL",
			"CHECKIN", "CHECKOUT", "UNCHECKOUT", "SEARCH", "MKWORKSPACE", "UPDATE", "LABEL", "MERGE",
			"BASELINE-CONTROL", "MKACTIVITY", "PATCH" };

	/**
	 * Header-name ids index this table the same way: id 0 means an inline name, and every entry is
	 * lower case. The wjp-ssl-* entries get extra handling in readHttpRequest.
	 */
	public static final String HTTP_HEADER_ARRAY[] = { "",
			"accept",
			"accept-charset",
			"accept-encoding",
			"accept-language",
			"authorization",
			"cache-control",
			"connection",
			"content-encoding",
			"content-type",
			"content-length",
			"cookie",
			"cookie2",
			"from",
			"host",
			"if-match",
			"if-modified-since",
			"if-none-match",
			"if-unmodified-since",
			"origin",
			"pragma",
			"proxy-authorization",
			"range",
			"referer",
			"sec-websocket-accept",
			"sec-websocket-key",
			"sec-websocket-protocol",
			"sec-websocket-version",
			"transfer-encoding",
			"upgrade",
			"user-agent",
			"wjp-ssl-cipher",
			"wjp-ssl-cipher-usekeysize",
			"wjp-ssl-client-cert",
			"wjp-ssl-session-id" };

	/**
	 * Low four bits of the info byte: 0 is a control message, 2 a ping, and 10 or 13 a WebSocket
	 * frame.
	 */
	private byte messageType;
	private boolean last;

	/**
	 * Body length taken from offset 4 of a non-control header; it bounds both request readers.
	 */
	private int messageLength;

	private byte controlMessageType;
	/**
	 * Filled only when the control type is 1 (WebtoB shutdown), read from header byte 8.
	 */
	private byte shutdownReason = 0;

	private int clientId;
	private int sequenceNumber;
	/**
	 * Stays -1 unless request attribute 11 supplies a value.
	 */
	private long contentLength = -1;

	/**
	 * Set from request attribute 13. writeResponseAttributes adds the cacheable flag (id 6) only
	 * when this is true.
	 */
	private boolean useDyanmicContentCache;
	/**
	 * Length returned by the latest writeResponseAttributes call.
	 */
	private int responseAttributesLen;
	/**
	 * Set when the request protocol code is 4, and echoed as response attribute 9.
	 */
	private boolean isHttp2;

	/**
	 * The header array must reach byte 8 when a shutdown control message is parsed.
	 */
	public void parseHeader(byte[] header, boolean isLongTypeLengthBodySupported) throws IOException {
		int magic = IOUtil.readUShort(header, 0);
		if (magic != 5678) {
			throw new IOException(getMessage(_3361, new Object[] { magic }));
		}

		byte version = header[2];
		if (2 != version) {
			throw new IOException(getMessage(_3366, new Object[] { version }));
		}

		// The four masked sums equal info & 0x0F. For example, info 0x8A gives type 10 (WebSocket)
		// and sets the last flag through bit 0x80.
		int info = header[3];

		byte messageType = (byte) (info & 1);
		messageType += (byte) (info & 2);
		messageType += (byte) (info & 4);
		messageType += (byte) (info & 8);

		boolean last = (info & 0x80) == 0x80;

		this.messageType = messageType;
		this.last = last;

		// For control messages, byte 4 holds the control type and no body length is read, so
		// messageLength keeps its earlier value.
		if (messageType == 0) {
			controlMessageType = header[4];
			if (isWebtoBShutdown()) {
				shutdownReason = header[8];
			}
		} else {
			messageLength = IOUtil.readInt(header, 4);
		}
	}

	/**
	 * The body is a 4-byte length, then a header block of that length, then the remaining bytes.
	 * The method returns those remaining bytes, the request content still on the stream; for
	 * example, messageLength 500 and a 300-byte block return 196.
	 */
	public long readHttpRequest(InputStream inputStream, WebtoBServletRequest requestImpl) throws IOException, NotAllowedRequestException {
		byte requestHeaderLenBytes[] = new byte[4];
		int requestHeaderLength;
		byte requestHeaders[];
		int read;
		read = jeus.servlet.util.IOUtil.readFully(inputStream, requestHeaderLenBytes);
		if (read != requestHeaderLenBytes.length) {
			throw new IOException(getMessage(_3354, new Object[] { read, requestHeaderLenBytes.length }));
		}

		requestHeaderLength = IOUtil.readInt(requestHeaderLenBytes, 0);
		// Checks that the block fits inside the body minus its own 4-byte length field before the
		// array is allocated.
		if (requestHeaderLength < 0 || requestHeaderLength > messageLength - 4) {
			throw new IOException("invalid request header length: " + requestHeaderLength + ", message length: " + messageLength);
		}

		requestHeaders = new byte[requestHeaderLength];
		read = jeus.servlet.util.IOUtil.readFully(inputStream, requestHeaders);
		if (read != requestHeaderLength) {
			throw new IOException(getMessage(_3354, new Object[] { read, requestHeaderLength }));
		}

		int offset = 0;
		byte attributeName;
		byte attributeType;

		// read request attributes
		{
			// read method
			{
				String method;
				// Inline strings are decoded as ISO-8859-1, one char per byte, so 2 + length() is
				// their exact byte span. An unknown code is only logged, and the method stays
				// unset.
				byte methodByte = requestHeaders[offset++];
				if (methodByte == 0) {
					method = readString(requestHeaders, offset);
					offset += 2 + method.length();
					requestImpl.setMethod(method);
				} else if (methodByte < METHOD_ARRAY.length && methodByte >= 0) {
					method = METHOD_ARRAY[methodByte];
					requestImpl.setMethod(method);
				} else {
					if (logger.isLoggable(_3374_LEVEL))
						logger.log(_3374_LEVEL, _3374, methodByte);
				}
			}

			// read protocol
			{
				String protocol;
				byte protocolByte = requestHeaders[offset++];
				if (protocolByte == 0) {
					protocol = readString(requestHeaders, offset);
					offset += 2 + protocol.length();
					requestImpl.setProtocol(protocol);
				} else if (protocolByte < HttpServletRequestImpl.PROTOCOL_ARRAY.length) {
					if (protocolByte == 4) {
						isHttp2 = true;
					}
					protocol = HttpServletRequestImpl.PROTOCOL_ARRAY[protocolByte];
					requestImpl.setProtocol(protocol);
				} else {
					if (logger.isLoggable(_3375_LEVEL))
						logger.log(_3375_LEVEL, _3375, protocolByte);
				}
			}

			// read requestURI
			{
				// The URI has no code table and is always sent inline.
				String requestURI = readString(requestHeaders, offset);
				offset += 2 + requestURI.length();
				requestImpl.setOriginalRequestURI(requestURI);
			}

			// read number of attributes
			int numAttributes = IOUtil.readUShort(requestHeaders, offset);
			offset += 2;

			// read every attribute
			for (int i = 0; i < numAttributes; i++) {

				String value;
				// read attribute name id
				attributeName = requestHeaders[offset++];
				// read attribute type
				attributeType = requestHeaders[offset++];
				switch (attributeName) {
				// The name and value are decoded only to move the offset past them.
				case 0:
					// key/value pair, skipped
					value = readString(requestHeaders, offset);
					offset += 2 + value.length();
					value = readString(requestHeaders, offset);
					offset += 2 + value.length();
					break;
				case 1:
					clientId = IOUtil.readInt(requestHeaders, offset);
					offset += 4;
					break;
				case 2:
					sequenceNumber = IOUtil.readInt(requestHeaders, offset);
					offset += 4;
					break;
				case 3:
					value = readString(requestHeaders, offset);
					offset += 2 + value.length();
					requestImpl.setRemoteAddr(value);
					break;
				case 4:
					int refPort = IOUtil.readInt(requestHeaders, offset);
					offset += 4;
					requestImpl.setRemotePort(refPort);
					break;
				case 5:
					value = readString(requestHeaders, offset);
					offset += 2 + value.length();
					requestImpl.setRemoteHost(value);
					break;
				case 6:
					value = readString(requestHeaders, offset);
					offset += 2 + value.length();
					requestImpl.setWebServerName(value);
					break;
				case 7:
					int srvrPort = IOUtil.readInt(requestHeaders, offset);
					offset += 4;
					requestImpl.setWebServerPort(srvrPort);
					break;
				case 8:
					value = readString(requestHeaders, offset);
					offset += 2 + value.length();
					requestImpl.setScheme(StringUtil.toLowerCase(value));
					break;
				case 9:
					value = readString(requestHeaders, offset);
					offset += 2 + value.length();
					// Only "basic" and "digest" are rewritten, to upper case whatever their input
					// case; any other scheme is passed on unchanged.
					if (value != null && !value.isEmpty()) {
						String authType = value;
						if (value.equalsIgnoreCase("basic")) {
							authType = "BASIC";
						} else if (value.equalsIgnoreCase("digest")) {
							authType = "DIGEST";
						}
						requestImpl.setAuthType(authType);
					}
					break;
				case 10:
					value = readString(requestHeaders, offset);
					offset += 2 + value.length();
					requestImpl.setRemoteUser(value);
					break;
				case 11:
					// Kept only in the field; callers get it through getContentLength.
					contentLength = IOUtil.readLong(requestHeaders, offset);
					offset += 8;
					break;
				case 12:
					value = readString(requestHeaders, offset);
					offset += 2 + value.length();
					int maxQueryStringSize = requestImpl.getMaxQueryStringSize();
					// A positive limit is enforced and zero or less disables the check. A longer
					// query string raises a 414 NotAllowedRequestException.
					if (maxQueryStringSize > 0) {
						int lenQuery = value.length();
						if (lenQuery > maxQueryStringSize) {
							if (logger.isLoggable(_3817_LEVEL)) {
								logger.log(_3817_LEVEL, _3817, lenQuery, maxQueryStringSize, value);
							}
							throw new NotAllowedRequestException(getMessage(_3814), 414);
						}
					}
					requestImpl.setQueryString(value);
					break;
				case 13:
					// Only the byte value 0x01 counts as true.
					useDyanmicContentCache = requestHeaders[offset] == (byte) 0x01;
					offset++;
					break;
				default:
					if (logger.isLoggable(_3376_LEVEL))
						logger.log(_3376_LEVEL, _3376, attributeName);

					// skip the value according to its type
					if (attributeType == 0) {
						value = readString(requestHeaders, offset);
						offset += 2 + value.length();
					} else if (attributeType == 1) {
						offset++;
					} else if (attributeType == 2) {
						offset += 2;
					} else if (attributeType == 3) {
						offset += 4;
					} else if (attributeType == 4) {
						offset += 8;
					} else if (attributeType == 5) {
						offset++;
					}
				}
			}
		}

		// read headers
		{
			// read the number of http headers
			int numHttpHeaders = IOUtil.readUShort(requestHeaders, offset);
			offset += 2;

			int maxHeaderCount = requestImpl.getMaxHeaderCount();
			// The count is checked before any header is read, so an oversized list is rejected at
			// once.
			if (maxHeaderCount > 0 && numHttpHeaders > maxHeaderCount) {
				if (logger.isLoggable(_3801_LEVEL)) {
					logger.log(_3801_LEVEL, _3801, maxHeaderCount, requestImpl.getDecodedRequestURI());
				}

				throw new NotAllowedRequestException(getMessage(_3802));
			}

			// read http headers
			for (int i = 0; i < numHttpHeaders; i++) {
				// Ids 128 and above become negative here. They are logged and get a null name; the
				// value is still consumed so the offset stays aligned, but the header is dropped.
				int hdrNameId = requestHeaders[offset++];
				String httpHeaderName;

				boolean toLowerCase = false;
				if (hdrNameId == 0) {
					httpHeaderName = readString(requestHeaders, offset);
					offset += 2 + httpHeaderName.length();
					// Inline names may have any case, so they are lower-cased when added. Table
					// names are already lower case.
					toLowerCase = true;
				} else {
					if (hdrNameId < 0 || hdrNameId >= HTTP_HEADER_ARRAY.length) {
						if (logger.isLoggable(_3375_LEVEL))
							logger.log(_3375_LEVEL, _3375, hdrNameId);

						httpHeaderName = null;
					} else {
						httpHeaderName = HTTP_HEADER_ARRAY[hdrNameId];
					}
				}

				ByteString httpHeaderValue = readStringAsByteString(requestHeaders, offset);
				offset += 2 + httpHeaderValue.getLength();

				if (httpHeaderName != null) {
					int maxHeaderSize = requestImpl.getMaxHeaderSize();
					if (maxHeaderSize > 0) {
						// Size is name bytes plus value bytes plus 1. For example, "host" with an
						// 11-byte value counts as 16; a positive maxHeaderSize below that rejects
						// the request.
						int headerLength = httpHeaderName.getBytes().length + httpHeaderValue.getLength() + 1;

						if (headerLength > maxHeaderSize) {
							if (logger.isLoggable(_3803_LEVEL)) {
								logger.log(_3803_LEVEL, _3803, headerLength, maxHeaderSize, requestImpl.getDecodedRequestURI());
							}

							throw new NotAllowedRequestException(getMessage(_3804));
						}
					}

					requestImpl.addHeader(httpHeaderName, httpHeaderValue, toLowerCase);

					// find ssl-specific attribute
					if (httpHeaderName.charAt(0) == 'w' || httpHeaderName.charAt(0) == 'W') {

						if ("WJP-SSL-SESSION-ID".equalsIgnoreCase(httpHeaderName)) {
							requestImpl.getSSLAttributes().put("javax.servlet.request.ssl_session", httpHeaderValue.toString());
						} else if ("WJP-SSL-CIPHER".equalsIgnoreCase(httpHeaderName)) {
							requestImpl.getSSLAttributes().put("javax.servlet.request.cipher_suite", httpHeaderValue.toString());
						} else if ("WJP-SSL-CIPHER-USEKEYSIZE".equalsIgnoreCase(httpHeaderName)) {
							try {
								// A non-numeric key size is logged and leaves the key_size
								// attribute unset.
								int keySize = Integer.valueOf(httpHeaderValue.toString());
								requestImpl.getSSLAttributes().put("javax.servlet.request.key_size", keySize);
							} catch (NumberFormatException e) {
								if (logger.isLoggable(_3359_LEVEL)) {
									logger.log(_3359_LEVEL, _3359, httpHeaderValue.toString());
								}
							}
						} else if ("WJP-SSL-CLIENT-CERT".equalsIgnoreCase(httpHeaderName)) {

							requestImpl.setClientCertificates(httpHeaderValue.toString());
						}
					}
				}
			}
		}

		int remainedMessageLength = (messageLength - 4 - requestHeaderLength);

		if (logger.isLoggable(_3261_LEVEL))
			logger.log(_3261_LEVEL, _3261, last, messageLength, requestHeaderLength);

		return remainedMessageLength;
	}

	/**
	 * Reads a 2-byte unsigned length and then that many bytes. If ISO-8859-1 is unavailable, the
	 * bytes are decoded with the platform default charset.
	 */
	private String readString(byte[] bytes, int off) {
		int length = IOUtil.readUShort(bytes, off);
		off += 2;
		String text = null;
		try {
			text = new String(bytes, off, length, "ISO-8859-1");
		} catch (UnsupportedEncodingException uee) {
			text = new String(bytes, off, length);
		}
		return text;
	}

	/**
	 * The returned value's getLength gives the byte count, which callers add to 2 to advance.
	 */
	private ByteString readStringAsByteString(byte[] bytes, int off) {
		int length = IOUtil.readUShort(bytes, off);
		off += 2;

		ByteString byteString = new ByteString();
		byteString.setBytes(bytes, off, length);

		return byteString;
	}


	/**
	 * With session information, a new 22-byte array is built: the 12-byte header plus an attribute
	 * count, an id, a value length of 4 and the int session count. Without it, the header is
	 * written into the caller's array, which is returned.
	 */
	public byte[] makePongMessage(byte[] outputHeader, boolean sendJeusInformation) {
		if (sendJeusInformation) {
			int informationLength = 2; // number of attributes

			informationLength += 4 + 4; // jeus session count
			int currentSessionCount = WebContainer.getInstance().getContainerManager().getAllWebSessionSize();

			outputHeader = new byte[12 + informationLength];
			writePongHeader(outputHeader, informationLength);

			int offset = 12;

			// number of attributes
			IOUtil.writeShort(outputHeader, offset, 1);
			offset += 2;

			// session count
			IOUtil.writeShort(outputHeader, offset, 1);
			offset += 2;
			IOUtil.writeShort(outputHeader, offset, 4);
			offset += 2;
			IOUtil.writeInt(outputHeader, offset, currentSessionCount);
		} else {
			writePongHeader(outputHeader, 0);
		}

		return outputHeader;
	}

	private void writePongHeader(byte[] outputHeader, int informationLength) {
		IOUtil.writeShort(outputHeader, 0, 5678);
		outputHeader[2] = 2;
		// Info byte 3 sends message type 3 with the last flag clear.
		outputHeader[3] = 3;

		IOUtil.writeInt(outputHeader, 4, informationLength);
	}

	/**
	 * Fixed frame header size. The pong path sizes its array from this 12, while parsing reads
	 * bytes only up to index 8.
	 */
	public int getHeaderSize() {
		return 12;
	}

	// ///////////////////////////////////////////////////////////////////////
	// get attributes
	// ///////////////////////////////////////////////////////////////////////

	public int getMessageType() {
		return messageType;
	}

	public boolean isLast() {
		return last;
	}

	public boolean isSystemMessage() {
		return messageType == 0;
	}

	public boolean isPing() {
		return messageType == 2;
	}

	public boolean isWebtoBShutdown() {
		return controlMessageType == 1;
	}

	public byte getShutdownReason() {
		return shutdownReason;
	}

	public boolean isClientClosed() {
		return controlMessageType == 2;
	}

	public boolean isClientReset() {
		return controlMessageType == 3;
	}

	public boolean isUnregisterReply() {
		return controlMessageType == 5 
				|| controlMessageType == 6;
	}

	public boolean isSuspendReply() {
		return controlMessageType == 8
				|| controlMessageType == 9;
	}

	public long getContentLength() {
		return contentLength;
	}

	public int getRequestSequenceNumber() {
		return sequenceNumber;
	}

	public int getClientId() {
		return clientId;
	}

	/**
	 * These three values are always 0 in this header format.
	 */
	public int getSvciFlags() {
		return 0;
	}

	public int getEtcFlag() {
		return 0;
	}

	public int getSvciCd() {
		return 0;
	}

	public int getMessageLength() {
		return messageLength;
	}

	/**
	 * The info byte is 128 when last, plus 64 when last and the buffered output stream needs the
	 * client closed, plus type 9 if committed, else 8. For example, last, committed and no close
	 * gives 137. messageBodySize goes at offset 4.
	 */
	public void writeWjpResponseHeader(byte[] buf, int off, int messageBodySize, long httpBodyLength, boolean last, boolean committed,
			WebtoBServletRequest wjpRequest, WebtoBOutputStream webtoBOutputStream) {
		IOUtil.writeShort(buf, off, 5678);
		buf[off + 2] = 2;

		int info = 0;

		if (last) {
			info = 128;
		}
		boolean needClientClose = last && webtoBOutputStream.isBufferedMode() && webtoBOutputStream.needClientClosed();

		if (needClientClose) {
			info = info + 64;
		}
		byte type = 0;
		if (committed) {
			type = 9;
		} else {
			type = 8;
		}
		info = info + type;
		byte b = (byte) info;
		buf[off + 3] = b;

		IOUtil.writeInt(buf, off + 4, messageBodySize);
	}

	/**
	 * Writes, from off, a 2-byte length, a 2-byte count and then id/type/value entries. The two
	 * slots are reserved first and filled at the end because optional entries change the count.
	 * With every entry present this takes 48 bytes.
	 */
	public int writeResponseAttributes(byte[] httpHeader, int off, ResponseInfo responseInfo, final int httpHeaderLen,
			boolean checkCacheable) {

		int offsetOfNumAttrs = off + 2;
		int offset = offsetOfNumAttrs + 2;
		int attributeNum = 0;

		// each attribute: id, type, value
		httpHeader[offset++] = 1;
		httpHeader[offset++] = 3;
		IOUtil.writeInt(httpHeader, offset, clientId);
		offset += 4;
		attributeNum++;

		httpHeader[offset++] = 2;
		httpHeader[offset++] = 3;
		IOUtil.writeInt(httpHeader, offset, sequenceNumber);
		offset += 4;
		attributeNum++;

		// Status (id 3), header length (id 8) and the optional content length, static and cache
		// flags are written only when responseInfo is present.
		if (responseInfo != null) {
			httpHeader[offset++] = 3;
			httpHeader[offset++] = 2;
			IOUtil.writeShort(httpHeader, offset, responseInfo.getStatus());
			offset += 2;
			attributeNum++;

			httpHeader[offset++] = 8;
			httpHeader[offset++] = 3;
			IOUtil.writeInt(httpHeader, offset, httpHeaderLen);
			offset += 4;
			attributeNum++;

			long respContentLength = responseInfo.getContentLength();
			// A negative content length, meaning unknown, omits attribute 4.
			if (respContentLength >= 0) {
				httpHeader[offset++] = 4;
				httpHeader[offset++] = 4;
				IOUtil.writeLong(httpHeader, offset, respContentLength);
				offset += 8;
				attributeNum++;
			}

			if (responseInfo.isStaticResource()) {
				httpHeader[offset++] = 5;
				httpHeader[offset++] = 5;
				httpHeader[offset++] = (byte) 0x01;
				attributeNum++;
			} else {
				if (useDyanmicContentCache && checkCacheable) {
					boolean isCacheable = true;
					Collection<String> headerValues = responseInfo.getHeaders("pragma");
					for (String value : headerValues) {
						value = StringUtil.toLowerCase(value);
						if (value.contains("no-cache")) {
							isCacheable = false;
							break;
						}
					}

					if (isCacheable) {
						// determine cache-control
						headerValues = responseInfo.getHeaders("cache-control");
						for (String value : headerValues) {
							value = StringUtil.toLowerCase(value);
							if (value.contains("no-cache") || value.contains("no-store")) {
								isCacheable = false;
								break;
							}

						}
					}



					if (isCacheable) {
						httpHeader[offset++] = 6;
						httpHeader[offset++] = 5;
						httpHeader[offset++] = (byte) 0x01;
						attributeNum++;
					}

				}
			}
		}


		if (isHttp2) {
			httpHeader[offset++] = 9;
			httpHeader[offset++] = 5;
			httpHeader[offset++] = (byte) 0x01;
			attributeNum++;
		}


		// The current web session count (id 10) is added to every response.
		int sessionCount = WebContainer.getInstance().getContainerManager().getAllWebSessionSize();
		// jeus current session count
		httpHeader[offset++] = 10;
		httpHeader[offset++] = 3;
		IOUtil.writeInt(httpHeader, offset, sessionCount);
		offset += 4;
		attributeNum++;

		// The stored length covers the count slot and the entries but not the length field itself,
		// while the return value includes it. For example, with no responseInfo and no HTTP/2 this
		// gives 20 stored and 22 returned.
		int attrLen = (offset - offsetOfNumAttrs);
		IOUtil.writeShort(httpHeader, off, attrLen);
		IOUtil.writeShort(httpHeader, offsetOfNumAttrs, attributeNum);

		int attributesLen = offset - off;
		this.responseAttributesLen = attributesLen;

		return attributesLen;
	}


	public int getResponseAttributesLen() {
		return responseAttributesLen;
	}

	public boolean isHttp2() {
		return isHttp2;
	}


	@Override
	public boolean isWebSocket() {
		// WebSocket frames use message types 10 and 13.
		return messageType == 10 || messageType == 13;
	}

	@Override
	public Buffer readWebSocketRequest(InputStream inputStream) throws IOException {
		// messageLength comes from parseHeader, and a negative value is rejected before the
		// allocation.
		if (messageLength < 0) {
			throw new IOException("invalid message length: " + messageLength);
		}
		byte messageBuffer[] = new byte[messageLength];
		int read;
		read = jeus.servlet.util.IOUtil.readFully(inputStream, messageBuffer);
		if (read != messageLength) {
			throw new IOException(getMessage(_3354, new Object[] { read, 4 }));
		}

		int offset = 0;
		byte attributeName;
		byte attributeType;

		// read request attributes
		{
			// read number of attributes
			int numAttributes = IOUtil.readUShort(messageBuffer, offset);
			offset += 2;

			// read every attribute
			for (int i = 0; i < numAttributes; i++) {

				String value;
				// read attribute name id
				attributeName = messageBuffer[offset++];
				// read attribute type
				attributeType = messageBuffer[offset++];
				switch (attributeName) {
					case 0:
						// key/value pair, skipped
						value = readString(messageBuffer, offset);
						offset += 2 + value.length();
						value = readString(messageBuffer, offset);
						offset += 2 + value.length();
						break;
					case 1:
						clientId = IOUtil.readInt(messageBuffer, offset);
						offset += 4;
						break;
					case 2:
						sequenceNumber = IOUtil.readInt(messageBuffer, offset);
						offset += 4;
						break;
					case 13:
						useDyanmicContentCache = messageBuffer[offset] == (byte) 0x01;
						offset++;
						break;
					default:
						if (logger.isLoggable(_3376_LEVEL))
							logger.log(_3376_LEVEL, _3376, attributeName);

						// skip the value according to its type
						if (attributeType == 0) {
							value = readString(messageBuffer, offset);
							offset += 2 + value.length();
						} else if (attributeType == 1) {
							offset++;
						} else if (attributeType == 2) {
							offset += 2;
						} else if (attributeType == 3) {
							offset += 4;
						} else if (attributeType == 4) {
							offset += 8;
						} else if (attributeType == 5) {
							offset++;
						}
				}
			}
		}

		Buffer buffer = Buffer.allocate(messageLength - offset);
		buffer.put(messageBuffer, offset, messageLength - offset);

		return buffer;

	}



}
