package jeus.servlet.engine.io;

/**
 * Layout of the message header a Tmax connector exchanges with the transaction monitor. Every
 * message is a header of {@link #TMAX_HEADER_SIZE()} bytes, optionally followed by a body of
 * SVCILEN bytes. The header starts with {@link #MAGIC} and, in replies, the processing time
 * (seconds and milliseconds, 16 bits each) at bytes 4 to 7. Numbers are 4-byte big-endian ints;
 * names are {@link #NAME_SIZE()} bytes, zero-padded. The reply to a connection's own messages
 * (registration, ping, recovery, unregistration) carries the request's message type plus 1000, or
 * plus 2000 when it reports an error; the reply to a service request is the request's header with
 * the processing time and the reply body length.
 */
public abstract class TmaxHeader {
    public static final int MAGIC = 0x544D4158; // "TMAX"

    public static final int MAGIC_OFFSET = 0;
    public static final int TIME_OFFSET = 4;

    public abstract int TMAX_HEADER_SIZE();

    /** Size of the name fields. */
    public abstract int NAME_SIZE();

    public abstract int MSGTYPE_OFFSET();

    /** Kind of the registering process. */
    public abstract int TYPE_OFFSET();

    /** Name field: the server group. */
    public abstract int SUBTYPE_OFFSET();

    /** Service code: the server process index given at registration. */
    public abstract int SVCICD_OFFSET();

    /** Extra word: the connection index within its CLH, or a transaction id. */
    public abstract int ETC_OFFSET();

    public abstract int SVCIFLAGS_OFFSET();

    /** Result code, or the count of entries the body holds. */
    public abstract int RCODE_OFFSET();

    /** Size of the area the body fills. */
    public abstract int ASIZE_OFFSET();

    /** Length of the body that follows the header. */
    public abstract int SVCILEN_OFFSET();

    /** Sequence word of the transaction branch; 100 marks a request relayed by the HTTP gateway. */
    public abstract int XID_SEQNO_OFFSET();
}
