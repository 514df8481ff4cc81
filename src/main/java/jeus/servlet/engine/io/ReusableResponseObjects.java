package jeus.servlet.engine.io;

/**
 * The header and body buffers one thread reuses for all its responses, with the buffering mode
 * chosen when they were made.
 */
public class ReusableResponseObjects {
    private final byte[] httpHeader;
    private final byte[] httpBody;
    private final boolean forceUnlimitedBuffering;

    public ReusableResponseObjects(byte[] httpHeader, byte[] httpBody, boolean forceUnlimitedBuffering) {
        this.httpHeader = httpHeader;
        this.httpBody = httpBody;
        this.forceUnlimitedBuffering = forceUnlimitedBuffering;
    }

    public byte[] getHttpHeader() {
        return httpHeader;
    }

    public byte[] getHttpBody() {
        return httpBody;
    }

    public boolean isForceUnlimitedBuffering() {
        return forceUnlimitedBuffering;
    }
}
