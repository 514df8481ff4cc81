/*
 * Turns the decoded header fields of one HTTP/2 request stream into a RequestHeader while checking
 * them against HTTP/2 request rules. The HPACK decoder calls addHeader once per field.
 * Pseudo-headers set the method, the request URI and query string, or the authority, and regular
 * headers are copied into the request. Problems are not thrown: only the first one found is kept
 * in malformedError. Once the header block is complete, validateAndDoRemainingActions must be
 * called to report that error or a missing pseudo-header, and to derive a host header from
 * :authority.
 */
package jeus.servlet.connection.unified.http2;

import com.twitter.hpack.HeaderListener;

import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.ErrorCodeAndMessage;
import jeus.servlet.engine.RequestHeader;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.util.ByteString;
import jeus.servlet.util.StringUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class HeaderListenerImpl implements HeaderListener {
	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener.http");
	public static final byte[] PSEUDO_METHOD_HEADER_NAME_BYTES = ":method".getBytes();
	public static final byte[] PSEUDO_SCHEME_HEADER_NAME_BYTES = ":scheme".getBytes();
	public static final byte[] PSEUDO_PATH_HEADER_NAME_BYTES = ":path".getBytes();
	public static final byte[] PSEUDO_AUTHORITY_HEADER_NAME_BYTES = ":authority".getBytes();
	/**
	 * Matching is exact and case-sensitive, so a name such as "Connection" is caught by the
	 * uppercase check in addHeader instead.
	 */
	private static final Set<String> CONNECTION_SPECIFIC_HEADER_FIELDS = new HashSet<>(Arrays.asList("connection", "keep-alive", "proxy-connection", "transfer-encoding", "upgrade"));
	private static final byte[] TRAILERS_HEADER_VALUE_BYTES = "trailers".getBytes();
	private final RequestHeader requestHeader;
	private final Socket socket;
	private final int streamId;
	/**
	 * Holds a copy of the last :authority value and stays null until one arrives, so it also marks
	 * a duplicate.
	 */
	private byte[] authorityValue;
	private ErrorCodeAndMessage malformedError;
	private boolean hasMethodPseudoHeader;
	private boolean hasSchemePseudoHeader;
	private boolean hasPathPseudoHeader;
	/**
	 * Set by the first regular header; a pseudo-header arriving after that is recorded as
	 * malformed, because pseudo-headers must come before regular ones.
	 */
	private boolean isRegularHeader;
	
	HeaderListenerImpl(RequestHeader requestHeader, Socket socket, int streamId) {
		this.requestHeader = requestHeader;
		this.socket = socket;
		this.streamId = streamId;
	}
	
	public void addHeader(byte[] name, byte[] value, boolean sensitive) {
		if (name[0] == ':') {
			if (isRegularHeader) {
				if (malformedError == null) {
					// Each check tests malformedError == null, so a later problem never replaces
					// the message of an earlier one.
					malformedError = new ErrorCodeAndMessage(FrameUtil.NO_ERROR, FrameUtil.PROTOCOL_ERROR,
							JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1974));
				}
			}
			
			// Processing goes on after a misplaced pseudo-header, so its value is still applied
			// below.
			if (compareByteArrays(PSEUDO_METHOD_HEADER_NAME_BYTES, name)) {
				if (hasMethodPseudoHeader) {
					if (malformedError == null) {
						malformedError = new ErrorCodeAndMessage(FrameUtil.NO_ERROR, FrameUtil.PROTOCOL_ERROR,
								JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1955, new Object[] { ":method" }));
					}
				} else {
					ByteString methodBytes = requestHeader.getMethodBytes();
					methodBytes.setString(StringUtil.byteArrayToString(value, 0, value.length));
					hasMethodPseudoHeader = true;
				}
			} else if (compareByteArrays(PSEUDO_SCHEME_HEADER_NAME_BYTES, name)) {
				if (hasSchemePseudoHeader) {
					if (malformedError == null) {
						malformedError = new ErrorCodeAndMessage(FrameUtil.NO_ERROR, FrameUtil.PROTOCOL_ERROR,
								JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1955, new Object[] { ":scheme" }));
					}
				} else {
					hasSchemePseudoHeader = true;
				}
			} else if (compareByteArrays(PSEUDO_PATH_HEADER_NAME_BYTES, name)) {
				// A repeated :path is recorded as an error, but unlike :method its later value
				// still overwrites the URI and query string.
				if (hasPathPseudoHeader && malformedError == null) {
					malformedError = new ErrorCodeAndMessage(FrameUtil.NO_ERROR, FrameUtil.PROTOCOL_ERROR,
							JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1955, new Object[] { ":path" }));
				}
				
				// Splits at the first '?': for "/a/b?x=1&y=2" the URI becomes "/a/b" and the query
				// string "x=1&y=2", and "/a?" gives an empty query string.
				int queryIndicator = -1;
				for (int i = 0; i < value.length; i++) {
					if (value[i] == '?') {
						queryIndicator = i;
						break;
					}
				}
				
				final ByteString originalRequestURIBytes = requestHeader.getOriginalRequestURIBytes();
				// Without a '?' the query string is left untouched and keeps whatever it already
				// held.
				if (queryIndicator < 0) { // no query string
					originalRequestURIBytes.setString(StringUtil.byteArrayToString(value, 0, value.length));
				} else { // request URI
					originalRequestURIBytes.setString(StringUtil.byteArrayToString(value, 0, queryIndicator));
					// query string
					requestHeader.getQueryStringBytes().setString(StringUtil.byteArrayToString(value, queryIndicator + 1, value.length - queryIndicator - 1));
				}
				hasPathPseudoHeader = true;
			} else if (compareByteArrays(PSEUDO_AUTHORITY_HEADER_NAME_BYTES, name)) {
				if (authorityValue != null && malformedError == null) {
					malformedError = new ErrorCodeAndMessage(FrameUtil.NO_ERROR, FrameUtil.PROTOCOL_ERROR, JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1955, new Object[] { ":authority" }));
				}
				
				// Copied so the stored value does not share the caller's array, and a repeat
				// replaces the earlier value.
				authorityValue = Arrays.copyOf(value, value.length);
			} else {
				// Any other name starting with ':' is an unknown pseudo-header.
				if (malformedError == null){
					malformedError = new ErrorCodeAndMessage(FrameUtil.NO_ERROR, FrameUtil.PROTOCOL_ERROR,
							JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1962, new Object[] {StringUtil.byteArrayToString(name, 0, name.length)}));
				}
			}
			
			if (logger.isLoggable(JeusMessage_WebContainer0._1932_LEVEL)) {
				logger.log(JeusMessage_WebContainer0._1932_LEVEL, JeusMessage_WebContainer0._1932, socket.hashCode(), streamId, StringUtil.byteArrayToString(name, 0, name.length), StringUtil.byteArrayToString(value, 0, value.length));
			}
		} else {// normal header
			isRegularHeader = true;
			final String nameStr = StringUtil.byteArrayToString(name, 0, name.length);
			
			for (byte c : name) {
				// Only the ASCII bytes A to Z count as uppercase; the loop keeps running after a
				// match, but only the first error is stored.
				if (c >= 'A' && c <= 'Z') {
					if (malformedError == null) {
						malformedError = new ErrorCodeAndMessage(FrameUtil.NO_ERROR, FrameUtil.PROTOCOL_ERROR, JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1956, new Object[] { nameStr }));
					}
				}
			}
			
			if (CONNECTION_SPECIFIC_HEADER_FIELDS.contains(nameStr) && malformedError == null) {
				malformedError = new ErrorCodeAndMessage(FrameUtil.NO_ERROR, FrameUtil.PROTOCOL_ERROR,
						JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1953, new Object[] { nameStr }));
			}
			
			// The only te value accepted is exactly "trailers"; for example "trailers, deflate" is
			// flagged.
			if ("te".equals(nameStr) && !compareByteArrays(TRAILERS_HEADER_VALUE_BYTES, value)) {
				if (malformedError == null) {
					malformedError = new ErrorCodeAndMessage(FrameUtil.NO_ERROR, FrameUtil.PROTOCOL_ERROR,
							JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1969, new Object[] { new String(value) }));
				}
			}
			
			// The header is added even when it was just flagged, since the error is reported only
			// later by validateAndDoRemainingActions.
			requestHeader.addHeader(nameStr, value, 0, value.length, false);
			
			if (logger.isLoggable(JeusMessage_WebContainer0._1932_LEVEL)) {
				logger.log(JeusMessage_WebContainer0._1932_LEVEL, JeusMessage_WebContainer0._1932, socket.hashCode(), streamId, nameStr, StringUtil.byteArrayToString(value, 0, value.length));
			}
		}
	}
	
	/**
	 * Compares lengths first, then byte by byte; both arrays must be non-null.
	 */
	private boolean compareByteArrays(byte[] bytes1, byte[] bytes2) {
		if (bytes1.length != bytes2.length) {
			return false;
		}
		
		for (int i = 0; i < bytes1.length; i++) {
			if (bytes1[i] != bytes2[i]) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns the first recorded error if there is one. Otherwise it checks the required
	 * pseudo-headers in the order :method, :scheme, :path and reports only the first one missing.
	 * :authority is optional, and OK means the header block is complete.
	 */
	ErrorCodeAndMessage validateAndDoRemainingActions() {
		if (malformedError != null) {
			return malformedError;
		}
		
		if (!hasMethodPseudoHeader) {
			return new ErrorCodeAndMessage(FrameUtil.NO_ERROR, FrameUtil.PROTOCOL_ERROR,
					JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1960, new Object[] { ":method" }));
		} else if (!hasSchemePseudoHeader) {
			return new ErrorCodeAndMessage(FrameUtil.NO_ERROR, FrameUtil.PROTOCOL_ERROR,
					JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1960, new Object[] { ":scheme" }));
		} else if (!hasPathPseudoHeader) {
			return new ErrorCodeAndMessage(FrameUtil.NO_ERROR, FrameUtil.PROTOCOL_ERROR,
					JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1960, new Object[] { ":path" }));
		}
		
		// A host header sent explicitly takes precedence; :authority fills in host only when none
		// was sent.
		String host = requestHeader.getHeader("host");
		if (host == null) {
			final byte[] authorityValue = this.authorityValue;
			if (authorityValue != null) {
				ByteString mb = new ByteString();
				mb.setBytes(authorityValue, 0, authorityValue.length);
				if (mb.indexOf('@') > -1) {
					return new ErrorCodeAndMessage(FrameUtil.NO_ERROR, FrameUtil.PROTOCOL_ERROR, JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1961));
				}
				requestHeader.addHeader("host", mb, true);
			}
		}
		
		return ErrorCodeAndMessage.OK;
	}
}
