/*
 * Fixes the layout of the 96-byte version-1 frame header, the numeric message types and the flag
 * bit masks. The reader, the frame builders and WJPV1 all share these values.
 */
package jeus.servlet.webtob.v1;

public interface WJPV1Constants {
    /**
     * Each offset is a byte position inside the header. Every field is a 4-byte int except subtype
     * and node name, which take 16 bytes each (52..67 and 68..83).
     */
    int HEADER_SIZE = 96;
    int MAGIC_NUMBER = 9999;
    int SEQNO_OFFSET = 4;
    int CONTYPE_OFFSET = 8;
    int TYPE_OFFSET = 16;
    int RCODE_OFFSET = 20;
    int CLIID_OFFSET = 24;
    int ETC_OFFSET = 28;
    int CONTENT_LENGTH_OFFSET = 32;
    int CONTENT_LENGTH_LONG_OFFSET = 36;
    int THREAD_THRESHOLD_OFFSET = 40;
    int XIDSEQNO_OFFSET = 44;
    int MSIZE_LONG_OFFSET = 48;
    int SUBTYPE_OFFSET = 52;
    int NODENAME_OFFSET = 68;
    int MSIZE_OFFSET = 84;
    int SVCIFLAG_OFFSET = 88;
    int SVCICD_OFFSET = 92;

    // Message types
    int TM_HTTP_REG = 101;
    /**
     * A reply type is its request type plus 1000 and an error reply is plus 2000: for example 105
     * gives 1105 and 2105.
     */
    int TM_HTTP_REG_REPLY = 1101;
    int TM_HTTP_REQUEST = 301;
    int TM_HTTP_REPLY = 1301;
    int TM_HTTP_EREPLY = 2301;
    int TM_HTTP_REPLY_CONT = 5301;
    int TM_HTTP_REPLY_END = 5302;
    int TM_TPROC_UNREG = 105;
    int TM_TPROC_UNREG_REPLY = 1105;
    int TM_TPROC_UNREG_EREPLY = 2105;
    int TM_DOWN_REQUEST = 108;
    int TM_PING_REQUEST = 203;
    int TM_PING_REPLY = 1203;

    int TM_CLIENT_CLOSED = 140;

    // Suspend
    int TM_SUSPEND_REQUEST = 124;
    int TM_SUSPEND_REPLY = 1124;
    int TM_RESUME_REQUEST = 125;


    /**
     * Bit masks. WJPV1 tests QSIZE_REQUEST, SPR_SUSPEND_RESUME_REQ and
     * SUPPORT_LONG_TYPE_LENGTH_BODY against the registration reply's rflag.
     */
    int PIPE_CON_TYPE = 0x00000003;
    int SERVLET_SIDE_QUEUEING = 0x000000002;
    int DISCONNECT_REQUEST = 0x00040000;
    int QSIZE_REQUEST = 0x00000004; /* Queue size request */
    int SPR_SUSPEND_RESUME_REQ = 0x00200000;
    int SUPPORT_LONG_TYPE_LENGTH_BODY = 0x00800000; /* Content-Length long body */
    int SPR_SESSION_BALANCING_SUPPORT = 0x02000000;
}
