package jeus.servlet.deployment.descriptor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The request encodings of a context by url-pattern, searched like servlet mappings: an exact
 * path first, then the longest matching path prefix ("/a/*"), then the extension ("*.jsp"),
 * then the default pattern "/".
 */
public class UrlMappingRequestEncodingMaps implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<String, String> exactMap = new HashMap<>();
	private final Map<String, String> prefixMap = new HashMap<>();
	private final Map<String, String> extensionMap = new HashMap<>();
	private String defaultEncoding;

	public UrlMappingRequestEncodingMaps(Map<String, String> urlMappingRequestEncoding) {
		for (Map.Entry<String, String> entry : urlMappingRequestEncoding.entrySet()) {
			String pattern = entry.getKey().trim();
			if (pattern.equals("/")) {
				defaultEncoding = entry.getValue();
			} else if (pattern.endsWith("/*")) {
				prefixMap.put(pattern.substring(0, pattern.length() - 2), entry.getValue());
			} else if (pattern.startsWith("*.")) {
				extensionMap.put(pattern.substring(2), entry.getValue());
			} else {
				exactMap.put(pattern, entry.getValue());
			}
		}
	}

	/**
	 * @param path the request path inside the context, e.g. "/app/page.jsp"
	 * @return the mapped encoding, or null when no pattern matches
	 */
	public String searchEncoding(String path) {
		if (path == null) {
			String catchAll = prefixMap.get("");
			return catchAll != null ? catchAll : defaultEncoding;
		}
		String encoding = exactMap.get(path);
		if (encoding != null) {
			return encoding;
		}
		for (String prefix = path; !prefix.isEmpty(); prefix = prefix.substring(0, Math.max(prefix.lastIndexOf('/'), 0))) {
			encoding = prefixMap.get(prefix);
			if (encoding != null) {
				return encoding;
			}
		}
		encoding = prefixMap.get("");
		if (encoding != null) {
			return encoding;
		}
		int slash = path.lastIndexOf('/');
		int dot = path.lastIndexOf('.');
		if (dot > slash) {
			encoding = extensionMap.get(path.substring(dot + 1));
			if (encoding != null) {
				return encoding;
			}
		}
		return defaultEncoding;
	}
}
