// Stand-in for the host's web engine configuration defaults: URL patterns refused when no blocked-url-patterns are configured.
package jeus.descriptor;

public final class WebEngineDescriptorConstants {
	/** Matched in the raw request URI: encoded path traversal and NUL. */
	public static final String[] DEFAULT_BLOCKED_ENCODED_PATTERNS = { "%2e%2e", "..%2f", "..%5c", "%252e", "%c0%ae", "%00" };

	/** Matched in the decoded request URI: path traversal. */
	public static final String[] DEFAULT_BLOCKED_DECODED_PATTERNS = { "../", "..\\" };

	private WebEngineDescriptorConstants() {
	}
}
