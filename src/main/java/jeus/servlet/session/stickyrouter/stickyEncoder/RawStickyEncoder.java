package jeus.servlet.session.stickyrouter.stickyEncoder;

/**
 * Leaves the routing suffix as it is.
 */
public class RawStickyEncoder implements StickyEncoder {

    @Override
    public String encodeSticky(String sourceStr) {
        return sourceStr;
    }

    @Override
    public String decodeSticky(String encodedStr) {
        return encodedStr;
    }
}
