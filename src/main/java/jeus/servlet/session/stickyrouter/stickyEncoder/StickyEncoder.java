package jeus.servlet.session.stickyrouter.stickyEncoder;

/**
 * Encodes the routing suffix that sticky routing appends to session IDs, and decodes it again.
 */
public interface StickyEncoder {

    String encodeSticky(String sourceStr);

    String decodeSticky(String encodedStr);
}
