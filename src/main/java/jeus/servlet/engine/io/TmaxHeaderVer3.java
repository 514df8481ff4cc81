package jeus.servlet.engine.io;

/**
 * Header layout of Tmax version 3 (the default, "3X"):
 * <pre>
 *  0 MAGIC      4 TIME      8 MSGTYPE  12 TYPE     16 SVCICD   20 ETC
 * 24 SVCIFLAGS 28 RCODE    32 ASIZE   36 SVCILEN  40 XID_SEQNO 44 SUBTYPE (20 bytes)
 * </pre>
 * 64 bytes in all.
 */
public class TmaxHeaderVer3 extends TmaxHeader {
    public int TMAX_HEADER_SIZE() {
        return 64;
    }

    public int NAME_SIZE() {
        return 20;
    }

    public int MSGTYPE_OFFSET() {
        return 8;
    }

    public int TYPE_OFFSET() {
        return 12;
    }

    public int SVCICD_OFFSET() {
        return 16;
    }

    public int ETC_OFFSET() {
        return 20;
    }

    public int SVCIFLAGS_OFFSET() {
        return 24;
    }

    public int RCODE_OFFSET() {
        return 28;
    }

    public int ASIZE_OFFSET() {
        return 32;
    }

    public int SVCILEN_OFFSET() {
        return 36;
    }

    public int XID_SEQNO_OFFSET() {
        return 40;
    }

    public int SUBTYPE_OFFSET() {
        return 44;
    }
}
