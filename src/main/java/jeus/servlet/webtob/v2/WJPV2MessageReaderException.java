/*
 * Unchecked exception thrown when a WJPv2 frame cannot be decoded.
 */
package jeus.servlet.webtob.v2;

public class WJPV2MessageReaderException extends RuntimeException {
    private static final long serialVersionUID = -2726621442528260254L;

    public WJPV2MessageReaderException(String message) {
        super(message);
    }
}
