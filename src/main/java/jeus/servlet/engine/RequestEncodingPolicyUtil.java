/*
 * Builds a RequestEncodingPolicy for one request path from the context's properties and encodings,
 * the virtual host container manager's URL encodings and any URL-mapped encoding, optionally
 * adding the content type charset.
 */
package jeus.servlet.engine;

import jeus.servlet.deployment.descriptor.UrlMappingRequestEncodingMaps;

public class RequestEncodingPolicyUtil {
	public static RequestEncodingPolicy create(
			final Context context, 
			final String path, 
			final String contentTypeCharset) {
		final RequestEncodingPolicy policy = create(context, path);
		policy.setContentTypeCharset(contentTypeCharset);
		return policy;
	}
	
	public static RequestEncodingPolicy create(final Context context, final String path) {
		final RequestEncodingPolicy policy = RequestEncodingPolicy.create();
		
		// Either property enables the user encoding for queries, while USE_RESET also lets the
		// content type charset decide query and cookie encodings.
		if (context.getContextProperties().V6_COMPATIABLE_REQUEST_SET_CHARACTER_ENCODING.value
				|| context.getContextProperties().USE_RESET_CHARACTER_ENCODING.value) {
			policy.useUserEncoding(true);
		}
	
		if (context.getContextProperties().USE_RESET_CHARACTER_ENCODING.value) {
			policy.useQueryContentTypeCharset(true);
		}
		
		policy.setContextEncoding(context.getRequestCharacterEncoding());
		
		policy.setForcedRequest(context.getForcedRequestEncoding());
		policy.setClientOverrideRequest(context.getClientOverrideRequestEncoding());
		policy.setDefaultRequest(context.getDefaultRequestEncoding());
		policy.setForcedRequestUrl(context.getVirtualHost().getContainerManager().getForcedRequestUrlEncoding());
		policy.setDefaultRequestUrl(context.getVirtualHost().getContainerManager().getDefaultRequestUrlEncoding());
		
		final UrlMappingRequestEncodingMaps urlEncodingMaps = context.getUrlMappingRequestEncodingMaps(); 
		// A path with no mapping may yield null, which the policy treats the same as unset.
		if (urlEncodingMaps != null) {
			final String encoding = urlEncodingMaps.searchEncoding(path);
			policy.setUrlMappedRequest(encoding);
		}
		
		return policy;
	}
}
