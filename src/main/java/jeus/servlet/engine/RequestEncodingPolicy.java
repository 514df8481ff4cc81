/*
 * Chooses the character encoding for a request body, URL, query string or cookies from several
 * configured sources. Each resolver builds an ordered candidate list that skips null sources, and
 * the matching getter returns the first candidate. Each list ends with the default encoding,
 * ISO-8859-1 unless create(String) supplies another, except the body list built with internalUse
 * false. Instances are created only through the factories, and RequestEncodingPolicyUtil fills one
 * from a context.
 */
package jeus.servlet.engine;

import java.util.ArrayList;
import java.util.List;

public class RequestEncodingPolicy {
	private String userEncoding;
	private String forcedRequestEncoding;
	private String clientOverrideRequestEncoding;
	private String defaultRequestEncoding;
	private String charsetResolvedFromContentType;
	private String urlMappedRequestEncoding;
	private String forcedRequestUrlEncoding;
	private String defaultRequestUrlEncoding;

	private static final String DEFAULT_ENCODING = "ISO-8859-1";
	private String defaultEncoding;
	
	/**
	 * useUserEncoding gates the user encoding only in the query order; the body and cookie orders
	 * include it whenever it is set.
	 */
	private boolean useUserEncoding = false;
	/**
	 * When set, the charset from the content type is also a candidate for queries and cookies; the
	 * body order always uses a given content type charset.
	 */
	private boolean useQueryContentTypeCharset = false;
	
	private String contextEncoding;
	
	private RequestEncodingPolicy() {
	}
	
	public static RequestEncodingPolicy create() {
		return create(DEFAULT_ENCODING);
	}
	
	public static RequestEncodingPolicy create(String defaultEncoding) {
		RequestEncodingPolicy policy = new RequestEncodingPolicy();
		policy.defaultEncoding = defaultEncoding;
		
		return policy;
	}
	
	public void setForcedRequestUrl(String charset) {
		forcedRequestUrlEncoding = charset;
	}

	public void setDefaultRequestUrl(String charset) {
		defaultRequestUrlEncoding = charset;
	}
	
	public void setForcedRequest(String charset) {
		forcedRequestEncoding = charset;
	}

	public void setClientOverrideRequest(String charset) {
		clientOverrideRequestEncoding = charset;
	}
	
	public void setDefaultRequest(String charset) {
		defaultRequestEncoding = charset;
	}
	
	public void setUrlMappedRequest(String charset) {
		urlMappedRequestEncoding = charset;
	}

	public void useUserEncoding(boolean enable) {
		useUserEncoding = enable;
	}
	
	public boolean useUserEncoding() {
		return useUserEncoding;
	}
	
	public void useQueryContentTypeCharset(boolean enable) {
		useQueryContentTypeCharset = enable;
	}
	
	public void setUserEncoding(String charset) {
		userEncoding = charset;
	}
	
	public void setContentTypeCharset(String charset) {
		charsetResolvedFromContentType = charset;
	}
	
	public String getContentTypeCharset() {
		return charsetResolvedFromContentType;
	}
	
	public String getContextEncoding() {
		return contextEncoding;
	}
	
	public void setContextEncoding(String contextEncoding) {
		this.contextEncoding = contextEncoding;
	}
	
	public String getBodyEncoding() {
		return getBodyEncoding(charsetResolvedFromContentType);
	}
	
	/**
	 * With internalUse true the default encoding is always appended, so the list is never empty.
	 */
	public String getBodyEncoding(String contentTypeCharset) {
		// This method must not return null.
		return _bodyEncoding(contentTypeCharset, true).get(0);
	}
	
	/**
	 * With internalUse false no default is appended; if no source is set, get(0) on the empty list
	 * throws and null is returned, telling the caller nothing was configured.
	 */
	public String getBodyEncoding(String contentTypeCharset, boolean internalUse) {
		if (internalUse) {
			return _bodyEncoding(contentTypeCharset, internalUse).get(0);
		}
		else {
			try {
				return _bodyEncoding(contentTypeCharset, internalUse).get(0);
			} catch (Exception e)  {
				return null;
			}
		}
	}
	
	/**
	 * Priority: forced, user, client override, content type charset, URL-mapped, default request,
	 * context, then default. Example: only user "UTF-8" and content type "EUC-KR" set gives
	 * "UTF-8".
	 */
	List<String> _bodyEncoding(String contentTypeCharset, boolean internalUse) {
		List<String> encodings = new ArrayList<String>();

		if (forcedRequestEncoding != null) {
			encodings.add(forcedRequestEncoding);
		}
		if (userEncoding != null) {
			encodings.add(userEncoding);
		}
		if (clientOverrideRequestEncoding != null) {
			encodings.add(clientOverrideRequestEncoding);
		}

		if (contentTypeCharset != null) {
			encodings.add(contentTypeCharset);
		}
		if (urlMappedRequestEncoding != null) {
			encodings.add(urlMappedRequestEncoding);
		}
		if (defaultRequestEncoding != null) {
			encodings.add(defaultRequestEncoding);
		}
		if (contextEncoding != null) {
			encodings.add(contextEncoding);
		}
		if (internalUse) {
			encodings.add(defaultEncoding);
		}

		return encodings;
	}
	
	public String getRequestUrlEncoding() {
		// This method must not return null.
		return _requestUrlEncoding().get(0);
	}
	
	/**
	 * Priority: forced URL, default URL, context, then default; no body setting is consulted.
	 */
	List<String> _requestUrlEncoding() {
		List<String> encodings = new ArrayList<String>();

		if (forcedRequestUrlEncoding != null) {
			encodings.add(forcedRequestUrlEncoding);
		}
		if (defaultRequestUrlEncoding != null) {
			encodings.add(defaultRequestUrlEncoding);
		}

		if (contextEncoding != null) {
			encodings.add(contextEncoding);
		}

		encodings.add(defaultEncoding);

		return encodings;
	}

	public String getQueryEncoding() {
		// getQueryEncoding() must not return null
		return _queryEncoding().get(0);
	}
	
	/**
	 * Forced URL encoding comes before forced request encoding here, and the user and content type
	 * charsets count only when their flags are on.
	 */
	List<String> _queryEncoding() {
		List<String> encodings = new ArrayList<String>();
		
		if (useUserEncoding && (userEncoding != null)) {
			encodings.add(userEncoding);
		}

		if (forcedRequestUrlEncoding != null) {
			encodings.add(forcedRequestUrlEncoding);
		}

		if (forcedRequestEncoding != null) {
			encodings.add(forcedRequestEncoding);
		}
		
		if (clientOverrideRequestEncoding != null) {
			encodings.add(clientOverrideRequestEncoding);
		}
		
		if (useQueryContentTypeCharset && (charsetResolvedFromContentType != null)) {
			encodings.add(charsetResolvedFromContentType);
		}
		
		if (urlMappedRequestEncoding != null) {
			encodings.add(urlMappedRequestEncoding);
		}
		
		if (defaultRequestEncoding != null) {
			encodings.add(defaultRequestEncoding );
		}
		
		if (contextEncoding != null) {
			encodings.add(contextEncoding);
		}
		
		encodings.add(defaultEncoding);

		return encodings;
	}
	
	public String getCookieEncoding() {
		// getCookieEncoding() must not return null
		return _cookieEncoding().get(0);
	}
	
	/**
	 * Like the query order, except that the user encoding counts whenever set and the forced URL
	 * encoding is not consulted.
	 */
	List<String> _cookieEncoding() {
		List<String> encodings = new ArrayList<String>();
		
		if (userEncoding != null) {
			encodings.add(userEncoding);
		}
		
		if (forcedRequestEncoding != null) {
			encodings.add(forcedRequestEncoding);
		}
		
		if (clientOverrideRequestEncoding != null) {
			encodings.add(clientOverrideRequestEncoding);
		}
		
		if (useQueryContentTypeCharset && (charsetResolvedFromContentType != null)) {
			encodings.add(charsetResolvedFromContentType);
		}
		if (urlMappedRequestEncoding != null) {
			encodings.add(urlMappedRequestEncoding);
		}
		if (defaultRequestEncoding != null) {
			encodings.add(defaultRequestEncoding );
		}
		
		if (contextEncoding != null) {
			encodings.add(contextEncoding);
		}
		
		encodings.add(defaultEncoding);
		
		return encodings;
	}	
}
