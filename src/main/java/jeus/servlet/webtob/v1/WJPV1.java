/*
 * Describes protocol version 1 to the rest of the container. It keeps the peer's registration
 * reply (WJPV1Reply) and answers each capability query by testing bits of that reply's rflag. It
 * also hands out three fixed control frames that a static initializer builds once. Those arrays
 * are static and every call returns the same array, so a write by one caller would be seen by all.
 */
package jeus.servlet.webtob.v1;

import jeus.servlet.webtob.AbstractWJP;
import jeus.servlet.webtob.WJP;
import jeus.util.io.IOUtil;

public class WJPV1 extends AbstractWJP {

  private final WJPV1Reply reply;

  /**
   * Each frame is HEADER_SIZE (96) bytes long.
   */
  private static final byte[] shutdownRequest = new byte[96];
  private static final byte[] suspendRequest = new byte[96];
  private static final byte[] resumeRequest = new byte[96];

  static {
    // Only three ints are set in each frame: the magic number at offset 0, the message type at
    // TYPE_OFFSET 16 and a zero payload size at MSIZE_OFFSET 84. Every other byte stays zero.
    IOUtil.writeInt(shutdownRequest, 0, WJPV1Constants.MAGIC_NUMBER);
    IOUtil.writeInt(shutdownRequest, 16, WJPV1Constants.TM_TPROC_UNREG);
    IOUtil.writeInt(shutdownRequest, 84, 0);

    IOUtil.writeInt(suspendRequest, 0, WJPV1Constants.MAGIC_NUMBER);
    IOUtil.writeInt(suspendRequest, 16, WJPV1Constants.TM_SUSPEND_REQUEST);
    IOUtil.writeInt(suspendRequest, 84, 0);

    IOUtil.writeInt(resumeRequest, 0, WJPV1Constants.MAGIC_NUMBER);
    IOUtil.writeInt(resumeRequest, 16, WJPV1Constants.TM_RESUME_REQUEST);
    IOUtil.writeInt(resumeRequest, 84, 0);
  }

  public static class WJPV1Reply extends WJP.Reply {
    private int clid;
    private int spri;
    private int rflag;

    public WJPV1Reply(int svri, int clid, int spri, int rflag) {
      super(svri);
      this.clid = clid;
      this.spri = spri;
      this.rflag = rflag;
    }

    public int getClid() {
      return clid;
    }

    public int getSpri() {
      return spri;
    }

    public int getRflag() {
      return rflag;
    }
  }

  public WJPV1(WJPV1Reply reply) {
    this.reply = reply;
  }

  @Override
  public int version() {
    return 1;
  }

  @Override
  public int headerSize() {
    return WJPV1Constants.HEADER_SIZE;
  }

  @Override
  public int svri() {
    return this.reply.getSvri();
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
    // A feature counts as supported only when every bit of its mask is set. For example, rflag
    // 0x00200004 passes the suspend and queue-size checks but fails the long-length check at
    // 0x00800000.
    return (reply.getRflag() & WJPV1Constants.SPR_SUSPEND_RESUME_REQ) == WJPV1Constants.SPR_SUSPEND_RESUME_REQ;
  }

  @Override
  public boolean isLongtypeLengthSupported() {
    return (reply.getRflag() & WJPV1Constants.SUPPORT_LONG_TYPE_LENGTH_BODY) == WJPV1Constants.SUPPORT_LONG_TYPE_LENGTH_BODY;
  }

  @Override
  public boolean isQueueSizeRequestSupported() {
    return (reply.getRflag() & WJPV1Constants.QSIZE_REQUEST) == WJPV1Constants.QSIZE_REQUEST;
  }
}
