/*
 * Describes protocol version 2 to the shared AbstractWJP code: its 12-byte header size, the
 * feature flags it reports and three prebuilt control messages for shutdown, suspend and resume.
 * The control messages are built once in the static block, and the same arrays are returned on
 * every call. svri comes from the reply object given to the constructor.
 */
package jeus.servlet.webtob.v2;

import jeus.servlet.webtob.AbstractWJP;
import jeus.servlet.webtob.WJP;
import jeus.util.io.IOUtil;

public class WJPV2 extends AbstractWJP {
    private static final byte[] shutdownRequest;
    private static final byte[] suspendRequest;
    private static final byte[] resumeRequest;

    static {
        // Each control header puts the magic number at offset 0, the version at offset 2, zero at
        // offset 3 and the control type at offset 4; the remaining bytes of the 12 stay zero.
        shutdownRequest = new byte[12];
        IOUtil.writeShort(shutdownRequest, 0, WJPV2Constants.MAGIC_NUMBER);
        shutdownRequest[2] = WJPV2Constants.VERSION;
        shutdownRequest[3] = 0;
        shutdownRequest[4] = WJPV2Constants.CONTROL_MESSAGE_TYPE_JEUS_SHUTDOWN;

        suspendRequest = new byte[12];
        IOUtil.writeShort(suspendRequest, 0, WJPV2Constants.MAGIC_NUMBER);
        suspendRequest[2] = WJPV2Constants.VERSION;
        suspendRequest[3] = 0;
        suspendRequest[4] = WJPV2Constants.CONTROL_MESSAGE_TYPE_SUSPEND;

        resumeRequest = new byte[12];
        IOUtil.writeShort(resumeRequest, 0, WJPV2Constants.MAGIC_NUMBER);
        resumeRequest[2] = WJPV2Constants.VERSION;
        resumeRequest[3] = 0;
        resumeRequest[4] = WJPV2Constants.CONTROL_MESSAGE_TYPE_RESUME;
    }

    public static class WJPV2Reply extends WJP.Reply {
        public WJPV2Reply(int svri) {
            super(svri);
        }
    }

    /**
     * Read on every svri() call; a null reply fails only when svri() is called.
     */
    private final WJPV2Reply reply;

    public WJPV2(WJPV2Reply reply) {
        this.reply = reply;
    }

    @Override
    public int version() {
        return 2;
    }

    @Override
    public int headerSize() {
        // Matches the length of the three prebuilt control arrays.
        return 12;
    }

    @Override
    public int svri() {
        return reply.getSvri();
    }

    @Override
    public byte[] shutdownRequest() {
        return shutdownRequest;
    }

    @Override
    public byte[] suspendRequest() {
        return suspendRequest;
    }

    @Override
    public byte[] resumeRequest() {
        return resumeRequest;
    }

    @Override
    public boolean isSuspendSupported() {
        return true;
    }

    @Override
    public boolean isLongtypeLengthSupported() {
        return true;
    }

    @Override
    public boolean isQueueSizeRequestSupported() {
        return false;
    }
}
