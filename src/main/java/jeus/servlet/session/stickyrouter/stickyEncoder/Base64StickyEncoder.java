package jeus.servlet.session.stickyrouter.stickyEncoder;

import jeus.util.security.encrypt.Base64Coder;

/**
 * Writes the routing suffix in Base64 (with padding).
 */
public class Base64StickyEncoder implements StickyEncoder {

    @Override
    public String encodeSticky(String sourceStr) {
        return Base64Coder.encode(sourceStr);
    }

    /**
     * Text that is not Base64, or fails to decode, comes back unchanged.
     */
    @Override
    public String decodeSticky(String encodedStr) {
        if (Base64Coder.isBase64(encodedStr)) {
            try {
                return Base64Coder.decode(encodedStr);
            } catch (RuntimeException e) {
                return encodedStr;
            }
        }
        return encodedStr;
    }
}
