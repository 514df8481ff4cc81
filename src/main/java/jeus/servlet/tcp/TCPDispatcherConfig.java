package jeus.servlet.tcp;

/**
 * Frames the messages of a TCP listener (and of a Tmax connector). A user class extends this with
 * a public no-argument constructor and is named in the listener's configuration. Every message is
 * a header of {@link #getHeaderLength()} bytes followed by a body whose length the header tells;
 * the header also names the servlet that serves the message.
 */
public abstract class TCPDispatcherConfig {

    /**
     * Called once, after the instance is made and before the first message is read.
     */
    public abstract void init();

    /**
     * The fixed length of every message header, in bytes.
     */
    public abstract int getHeaderLength();

    /**
     * The length of the body that follows the given header.
     */
    public abstract int getBodyLength(byte[] header);

    /**
     * The body length for bodies longer than an int holds. Used only when the user class declares
     * this method itself; this form answers {@link #getBodyLength(byte[])}.
     */
    public long getBodyLengthLong(byte[] header) {
        return getBodyLength(header);
    }

    public abstract String getContextPath(byte[] header);

    public abstract String getServletPath(byte[] header);

    /**
     * The path info, or null when the message has none.
     */
    public abstract String getPathInfo(byte[] header);

    /**
     * The id of the HTTP session the message belongs to, or null for none.
     */
    public abstract String getSessionId(byte[] header);

    /**
     * Whether the connection stays open after a message is answered.
     */
    public abstract boolean isPersistentConnection();
}
